// Stand-in for the maker's physics extension: the game system that runs physics for entities, written from this project's callers.
package com.simsilica.ext.mphys;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockCollisions;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs the physics of the entities that have a ShapeInfo and a
 *  SpawnPosition.  Each such entity gets a body (see BodyFactory for the
 *  shapes) placed at its spawn position, with the gravity given at
 *  construction; then the dynamic initializers run on it, and the entity
 *  gets a BodyPosition that is kept current.  A body is removed when its
 *  entity loses either component.  Later SpawnPosition changes (drivers
 *  write them to save the location) do not move the body.
 *
 *  Needs EntityData and World registered, and World exists only after
 *  WorldManager's initialize(): register this system after WorldManager
 *  and before the systems that use the space in their initialize()
 *  (AgentSystem).  Bodies are made in update(), never in start(), so every
 *  system is started when the initializers run.  Physics steps at a fixed
 *  60 steps a second of SimTime, at most 4 steps a frame.
 */
public class MPhysSystem<S extends MBlockShape> extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MPhysSystem.class);

    private static final long STEP_NANOS = 1_000_000_000L / 60;
    private static final double STEP = STEP_NANOS / 1e9;
    private static final int MAX_STEPS = 4;

    private final Vec3d gravity;
    private final BodyFactory<S> bodyFactory = new BodyFactory<>();
    private final Map<EntityId, RigidBody<EntityId, S>> bodies = new HashMap<>();
    private final Map<EntityId, BodyPosition> positions = new HashMap<>();
    private EntityData ed;
    private PhysicsSpace<EntityId, S> space;
    private EntitySet entities;
    private long lastTime = -1;
    private long physicsTime;
    private long pending;

    /**
     *  gravity is every new body's linear acceleration.
     */
    public MPhysSystem( Vec3d gravity ) {
        this.gravity = gravity.clone();
    }

    public EntityData getEntityData() {
        return ed;
    }

    /**
     *  The space; null before initialize().
     */
    public PhysicsSpace<EntityId, S> getPhysicsSpace() {
        return space;
    }

    public BodyFactory<S> getBodyFactory() {
        return bodyFactory;
    }

    @Override
    protected void initialize() {
        ed = getSystem(EntityData.class, true);
        World world = getSystem(World.class, true);
        space = new PhysicsSpace<>(new MBlockCollisions<EntityId, S>(world));
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        entities = ed.getEntities(null, ShapeInfo.class, SpawnPosition.class);
        lastTime = -1;
    }

    @Override
    public void update( SimTime time ) {
        updateBodies();

        long now = time.getTime();
        if( lastTime < 0 ) {
            physicsTime = now;
        } else {
            // A jump of the clock is not caught up on
            pending += Math.max(0, Math.min(now - lastTime, STEP_NANOS * MAX_STEPS));
        }
        lastTime = now;

        for( int i = 0; i < MAX_STEPS && pending >= STEP_NANOS; i++ ) {
            pending -= STEP_NANOS;
            physicsTime += STEP_NANOS;
            space.update(physicsTime, STEP);
        }
        pending = Math.min(pending, STEP_NANOS);

        for( RigidBody<EntityId, S> body : bodies.values() ) {
            positions.get(body.id).setLastLocation(body.shape.getWorldShapeOrigin(body));
        }
    }

    @Override
    public void stop() {
        for( RigidBody<EntityId, S> body : bodies.values() ) {
            space.removeBody(body);
        }
        bodies.clear();
        positions.clear();
        entities.release();
        entities = null;
    }

    /**
     *  Makes bodies for new entities and drops those of entities that left the set.
     */
    protected void updateBodies() {
        if( !entities.applyChanges() ) {
            return;
        }
        Set<EntityId> current = new HashSet<>();
        for( Entity e : entities ) {
            current.add(e.getId());
            if( !bodies.containsKey(e.getId()) ) {
                createBody(e);
            }
        }
        for( Iterator<RigidBody<EntityId, S>> it = bodies.values().iterator(); it.hasNext(); ) {
            RigidBody<EntityId, S> body = it.next();
            if( !current.contains(body.id) ) {
                log.info("Removing body:" + body);
                space.removeBody(body);
                positions.remove(body.id);
                it.remove();
            }
        }
    }

    protected void createBody( Entity e ) {
        String name = e.get(ShapeInfo.class).getShapeName(ed);
        if( name == null ) {
            log.warn("No shape name for:" + e);
            return;
        }
        RigidBody<EntityId, S> body = bodyFactory.createBody(e.getId(), name, e.get(SpawnPosition.class));
        body.setLinearAcceleration(gravity);
        space.addBody(body);
        bodies.put(body.id, body);
        log.info("Created body:" + body);

        bodyFactory.initialize(body);

        // Keep the entity's existing instance: others may hold on to it
        BodyPosition pos = ed.getComponent(body.id, BodyPosition.class);
        if( pos == null ) {
            pos = new BodyPosition();
            ed.setComponent(body.id, pos);
        }
        pos.setLastLocation(body.shape.getWorldShapeOrigin(body));
        positions.put(body.id, pos);
    }
}
