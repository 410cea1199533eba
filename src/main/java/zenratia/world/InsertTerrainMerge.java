package zenratia.world;

import com.simsilica.mblock.IntCombiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles insert merges for terrain cells by deciding
 *  whether or not to insert material under a modification.
 *
 */
public class InsertTerrainMerge implements IntCombiner {

    static Logger log = LoggerFactory.getLogger(InsertTerrainMerge.class);

    public InsertTerrainMerge() {
    }

    public int apply( int existing, int type ) {
        
        // If there is no terrain data then the base type of the
        // existing value passes through.
        if( type == -1 ) {
            // When there is no terrain data, only the base type survives and the foliage and
            // wetness bits are dropped.
            return TerrainTypes.getBaseType(existing);
        }
                
        // Various rules governing the merge:
        // *If type = 0 then we sand is just replaced
        // *If type = 1 then we dirt is added under
        // *If type > 1 then we try to add the material
        //      and foliage doesn't matter.
        int baseType = TerrainTypes.getBaseType(type);
        
        if( baseType == TerrainTypes.TYPE_SAND ) {
            // -2 is a special result for sand; what it means is decided by the caller.
            return -2; // denser
        }
        if( baseType == TerrainTypes.TYPE_DIRT ) {
            // existing must be defined so do it
            // if the base layer is 0 foliage
            int foliage = TerrainTypes.getFoliageLevel(type);
            if( foliage == 0 ) {
                // Bare dirt overrides the existing value; dirt with foliage keeps it.
                existing = TerrainTypes.getBaseType(type);
            }
            return existing;
        }
        
        // If something else then we return the type.
        return type;         
    }
}
