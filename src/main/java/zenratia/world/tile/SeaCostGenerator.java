/*
 * Workspace function whose accept only asks the workspace for its origin, passing null, and
 * ignores the result.
 */
package zenratia.world.tile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  REVISIT - This is not done yet.
 */
public class SeaCostGenerator implements WorkspaceFunction {
    static Logger log = LoggerFactory.getLogger(SeaCostGenerator.class);

    public SeaCostGenerator() {
    }
    
    public void accept( Workspace workspace ) {
        workspace.getOrigin(null);
        
    }
}
