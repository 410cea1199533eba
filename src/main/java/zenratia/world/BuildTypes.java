/*
 * Resolves the stone, cobble and wood cube block types once at construction and exposes their
 * indexes as final fields; unlike BaseColumnProcessor, no terrain bits are OR-ed in.
 */
package zenratia.world;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildTypes {
    static Logger log = LoggerFactory.getLogger(BuildTypes.class);

    public final int stone4;
    public final int cobble;        
    public final int wood;

    public BuildTypes() {
        this.stone4 = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1);
        this.cobble = BlockTypeIndex.findType(new BlockName("cobble", "cube"), 1);
        this.wood = BlockTypeIndex.findType(new BlockName("wood", "cube"), 1);
    }
}
