package zenratia.world.path;

import java.util.Objects;

/**
 *  A directed edge of a PathGraph, leading from one node to another.
 *  Paths compare by identity; the graph keeps one path per from/to pair.
 */
public class Path {

    private final PathNode from;
    private final PathNode to;

    public Path( PathNode from, PathNode to ) {
        this.from = from;
        this.to = to;
    }

    public PathNode getFrom() {
        return from;
    }

    public PathNode getTo() {
        return to;
    }

    /**
     *  Returns the opposite end of this path from the given node.  When both
     *  ends are the same node, that node comes back.  A node that is neither
     *  end throws.
     */
    public PathNode adjacent( PathNode node ) {
        // from is tested first. On a path whose ends are one node, either branch returns that
        // node. Objects.equals lets a null end match a null argument.
        if( Objects.equals(from, node) ) {
            return to;
        } else if( Objects.equals(to, node) ) {
            return from;
        } else {
            throw new IllegalArgumentException("Node is not a part of this path:" + node);
        }
    }
}
