package zenratia.world.tile;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  As we generate the terrain, we will construct contiguous
 *  regions as either all one type or all another type.  This will
 *  allow those to be used for continents, rivers, sea lanes, etc..
 *
 *  <p>Labels each cell of a sedectile with a LocalRegion using a two-pass connected-component
 *  sweep over 4-neighbours.</p>
 */
public class LocalRegionIndex {
 
    static Logger log = LoggerFactory.getLogger(LocalRegionIndex.class);
 
    private SedectileId sedectileId;
    private RegionIndexType indexType;
    /**
     * Indexed [x][z]; cells whose type is -1 stay null.
     */
    private LocalRegion[][] array = new LocalRegion[SedectileData.SIZE][SedectileData.SIZE];
    private Map<Integer,LocalRegion> idIndex = new HashMap<>();
    
    public LocalRegionIndex( SedectileId sedectileId, RegionIndexType indexType ) {
        this.sedectileId = sedectileId;
        this.indexType = indexType;
    }
    
    public SedectileId getSedectileId() {
        return sedectileId;
    }
    
    public RegionIndexType getIndexType() {
        return indexType;
    }
    
    public LocalRegion getRegion( int x, int z ) {
        return array[x][z];
    }
    
    public Collection<LocalRegion> getRegions() {
        return idIndex.values();
    }
    
    /**
     * Keeps the lower localId and repoints every cell of the other region to it; the caller must
     * use the returned region afterwards.
     */
    protected LocalRegion mergeRegions( LocalRegion region1, LocalRegion region2 ) {
        if( region1 == region2 ) {
            log.warn("Merged regions are the same");
            return region1;
        }
            
        // Keep the lower numbered, it will be easier
        // to update the higher numbered since we're already
        // sweeping through them once.
        
        LocalRegion replace;
        LocalRegion with;
        if( region1.getLocalId() < region2.getLocalId() ) {
            replace = region2;
            with = region1;
        } else if( region1.getLocalId() > region2.getLocalId() ) {
            replace = region1;
            with = region2;
        } else {
            // Two distinct regions sharing an ID would corrupt idIndex, so this is rejected
            // outright.
            throw new IllegalArgumentException("Different regions have the same ID, region1:" + region1 + ", region2:" + region2);
        }
        
        // Points are copied before the array update, so the merged region's area is the sum of
        // both.
        with.addAllPoints(replace.getPoints());
        for( Vec3i p : replace.getPoints() ) {
            array[p.x][p.z] = with;
        }
        // Only the removed ID is dropped; the surviving ID keeps its place, leaving a gap that the
        // renumbering in initialize closes.
        idIndex.remove(replace.getLocalId());
        return with;        
    }
    
    protected LocalRegion createRegion( int localId, int type ) {
        LocalRegion region = new LocalRegion(sedectileId, localId, type);
        idIndex.put(localId, region);
        return region;
    }
    
    /**
     * Must be called once on a fresh index; a second call would keep adding points to existing
     * regions.
     */
    public void initialize( SedectileData tile ) {
    
        int count = SedectileData.SIZE;
        int[][] types = indexType.createTypes(tile);
        
        int nextRegionId = 0;
        LocalRegion lastRegion = null;
        
        // Walk the first row left to right and assign
        // new regions where needed.  This is just a special
        // case of the more general case below.  It's separated
        // for clarity purposes.
        for( int x = 0; x < count; x++ ) {
            int type = types[x][0];
            if( type == -1 ) {
                // For now, skips don't do anything
                lastRegion = null;
            } else { 
                // A new region starts after a skip or a type change, e.g. types 1,1,0,1 give
                // regions 0,0,1,2.
                if( lastRegion == null || lastRegion.getType() != type ) {
                    lastRegion = createRegion(nextRegionId++, type);
                }
                array[x][0] = lastRegion;
                lastRegion.addPoint(new Vec3i(x, 0, 0));
            } 
        }
        
        // Walk each row after the first, checking the neighbors to
        // figure out what region we should be a member of.
        for( int z = 1; z < count; z++ ) {
            for( int x = 0; x < count; x++ ) {
            
                int type = types[x][z];
                
                // For now, skips don't do anything
                if( type == -1 )
                    continue;
            
                // Check above and left
                LocalRegion left = null;
                // Only same-typed neighbours are considered, so a non-null neighbour region always
                // has this cell's type.
                if( x > 0 && type == types[x - 1][z] ) {
                    left = array[x - 1][z];                
                }
                
                LocalRegion up = null;
                // A -1 cell above never matches a real type, so it cannot join regions across a
                // skip.
                if( type == types[x][z - 1] ) {
                    up = array[x][z - 1];
                }
                
                LocalRegion region;
                
                if( up == null && left == null ) {
                
                    // Create new region
                    region = createRegion(nextRegionId++, type);
                } else if( up == left ) {
 
                    // We are in the same region as both
                    region = up;
                } else if( up != null && left != null ) {
                    
                    // We are sandwiched between different regions.
                    region = mergeRegions( up, left );                    
                } else if( up == null ) {
                    
                    // We are only in the same region as left
                    region = left;
                } else if( left == null ) {
                    
                    // We are only in the same region as up
                    region = up;
                } else {
                    throw new RuntimeException( "Invalid neighbor state, this should never happen." );
                }
                
                // Fill in the region for the location
                array[x][z] = region;
                region.addPoint(new Vec3i(x, 0, z));
            }
        }
        
        // Cycle through all of the local IDs that may have been
        // screwed up by merges and fix them to be contiguous again
        // starting from zero.
        TreeSet<Integer> sorted = new TreeSet<>();
        // IDs are walked in ascending order, so each region only ever moves to a lower, already
        // vacated ID and no put overwrites a live entry.
        sorted.addAll(idIndex.keySet());
        int index = 0;
        for( Integer id : sorted ) {
            if( id != index ) {
                LocalRegion r = idIndex.remove(id);
                r.setLocalId(index);
                idIndex.put(index, r);
            }
            index++;
        }
    }
}
