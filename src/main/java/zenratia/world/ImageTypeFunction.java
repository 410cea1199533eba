/*
 * Turns a block placed into a terrain cell into a packed terrain type, starting from the cell's
 * current terrain type. Cells whose generation bits are not terrain, and blocks matching none of
 * the looked-up indexes, yield -1. Sand, the five stones and ice only swap the base type, and they
 * hand back the existing value untouched when its base already matches. Dirt also clears foliage,
 * while grass and dry grass rebuild a dirt value that carries over the existing foliage and
 * wetness, raised or forced to fixed levels.
 */
package zenratia.world;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.tile.TerrainTypeFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A type function that maps block types onto the
 *  existing terrain type.
 */
public class ImageTypeFunction implements TerrainTypeFunction {

    static Logger log = LoggerFactory.getLogger(ImageTypeFunction.class);

    /**
     * Each block index is resolved once, when the instance is built, so every call to apply does
     * plain int comparisons against these fields.
     */
    private final int sandType = BlockTypeIndex.findType( new BlockName("sand", "cube"), 1 );
    private final int dirtType = BlockTypeIndex.findType( new BlockName("dirt", "cube"), 1 );
    private final int grassType = BlockTypeIndex.findType( new BlockName("grass", "cube"), 1 );
    private final int dryGrassType = BlockTypeIndex.findType( new BlockName("dry-grass", "cube"), 1 );
    private final int stone1Type = BlockTypeIndex.findType( new BlockName("sandstone", "cube"), 1 );
    private final int stone2Type = BlockTypeIndex.findType( new BlockName("dark-granite", "cube"), 1 );
    private final int stone3Type = BlockTypeIndex.findType( new BlockName("bmarble", "cube"), 1 );
    private final int stone4Type = BlockTypeIndex.findType( new BlockName("stone", "cube"), 1 );
    private final int stone5Type = BlockTypeIndex.findType( new BlockName("wmarble", "cube"), 1 );
    private final int snowType = BlockTypeIndex.findType( new BlockName("snow", "cube"), 1 );
    private final int iceType = BlockTypeIndex.findType( new BlockName("ice", "cube"), 1 );
    
    /**
     * The terrain generation bits are cached once and compared against the bits pulled from each
     * raw cell value.
     */
    private final int TERRAIN_BITS = CellGenType.Terrain.getBits();

    public ImageTypeFunction() {
    }

