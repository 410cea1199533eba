/*
 * Factories for RandomLocation strategies that pick a random grass or leaf cell in a zone. Both
 * rely on CellStatsInitializer having run for the zone, since they read its CellStats and LeafData
 * attributes. Each picks a cell in a single scan by skipping a random number of matching cells.
 */
package zenratia.sim.encounter;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.LeafData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomLocations {
    
    static Logger log = LoggerFactory.getLogger(RandomLocations.class);

    public static RandomLocation grass() {
        return new GrassLocations();
    }
    
    public static RandomLocation leaves() {
        return new LeafLocations();
    }
    
    public static class GrassLocations implements RandomLocation {
    
        @Override
        public boolean hasLocations( Zone zone ) {
            // Uses the count taken at initialization, not a fresh scan.
            return zone.get(CellStats.class).grassBlocks > 0;
        }
    
        @Override
        public Vec3i findLocation( Zone zone ) {
            
            CellStats stats = zone.get(CellStats.class);
            
            // Attempt to find one at random being fair for a single-pass
            int skip = (int)(Math.random() * stats.grassBlocks);
            
            LeafData blocks = zone.get(LeafData.class);
            for( int i = 0; i < 32; i++ ) {
                for( int k = 0; k < 32; k++ ) {
                    for( int j = 0; j < 32; j++ ) {
                        int val = blocks.getCell(i, j, k);
                        if( val == 0 ) {
                            continue;
                        }
                        
                        int type = MaskUtils.getType(val);
                        if( !CellStatsInitializer.isGrassBlock(type) ) {
                            continue;
                        }
                        
                        // This is a post-decrement: the test sees skip before it is lowered, so
                        // the cell reached when skip is 0 is the one returned.
                        if( skip-- <= 0 ) {
                            // Adds the cell offset to the leaf's world coordinates from
                            // getWorld(null) to give a world position.
                            return zone.getZoneId().getWorld(null).add(i, j, k);
                        }
                    }
                }
            } 
           
            // Reached when fewer than skip + 1 grass cells are found in the stored LeafData.
            return null; 
        }
    }
    
    public static class LeafLocations implements RandomLocation {
    
        @Override
        public boolean hasLocations( Zone zone ) {
            return zone.get(CellStats.class).leafBlocks > 0;
        }
    
        @Override
        public Vec3i findLocation( Zone zone ) {
            
            CellStats stats = zone.get(CellStats.class);
            
            // Attempt to find one at random being fair for a single-pass
            int skip = (int)(Math.random() * stats.leafBlocks);
            
            LeafData blocks = zone.get(LeafData.class);
            for( int i = 0; i < 32; i++ ) {
                for( int k = 0; k < 32; k++ ) {
                    for( int j = 0; j < 32; j++ ) {
                        int val = blocks.getCell(i, j, k);
                        if( val == 0 ) {
                            continue;
                        }
                        
                        int type = MaskUtils.getType(val);
                        if( !CellStatsInitializer.isLeafBlock(type) ) {
                            continue;
                        }
                        
                        if( skip-- <= 0 ) {
                            return zone.getZoneId().getWorld(null).add(i, j, k);
                        }
                    }
                }
            } 
           
            return null; 
        }
    }
}
