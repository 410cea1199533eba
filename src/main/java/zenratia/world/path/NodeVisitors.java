/*
 * Adapts a plain Consumer of nodes into a NodeVisitor that calls it either before or after a
 * node's children, depending on which factory is used.
 */
package zenratia.world.path;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeVisitors {

    static Logger log = LoggerFactory.getLogger(NodeVisitors.class);

    public static NodeVisitor preOrder( Consumer<PathNode> visitor ) {
        return new ConsumerNodeVisitorAdapter(visitor, null);
    }

    public static NodeVisitor postOrder( Consumer<PathNode> visitor ) {
        return new ConsumerNodeVisitorAdapter(null, visitor);
    }

    /**
     * Either consumer may be null and is then skipped. Because preVisit always returns true, a
     * traversal driven by this adapter never prunes a branch.
     */
    protected static class ConsumerNodeVisitorAdapter implements NodeVisitor {

        private Consumer<PathNode> preVisitor;
        private Consumer<PathNode> postVisitor;

        public ConsumerNodeVisitorAdapter( Consumer<PathNode> preVisitor, Consumer<PathNode> postVisitor  ) {
            this.preVisitor = preVisitor;
            this.postVisitor = postVisitor;
        }

        /**
         * The traversed path is ignored here; only the node reaches the consumer.
         */
        public boolean preVisit( Path traversed, PathNode node ) {
            if( preVisitor != null ) {
                preVisitor.accept(node);
            }
            return true;
        }
        public void postVisit( Path traversed, PathNode node ) {
            if( postVisitor != null ) {
                postVisitor.accept(node);
            }
        }
    }

}
