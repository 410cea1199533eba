package zenratia.world;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mblock.MaskUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles insert merges for block cells by deciding
 *  whether or not to insert material under a modification.
 *
 */
public class InsertBlockMerge implements IntCombiner {

    static Logger log = LoggerFactory.getLogger(InsertBlockMerge.class);

    private final int sandType = BlockTypeIndex.findType( new BlockName("sand", "cube"), 1 );
    private final int dirtType = BlockTypeIndex.findType( new BlockName("dirt", "cube"), 1 );
    private final int grassType = BlockTypeIndex.findType( new BlockName("grass", "cube"), 1 );

    public InsertBlockMerge() {
    }

    /**
     * Comparisons use the masked block type, but the raw value, flags included, is what gets
     * returned.
     */
    public int apply( int rawExisting, int rawType ) {
        int existing = MaskUtils.getType(rawExisting);
        int type = MaskUtils.getType(rawType);
        
        if( type == sandType ) {
            // For sand merging we actually do want the
            // existing type
            return rawExisting;
        }
        if( existing == 0 ) {
            // We don't have anything yet
            return rawType;
        }
        if( type == 0 ) {
            // We've been given nothing
            return rawExisting;
        }
        if( type != dirtType && type != grassType ) {
            // If it's not a merge type then just return the
            // given type.
            return rawType;
        }
        // This can never be reached true, because existing == 0 already returned above.
        if( existing == 0 ) {
            // We weren't anything before
            return rawType;
        }
        
        // Otherwise keep the existing block
        return rawExisting; 
    }
}
