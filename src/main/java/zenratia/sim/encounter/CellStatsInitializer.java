/*
 * Counts the vegetation and surface water in a zone's 32x32x32 leaf when the zone is initialized.
 * The constructor scans the global block and fluid type indexes once and puts the index of each
 * type whose base name marks it as leaves, grass or water into static sets. accept then walks
 * every cell of the zone's LeafData and FluidData, tallies matches into the zone's CellStats, and
 * stores both data objects on the zone, where RandomLocations later scans them. The static is*
 * checks read the same sets, so they answer false for every type until an instance has been
 * constructed.
 */
package zenratia.sim.encounter;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.DirectionMasks;
import com.simsilica.mblock.FluidType;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.World;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellStatsInitializer implements Consumer<Zone> {
    
    static Logger log = LoggerFactory.getLogger(CellStatsInitializer.class);
    
    private World world;
    /**
     * The sets are static and keyed by type index so the static is* checks can use them without an
     * instance. Adding an index that is already present leaves a set unchanged.
     */
    private static Set<Integer> leafTypes = new HashSet<>();
    private static Set<Integer> grassTypes = new HashSet<>();
    private static Set<Integer> waterTypes = new HashSet<>();
    
    public CellStatsInitializer( World world ) {
        this.world = world;
        
        // Find all block types counted as leaves or grass
        // ...leaves are anything with base type "leaves*", "pine" or "shrub"
        BlockType[] types = BlockTypeIndex.getTypes();
        for( int i = 0; i < types.length; i++ ) {
            BlockType type = types[i];
            if( type == null || type.getName() == null ) {
                continue;
            }
            String base = type.getName().getBase();
            // This is a prefix match, so any base name beginning with "leaves" counts, while pine
            // and shrub must match exactly.
            if( base.startsWith("leaves") ) {
                leafTypes.add(i);
            } else if( "pine".equals(base)) {
                leafTypes.add(i);
            } else if( "shrub".equals(base) ) {
                leafTypes.add(i);
            } else if( "grass".equals(base) ) {
                grassTypes.add(i);
            }
        }
       
        // Find all water fluid types.
        FluidType[] fluidTypes = FluidTypeIndex.getTypes();
        for( int i = 0; i < fluidTypes.length; i++ ) {
            FluidType type = fluidTypes[i];
            if( type == null || type.getName() == null ) {
                continue;
            }
            String base = type.getName().getBase();
            if( "water".equals(base) ) {
                waterTypes.add(i);
            } 
        }
    }
    
    public static boolean isGrassBlock( int type ) {
        return grassTypes.contains(type);
    }
 
    public static boolean isLeafBlock( int type ) {
        return leafTypes.contains(type);
    }
         
    public static boolean isWaterBlock( int type ) {
        return waterTypes.contains(type);
    } 
     
    @Override
    public void accept( Zone zone ) {

        if( log.isTraceEnabled() ) {
            log.trace("Initialize zone:" + zone);
        }
        
        // An existing CellStats is reused and zeroed, so a second initialization of the same zone
        // recounts rather than adding to the old totals.
        CellStats stats = zone.get(CellStats.class);
        if( stats == null ) {
            stats = new CellStats();
            zone.set(CellStats.class, stats);
        } else {
            stats.clear();
        }
        
        LeafData blocks = world.getLeaf(zone.getZoneId());
        // The LeafData is stored on the zone whether or not it is empty, so RandomLocations can
        // look it up later without going back to the World.
        zone.set(LeafData.class, blocks);
        if( !blocks.isEmpty() ) {      
            // The loop order is i, then k, then j, the same order RandomLocations scans in. Zero
            // cells are skipped before any type lookup.
            for( int i = 0; i < 32; i++ ) {
                for( int k = 0; k < 32; k++ ) {
                    for( int j = 0; j < 32; j++ ) {
                        int val = blocks.getCell(i, j, k);
                        if( val == 0 ) {
                            continue;
                        }  
                        Integer type = MaskUtils.getType(val);
                        if( leafTypes.contains(type) ) {
                            ++stats.leafBlocks;
                        } else if( grassTypes.contains(type) ) {
                            ++stats.grassBlocks;
                        }
                    }
                }
            }
        }
        
        FluidData fluid = world.getFluid(zone.getZoneId());
        zone.set(FluidData.class, fluid);
        if( !fluid.isEmpty() ) {
            for( int i = 0; i < 32; i++ ) {
                for( int k = 0; k < 32; k++ ) {
                    for( int j = 0; j < 32; j++ ) {
                        int val = fluid.getCell(i, j, k); 
                        if( val == 0 ) {
                            continue;
                        }
                        int sides = FluidUtils.getSideMask(val);
                        // A water cell adds to waterBlocks only if its side mask has the up flag.
                        // Fluid cells without that flag are left out even when their type is
                        // water.
                        if( !DirectionMasks.hasUp(sides) ) {
                            continue;
                        }
                        Integer type = FluidUtils.getType(val);
                        if( waterTypes.contains(type) ) {
                            ++stats.waterBlocks;
                        }
                    }
                }
            }
        }
        
        if( log.isTraceEnabled() ) {
            log.trace("leaf stats:" + stats);
        }
    }
}
