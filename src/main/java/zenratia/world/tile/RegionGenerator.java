package zenratia.world.tile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  REVISIT - This is not done yet.
 */
public class RegionGenerator implements WorkspaceFunction {
    /**
     * accept currently only reads the workspace origin.
     */
    static Logger log = LoggerFactory.getLogger(RegionGenerator.class);

    public RegionGenerator() {
    }
    
    public void accept( Workspace workspace ) {
        workspace.getOrigin(null);
        
    }
}
