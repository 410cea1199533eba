/*
 * Callback pair for traversal: preVisit decides whether to descend, postVisit runs after a node's
 * paths are exhausted.
 */
package zenratia.world.path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface NodeVisitor {

    static Logger log = LoggerFactory.getLogger(NodeVisitor.class);

    public boolean preVisit( Path traversed, PathNode node );

    public void postVisit( Path traversed, PathNode node );
}
