package zenratia.world.tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides lookup of a particular world region by world region ID.
 *  Currently it also provides the synchronized merge() operation but
 *  I think that may fit better in a transactional game state 'delta' settings.
 *
 *  <p>Currently this is acting like a kind of database for world regions
 *  but I may abstract that later as needed.  It assumes the entire set
 *  of world regions can fit in memory.</p>
 */
public class WorldRegionIndex {
    static Logger log = LoggerFactory.getLogger(WorldRegionIndex.class);

    private Map<Long, WorldRegion> index = new HashMap<>();

    private long nextId;

    public WorldRegionIndex() {
    }

    public WorldRegion getRegion( long worldRegionId ) {
        synchronized( index ) {
            return index.get(worldRegionId);
        }
    }

    /**
     * Ids increase from 0 under the index lock, so no id is handed out twice.
     */
    public WorldRegion createRegion() {
        WorldRegion result;
        synchronized( index ) {
            result = new WorldRegion(nextId++);
            index.put(result.getId(), result);
        }
        return result;
    }

    /**
     * Moves every local region of one world region into the other's world region. The lower
     * world region id always survives, and the given region that moved is returned. It returns
     * null if both regions already share a world region.
     */
    public LocalRegion merge( LocalRegion region1, LocalRegion region2 ) {
        synchronized( index ) {
            // Figure out which world region is likely to dissappear from
            // the index
            long id1 = region1.getWorldRegionId();
            long id2 = region2.getWorldRegionId();

            // Simple obvious case... these regions are already merged.
            if( id1 == id2 ) {
                log.warn("Regions are already merged, region1:" + region1 + ", region2:" + region2);
                return null;
            }

            WorldRegion world1 = index.get(id1);
            if( world1 == null ) {
                throw new IllegalArgumentException("No world region found for:" + region1);
            }

            WorldRegion world2 = index.get(id2);
            if( world2 == null ) {
                throw new IllegalArgumentException("No world region found for:" + region2);
            }

            // Keeping the smaller id makes the outcome the same no matter which order the
            // arguments come in.
            if( id1 < id2 ) {
                // Then we keep world 1 and region 1 in place, merge region2 to world1
                // and then remove world2 and return region2 as the one with an updated
                // world region ID.
                for( LocalRegion child : new ArrayList<>(world2.getChildren()) ) {
                    world2.removeChildRegion(child);
                    world1.addChildRegion(child);
                }
                if( world2.isEmpty() ) {
                    // World region 2 is now empty and should be removed
                    index.remove(id2);
                }
                return region2;
            } else if( id2 < id1 ) {
                // Opposite... world2 and region2 stay in place
                // and we remove world1 and region1 returning region1 as
                // the one with the new worldRegionId
                for( LocalRegion child : new ArrayList<>(world1.getChildren()) ) {
                    world1.removeChildRegion(child);
                    world2.addChildRegion(child);
                }
                if( world1.isEmpty() ) {
                    // World region 1 is now empty and should be removed
                    index.remove(id1);
                }
                return region1;
            }
            throw new IllegalStateException("Somehow we have equals IDs, region1:" + region1 + ", region2:" + region2);
        }
    }
}
