/*
 * Tracks player entities and keeps simulated zones, one per leaf, alive around each of them,
 * running every zone's encounter generators on each update. Join and leave events are queued and
 * then drained at the start of update, which creates and removes ZoneUsers. Each ZoneUser
 * recomputes its neighborhood when its body enters another leaf, creating zones on demand and
 * registering itself with them. Zones left with no users are released, and each remaining zone
 * runs the registered initializers on its first update before running its generators.
 */
package zenratia.sim.encounter;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.event.EventBus;
import com.simsilica.event.EventType;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mphys.DynArray;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncounterSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(EncounterSystem.class);
    
    private World world;
    private EntityData ed;
    
    // A user is anybody we're tracking
    private int userRadius = 1;
    /**
     * These queues are filled from the event callbacks and drained only in updateZoneUsers, so the
     * maps and arrays below are changed only from update.
     */
    private ConcurrentLinkedQueue<EntityId> toAdd = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<EntityId> toRemove = new ConcurrentLinkedQueue<>();
    private Map<EntityId, ZoneUser> userIndex = new HashMap<>();    
    private DynArray<ZoneUser> users = new DynArray<>(ZoneUser.class);
 
    private Map<LeafId, ZoneImpl> zoneIndex = new HashMap<>();
    private DynArray<ZoneImpl> zones = new DynArray<>(ZoneImpl.class);
    
    /**
     * The type is a raw Consumer. Each zone runs these in registration order on its first update,
     * so adding or removing one later affects only zones not yet initialized.
     */
    private DynArray<Consumer> zoneInitializers = new DynArray<>(Consumer.class);

    public Consumer<Zone> addZoneInitializer( Consumer<Zone> initializer ) {
        zoneInitializers.add(initializer);
        return initializer;
    }

    public void removeZoneInitializer( Consumer<Zone> initializer ) {
        zoneInitializers.remove(initializer);
    }
 
    protected void initialize() {
        world = getSystem(World.class, true);
        ed = getSystem(EntityData.class, true);
    }
 
    protected void terminate() {
    }
 
    @Override
    public void start() {
        EventBus.addListener(this, new EventType[] { PlayerEntityEvent.playerEntityJoined, PlayerEntityEvent.playerEntityLeft });
    }
 
    @Override
    public void stop() {
        EventBus.removeListener(this, new EventType[] { PlayerEntityEvent.playerEntityJoined, PlayerEntityEvent.playerEntityLeft });
    }
    
    /**
     * The order matters: users are added, removed and moved first, zones left without users are
     * released next, and only the remaining zones run their generators.
     */
    public void update( SimTime time ) {
        updateZoneUsers(time);
        expireZones();

        // Update all the active zones
        for( ZoneImpl zone : zones.getArray() ) {
            zone.update(time);
        }     
    }
    
    protected void playerEntityJoined( PlayerEntityEvent event ) {
        log.info("playerEntityJoined(" + event + ")");
        // A leave still queued is older than this join, and addZoneUser replaces the old user.
        toRemove.remove(event.getPlayer());
        toAdd.add(event.getPlayer());        
    }
    
    protected void playerEntityLeft( PlayerEntityEvent event ) {
        log.info("playerEntityLeft(" + event + ")");
        toRemove.add(event.getPlayer());        
    }
    
    /**
     * A repeated join first removes the old user, detaching it from its zones, so no zone keeps a
     * user that is no longer indexed.
     */
    protected void addZoneUser( EntityId entityId ) {
        log.info("addZoneUser(" + entityId + ")");
        
        ZoneUser existing = userIndex.get(entityId);
        if( existing != null ) {
            removeZoneUser(entityId);
        }
        
        ZoneUser user = new ZoneUser(entityId);               
        userIndex.put(entityId, user);
        users.add(user);
    }

    protected void removeZoneUser( EntityId entityId ) {
        log.info("removeZoneUser(" + entityId + ")");
        ZoneUser user = userIndex.remove(entityId);
        if( user == null ) {
            log.info("No zone user found for:" + entityId);
            return;
        }
        users.remove(user);
        user.release();
    }
    
    protected void updateZoneUsers( SimTime time ) {
        // Adds are drained before removes, so a leave queued after a join in the same frame ends
        // with the user removed. A join that comes after a leave has already dropped the queued
        // leave.
        while( !toAdd.isEmpty() ) {
            EntityId id = toAdd.poll();
            addZoneUser(id);            
        }
        while( !toRemove.isEmpty() ) {
            EntityId id = toRemove.poll();
            removeZoneUser(id);
        }
        
        // Each user update may create zones through getZone or detach the user from zones it has
        // left.
        for( ZoneUser user : users.getArray() ) {
            user.update(time);
        }
    }
    
    /**
     * Returns the leaf ids of the (2r+1)^3 block of leaves around center, center included,
     * skipping any whose y is below 0 or at or above world.getMaxY(). Example: radius 1 at a leaf
     * with world y 0 gives 27 candidates, but the nine at y -32 are dropped, leaving 18.
     */
    protected Collection<LeafId> getNeighbors( LeafId center, int radius ) {
        List<LeafId> results = new ArrayList<>();
 
        Vec3i loc = center.getWorld(null);
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                for( int y = -radius; y <= radius; y++ ) {
                    // Offsets step in whole 32-unit leaves. Subtracting instead of adding yields
                    // the same set, since each offset runs from -radius to radius.
                    double elevation = loc.y - y * 32;
                    if( elevation < 0 ) {
                        continue;
                    }
                    if( elevation >= world.getMaxY() ) {
                        continue;
                    }
                    results.add(LeafId.fromWorld(loc.x - x * 32, elevation, loc.z - z * 32));
                }
            }
        }
       
        return results; 
    }
    
    /**
     * Zones created here are registered but not yet initialized; their generators are built on
     * their first update.
     */
    protected ZoneImpl getZone( LeafId zoneId, boolean create ) {
        ZoneImpl zone = zoneIndex.get(zoneId);
        if( zone == null && create ) {
            zone = new ZoneImpl(zoneId);
            zoneIndex.put(zoneId, zone);
            zones.add(zone);
        }
        return zone;
    }
    
    /**
     * Releasing a zone drops it from zones and zoneIndex and has its generators release their
     * encounters. A later visit to the same leaf creates a fresh zone.
     */
    protected void expireZones() {
        for( ZoneImpl zone : zones.getArray() ) {
            if( zone.isInactive() ) {
                zone.release();
            }
        }
    }
    
    /**
     *  A user in a zone.  If a zone has any
     *  then it needs to be actively managed as a "sim zone".
     */
    private class ZoneUser {
        EntityId entityId;
        BodyPosition pos;
        LeafId zoneId;
        /**
         * Holds the leaf ids this user is currently registered with, kept in step with each zone's
         * zoneUsers.
         */
        Set<LeafId> neighbors = new HashSet<>();
        
        public ZoneUser( EntityId entityId ) {
            this.entityId = entityId;            
        }
        
        /**
         * The BodyPosition is looked up until found and then cached; a missing position or
         * location skips this update. Since zoneId starts null, the first update that has a
         * location always registers the user.
         */
        public void update( SimTime time ) {
            if( pos == null ) {
                pos = ed.getComponent(entityId, BodyPosition.class);
            }
            if( pos == null ) {
                log.warn(entityId + " has no BodyPosition");
                return;
            }
            boolean zoneChanged = false;
            
            Vec3d loc = pos.getLastLocation();
            if( loc == null ) {
                log.warn(entityId + " has no location");
                return;
            } 
            
            LeafId locZone = LeafId.fromWorld(loc);            
            if( !Objects.equals(locZone, zoneId) ) {
                updateZone(locZone);
            }
        }
        
        /**
         * Diffs the old and new neighborhoods. removed starts as every old id, and ids still in
         * range are struck from it. New ids join their zone, which is created if needed, and
         * whatever is left in removed is detached. Example with radius 1, away from the world's
         * top and bottom: moving one leaf along x keeps 18 zones, joins 9 and leaves 9.
         */
        protected void updateZone( LeafId newZone ) {
            if( log.isTraceEnabled() ) {
                log.trace(entityId + " -> zone:" + newZone);
            }
            this.zoneId = newZone;
            
            Set<LeafId> removed = new HashSet<>(neighbors);
            
            for( LeafId n : getNeighbors(zoneId, userRadius) ) {
                removed.remove(n);
                if( neighbors.add(n) ) {
                    if( log.isTraceEnabled() ) {
                        log.trace("new zone:" + n);
                    }
                    getZone(n, true).addUser(this);                    
                }                 
            }
            
            for( LeafId n : removed ) {
                if( log.isTraceEnabled() ) {
                    log.trace("left zone:" + n);
                }
                neighbors.remove(n);
                ZoneImpl zone = getZone(n, false);
                if( zone != null ) {
                    zone.removeUser(this);
                } else {
                    log.warn("User:" + entityId + " refers to unloaded zone:" + n);
                }
            } 
        }
        
        /**
         * Detaches the user from every zone it joined; any zone left empty is released by the next
         * expireZones.
         */
        public void release() {
            for( LeafId n : neighbors ) {
                ZoneImpl zone = getZone(n, false);
                if( zone != null ) {
                    zone.removeUser(this);
                } else {
                    log.warn("User:" + entityId + " refers to unloaded zone:" + n);
                }
            } 
        } 
    }
    
    private class ZoneImpl implements Zone {
        
        private LeafId zoneId;
        private Set<ZoneUser> zoneUsers = new HashSet<>();
        /**
         * This stays null until initialize runs on the first update, which is how update knows the
         * initializers have not yet run.
         */
        private DynArray<EncounterGenerator> generators;
        /**
         * Attributes are keyed by the class passed to set, so get must use the same class.
         * Initializers store values such as CellStats and LeafData here.
         */
        private Map<Class, Object> attributes = new HashMap<>();
        /**
         * Maps each encounter id to its running encounter; neighboring zones read this map
         * directly in isActive and getActiveNeighbor.
         */
        private Map<String, Encounter> active = new HashMap<>();
        
        public ZoneImpl( LeafId zoneId ) {
            this.zoneId = zoneId;
        }
 
        /**
         * generators is created before the initializers run so they can call addGenerator.
         */
        protected void initialize() {
            generators = new DynArray<>(EncounterGenerator.class);
            for( Consumer init : zoneInitializers.getArray() ) {
                init.accept(this);
            }       
        }
 
        @Override
        public void activate( String encounterId, Encounter encounter ) {
            active.put(encounterId, encounter);
        }
 
        @Override
        public void deactivate( String encounterId ) {
            active.remove(encounterId);
        }
 
        /**
         * This zone's own map is checked first. With a positive radius, other zones in the
         * neighborhood are checked too, but only ones already loaded, because getZone is called
         * without create.
         */
        @Override
        public boolean isActive( String encounterId, int radius ) {
            if( active.containsKey(encounterId) ) {
                return true;
            }
            if( radius <= 0 ) {
                return false;
            }
            List<LeafId> neighbors = (List)getNeighbors(zoneId, radius);
            for( LeafId id : neighbors ) {
                if( Objects.equals(id, zoneId) ) {
                    continue;
                }
                ZoneImpl neighbor = getZone(id, false);
                if( neighbor != null ) {
                    if( neighbor.active.containsKey(encounterId) ) {
                        return true; 
                    } 
                }
            } 
            return false;    
        }
 
        @Override
        public Encounter getActiveNeighbor( String encounterId, int radius ) {
            Encounter result = active.get(encounterId);
            if( result != null ) {
                return result;
            }
            
            if( radius <= 0 ) {
                return null;
            }
            
            List<LeafId> neighbors = (List)getNeighbors(zoneId, radius);
            for( LeafId id : neighbors ) {
                if( Objects.equals(id, zoneId) ) {
                    continue;
                }
                ZoneImpl neighbor = getZone(id, false);
                if( neighbor != null ) {
                    result = neighbor.active.get(encounterId);
                    if( result != null ) {
                        return result;
                    }
                }
            } 
            return null;
        }
 
        @Override
        public LeafId getZoneId() {
            return zoneId;
        }

        @Override
        public void addGenerator( EncounterGenerator gen ) {
            generators.add(gen);
        }

        @Override
        public void removeGenerator( EncounterGenerator gen ) {
            generators.remove(gen);
        }

        @Override
        public <T> T get( Class<T> type ) {
            return type.cast(attributes.get(type));
        }

        @Override
        public <T> void set( Class<T> type, T value ) {
            attributes.put(type, value);
        }

        protected void addUser( ZoneUser user ) {
            zoneUsers.add(user);
        }
        
        protected void removeUser( ZoneUser user ) {
            zoneUsers.remove(user);
        } 
        
        protected boolean isInactive() {
            return zoneUsers.isEmpty();
        }
 
        public void release() {
            if( log.isTraceEnabled() ) {
                log.trace("Releasing zone:" + zoneId);
            }                
            zoneIndex.remove(zoneId);
            zones.remove(this);
            
            // Make all the generators release any active encounters
            for( EncounterGenerator gen : generators.getArray() ) {
                gen.release();
            }
        }
        
        protected void update( SimTime time ) {
            // The first update runs initialize. A generator exception is logged with the zone list
            // and rethrown, so later generators in this zone are skipped for that update.
            if( generators == null ) {
                initialize();
            }
            for( EncounterGenerator gen : generators.getArray() ) {
                try {
                    gen.update(time);
                } catch( RuntimeException e ) {
                    log.info("all active zones:" + zones);
                    throw e;
                }
            }
        }
        
        @Override
        public String toString() {
            return "Zone[" + zoneId + "]";
        }
    }
}
