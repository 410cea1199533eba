package zenratia.world.path;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.simsilica.mathd.Vec3i;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A directed graph of path nodes connected by paths.
 */
public class PathGraph {

    static Logger log = LoggerFactory.getLogger(PathGraph.class);

    private Set<PathNode> nodes = new HashSet<PathNode>();

    /**
     * Each path is stored twice: under its from node here, and under its to node in inEdges. Every
     * add and remove must update both maps.
     */
    private SetMultimap<PathNode, Path> outEdges = MultimapBuilder.hashKeys().hashSetValues().build();
    private SetMultimap<PathNode, Path> inEdges = MultimapBuilder.hashKeys().hashSetValues().build();

    // A simple index to find existing nodes based on location alone
    private Map<Vec3i, PathNode> locationIndex = new HashMap<Vec3i, PathNode>();

    /**
     *  Clears all nodes and edges from the graph.
     */
    public void clear() {
        nodes.clear();
        outEdges.clear();
        inEdges.clear();
        locationIndex.clear();
    }

    /**
     *  Returns an unmodifiable view of the nodes in this graph.
     */
    public Set<PathNode> nodes() {
        return Collections.unmodifiableSet(nodes);
    }

    /**
     *  Special case look-up to find a node at the specified
     *  position.  Only nodes at an exact position are returned,
     *  so the caller must take care to put all locations into a
     *  consistent, hierarchical grid.
     */
    public PathNode findNode( Vec3i loc ) {
        return locationIndex.get(loc);
    }

    /**
     *  Adds the node to the graph.  Returns false if it was already
     *  present and throws if a different node exists at the same location.
     */
    public boolean addNode( PathNode node ) {
        // A node that is already present returns false before the location check.
        if( !nodes.add(node) )
            return false;

        Vec3i loc = node.getLocation();
        if( locationIndex.containsKey(loc) ) {
            // Pull the node back out so we don't have a broken collection.
            nodes.remove(node);
            throw new IllegalArgumentException("A node already exists at location:" + loc);
        }

        locationIndex.put(loc, node);

        return true;
    }

    /**
     *  Removes a node from this graph along with all
     *  of its in and out edges.
     */
    public boolean removeNode( PathNode node ) {

        // Workaround to avoid concurrent modification exception
        Set<Path> toRemove = new HashSet<Path>();

        // Collect all edges attached to the node first
        for( Path p : outEdges.get(node) ) {
            toRemove.add(p);
        }
        for( Path p : inEdges.get(node) ) {
            toRemove.add(p);
        }

        // Now actually remove the edges
        for( Path p : toRemove ) {
            removePath(p);
        }

        // Removes whatever entry sits at this location.
        locationIndex.remove(node.getLocation());

        // Returns false if the node was not registered, but its edges and index entry have still
        // been removed.
        return nodes.remove(node);
    }

    /**
     *  Returns true if the two nodes are connected.
     */
    public boolean isConnected( PathNode from, PathNode to ) {
        return getPath(from, to) != null;
    }

    /**
     *  Returns the path between two nodes if previously
     *  connected.
     */
    public Path getPath( PathNode from, PathNode to ) {
        // Only the out edges of from are searched, so connect(a, b) does not make isConnected(b,
        // a) true.
        for( Path p : outPaths(from) ) {
            if( Objects.equals(p.getTo(), to) )
                return p;
        }
        return null;
    }

    /**
     *  Connects two nodes and returns the path.
     *  If these nodes were already connected then
     *  the previous path is returned.
     */
    public Path connect( PathNode from, PathNode to ) {
        Path existing = getPath(from, to);
        if( existing != null )
            return existing;

        // Make sure the nodes are registered
        addNode(from);
        addNode(to);

        Path path = new Path(from, to);

        // Create the lookups
        outEdges.put(from, path);
        inEdges.put(to, path);

        return path;
    }

    /**
     *  Removes a specific path from the graph.
     *  Returns true if it was found and removed,
     *  false otherwise.
     */
    public boolean removePath( Path path ) {
        boolean b1 = outEdges.remove(path.getFrom(), path);
        boolean b2 = inEdges.remove(path.getTo(), path);
        // True if the path was removed from either map.
        return b1|b2;
    }

    /**
     *  Returns a view of all paths.
     */
    public Collection<Path> paths() {
        // Each path is keyed under exactly one from node, so this live view lists every path once.
        return outEdges.values();
    }

