/*
 * Maps an inserted block type straight to a fixed packed terrain type code, ignoring both the
 * existing terrain type and the raw cell value. Unrecognized blocks give -1.
 */
package zenratia.world;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.tile.TerrainTypeFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A type function that maps inserted block types
 *  to terrain types.
 *
 */
public class InsertTypeFunction implements TerrainTypeFunction {

    static Logger log = LoggerFactory.getLogger(InsertTypeFunction.class);

    /**
     * Block indexes are looked up once per instance, so apply compares ints only.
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

    public InsertTypeFunction() {
    }

    public int apply( int existingTerrainType, int rawCellValue, int blockType  ) {
    
        if( blockType == sandType ) {
            return 0;
        } else if( blockType == dirtType ) {
            return 1;            
        } else if( blockType == grassType ) {
            // Under the packing the terrain generator writes (base | foliage<<3 | wetness<<5), 41
            // is base 1 with foliage 1 and wetness 1. The 9 below is base 1 with foliage 1 and
            // wetness 0, matching the minimum levels ImageTypeFunction gives grass and dry grass.
            return 41;
        } else if( blockType == dryGrassType ) {
            return 9;
        } else if( blockType == stone1Type ) {
            return 2;
        } else if( blockType == stone2Type ) {
            return 3;
        } else if( blockType == stone3Type ) {
            return 4;
        } else if( blockType == stone4Type ) {
            return 5;
        } else if( blockType == stone5Type ) {
            return 6;
        } else if( blockType == iceType ) {
            return 7;
        }
        // -1 is the same value InsertTerrainMerge treats as no terrain data, in which case it
        // passes the existing base type through.
        return -1;            
    }
}