    public int apply( int existingTerrainType, int rawCellValue, int blockType  ) {
    
        // If it's not terrain the return -1.  We should probably
        // do something else here if we have to merge other things
        // into terrain.     
        int typeBits = CellGenType.getTypeBits( rawCellValue ); 
        // Any cell whose type bits differ from the terrain bits is rejected before the block type
        // is examined, so the branches below only see terrain cells.
        if( typeBits != TERRAIN_BITS ) {
            return -1;
        }
        
        // We will keep the existing type if it matches our
        // block type
        int baseType = TerrainTypes.getBaseType(existingTerrainType);
        // The guard skips the hex formatting and string concatenation when trace logging is off;
        // the constant-string traces below need no guard.
        if( log.isTraceEnabled() ) {
            log.trace( "existing:" + Integer.toHexString(existingTerrainType) 
                        + "  baseType:" + Integer.toHexString(baseType)
                        + "  block:" + blockType );
        }
        
        // Returning the existing value when the base already matches keeps its foliage and
        // wetness bits.
        if( blockType == sandType ) {
            // When the base already matches, the exact existing value comes back, so every other
            // bit stays as it was; otherwise only the base type is replaced through setBaseType.
            // The stone and ice branches follow the same rule.
            if( baseType == TerrainTypes.TYPE_SAND ) {
                log.trace( "   using existing sand" );
                return existingTerrainType;
            }
            return TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_SAND);
        } else if( blockType == stone1Type ) {
            if( baseType == TerrainTypes.TYPE_STONE1 ) {
                log.trace( "   using existing stone1" );
                return existingTerrainType;
            }
            return TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_STONE1);
        } else if( blockType == stone2Type ) {
            if( baseType == TerrainTypes.TYPE_STONE2 ) {
                log.trace( "   using existing stone2" );
                return existingTerrainType;
            }
            return TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_STONE2);
        } else if( blockType == stone3Type ) {
            if( baseType == TerrainTypes.TYPE_STONE3 ) {
                log.trace( "   using existing stone3" );
                return existingTerrainType;
            }
            return TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_STONE3);
        } else if( blockType == stone4Type ) {
            if( baseType == TerrainTypes.TYPE_STONE4 ) {
                log.trace( "   using existing stone4" );
                return existingTerrainType;
            }
            return TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_STONE4);
        } else if( blockType == stone5Type ) {
            if( baseType == TerrainTypes.TYPE_STONE5 ) {
                log.trace( "   using existing stone5" );
                return existingTerrainType;
            }
            return TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_STONE5);
        } else if( blockType == iceType ) {
            if( baseType == TerrainTypes.TYPE_ICE ) {
                log.trace( "   using existing ice" );
                return existingTerrainType;
            }
            return TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_ICE);
        } else if( blockType == dirtType ) {
            // Existing dirt is kept as is only when its foliage level is already 0; dirt with any
            // foliage falls through and is rewritten with foliage cleared, so dirt with foliage 2
            // comes back as dirt with foliage 0.
            if( baseType == TerrainTypes.TYPE_DIRT ) {
                
                // Look at the foliage level to see if it's
                // had any leaf matter dropped on the dirt
                // yet.                    
                int foliage = TerrainTypes.getFoliageLevel(existingTerrainType);
                if( foliage == 0 ) {
                    log.trace( "   using existing dirt" );
                    return existingTerrainType;
                }
            }
            // The base is switched to dirt first and then foliage is zeroed, so placing dirt
            // always yields bare dirt whatever the previous foliage was.
            byte result = TerrainTypes.setBaseType(existingTerrainType, TerrainTypes.TYPE_DIRT);
            if( log.isTraceEnabled() ) {
                log.trace( "   changing foliage to 0" );
            }
            result = TerrainTypes.setFoliageLevel(result, 0);
            if( log.isTraceEnabled() ) {
                log.trace( "   result:" + Integer.toHexString(result) );
            }
            return result;            
        } else if( blockType == grassType ) {
            // Grass guarantees at least foliage 1 and wetness 1 but keeps higher existing levels,
            // so an existing foliage 3, wetness 0 becomes foliage 3, wetness 1.
            int foliage = TerrainTypes.getFoliageLevel(existingTerrainType);
            if( foliage == 0 ) {
                if( log.isTraceEnabled() ) {
                    log.trace( "   changing foliage to 1" );
                }
                foliage = 1;
            }
            int wetness = TerrainTypes.getWetnessLevel(existingTerrainType);
            if( wetness < 1 ) {
                if( log.isTraceEnabled() ) {
                    log.trace( "   changing wetness to 1" );
                }
                wetness = 1;
            }
            // The result starts from the plain dirt constant rather than the existing value, so
            // only foliage and wetness survive; other bits of the existing type, such as frozen,
            // are dropped.
            byte result = TerrainTypes.TYPE_DIRT;
            result = TerrainTypes.setFoliageLevel(result, foliage);
            result = TerrainTypes.setWetnessLevel(result, wetness);
            if( log.isTraceEnabled() ) {
                log.trace( "   result:" + Integer.toHexString(result) );
            }
            return result;
        } else if( blockType == dryGrassType ) {
            // Dry grass also raises foliage 0 to 1 but forces wetness to 0, so a cell with foliage
            // 0 and wetness 2 becomes dirt with foliage 1 and wetness 0.
            int foliage = TerrainTypes.getFoliageLevel(existingTerrainType);
            if( foliage == 0 ) {
                if( log.isTraceEnabled() ) {
                    log.trace( "   changing foliage to 1" );
                }            
                foliage = 1;
            }
            int wetness = TerrainTypes.getWetnessLevel(existingTerrainType);
            if( wetness > 0 ) {
                if( log.isTraceEnabled() ) {
                    log.trace( "   changing wetness to 0" );
                }
                wetness = 0;
            }
            byte result = TerrainTypes.TYPE_DIRT;
            result = TerrainTypes.setFoliageLevel(result, foliage);
            result = TerrainTypes.setWetnessLevel(result, wetness);
            if( log.isTraceEnabled() ) {
                log.trace( "   result:" + Integer.toHexString(result) );
            }
            return result;            
        }
        // A block matching no branch leaves the caller with -1.
        return -1;            
    }
}