    /**
     *  Returns true if this path is represented in this
     *  graph, even if it is only in one direction or another.
     *  This looks at the node lookups and not the path comparisons.
     */
    public boolean containsPath( Path path ) {
        if( outPaths(path.getFrom()).contains(path) )
            return true;

        if( inPaths(path.getTo()).contains(path) )
            return true;

        return false;
    }

    /**
     *  Returns a view of all paths going out
     *  from the specified node.
     */
    public Set<Path> outPaths( PathNode node ) {
        return outEdges.get(node);
    }

    /**
     *  Returns a view of all paths comming in
     *  to the specified node.
     */
    public Set<Path> inPaths( PathNode node ) {
        return inEdges.get(node);
    }

    /**
     *  Returns an unmodifiable view of all paths that are
     *  attached to this node, in or out.
     *  This may be a superset when computing the union between
     *  inPaths() and outPaths() but for most purposes it is
     *  ok.  For example if the paths are used to figure out the
     *  next node then comparing the from and to will filter out
     *  the currently traversed node.
     */
    public Set<Path> incident( PathNode node ) {
        // Both sets are live views, and so is their union. A path whose ends are the same node is
        // listed once.
        Set<Path> set1 = outPaths(node);
        Set<Path> set2 = inPaths(node);
        if( set1.size() < set2.size() ) {
            return Sets.union(set1, set2);
        }
        return Sets.union(set2, set1);
    }

    /**
     * In follows edges backwards to their from nodes, Out follows them forward, and InOrOut
     * follows both.
     */
    protected Iterator<Path> createPathIterator( PathNode node, TraversalDirection dir ) {
        switch( dir ) {
            case In:
                return inPaths(node).iterator();
            case Out:
                return outPaths(node).iterator();
            case InOrOut:
                return incident(node).iterator();
            default:
                throw new UnsupportedOperationException(dir + " not supported");
        }
    }

    /**
     * Iterative depth-first walk in which the chain of TraversalStep.previous links serves as the
     * stack, so deep graphs cannot overflow the call stack. Each node is pre-visited at most once.
     * A node reached again by another path is skipped and gets no second postVisit. The graph must
     * not change during the walk, since the step iterators run over live views.
     */
    public void depthFirst( PathNode start, TraversalDirection direction,
                            NodeVisitor visitor ) {

        Set<PathNode> visited = new HashSet<PathNode>();
        LinkedList<TraversalStep> path = new LinkedList<TraversalStep>();

        TraversalStep current = new TraversalStep(start, null, null);

        // Keep going until we've backed out past the start node
        while( current != null ) {

            // First time visiting this node... do the pre-visit
            if( current.pathIterator == null ) {

                // To avoid revisiting nodes
                if( !visited.add(current.node) ) {
                    // Already visited
                    current = current.previous;
                    continue;
                }

                // For the start node, traversed is null.
                if( !visitor.preVisit(current.traversed, current.node) ) {
                    // Meaning, don't go any further
                    current = current.previous;
                    continue;
                }

                // Create iterator continuing in the specified direction
                current.pathIterator = createPathIterator(current.node, direction);
            }

            // If we have more nodes to traverse, we'll go to the next
            // one.
            if( current.pathIterator.hasNext() ) {
                // Get the next path
                Path nextPath = current.pathIterator.next();
                // adjacent picks the far end, which makes In and InOrOut walks work as well as
                // Out.
                PathNode next = nextPath.adjacent(current.node);
                current = new TraversalStep(next, nextPath, current);
                continue;
            }

            // We have no more nodes to traverse, do the post-order and
            // go back one path.
            visitor.postVisit(current.traversed, current.node);
            current = current.previous;
        }
    }

    public void upDepthFirst( PathNode start, Consumer<PathNode> visitor  ) {
        // Post-order over in edges: the farthest predecessors are reported first and start comes
        // last.
        depthFirst(start, TraversalDirection.In, NodeVisitors.postOrder(visitor) );
    }

    public void downDepthFirst( PathNode start, Consumer<PathNode> visitor  ) {
        // Post-order over out edges: the deepest successors are reported first and start comes
        // last.
        depthFirst(start, TraversalDirection.Out, NodeVisitors.postOrder(visitor) );
    }

    private class TraversalStep {

        PathNode node;
        Path traversed;
        Iterator<Path> pathIterator;
        TraversalStep previous;

        public TraversalStep( PathNode node, Path traversed, TraversalStep previous ) {
            this.node = node;
            this.traversed = traversed;
            this.previous = previous;
        }
    }

}
