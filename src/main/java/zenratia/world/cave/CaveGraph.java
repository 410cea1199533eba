/*
 * Stores cave nodes and directed edges, filing each edge under its first end in an outgoing
 * multimap and under its second end in an incoming multimap. addEdge registers both ends as nodes,
 * so every edge end is in the node set; nodes can also be added alone. Queries read the two
 * indexes, and incident merges them into one view. Returned collections are the live internal
 * structures or views over them, so callers' changes reach the graph.
 */
package zenratia.world.cave;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaveGraph implements Serializable {

    static Logger log = LoggerFactory.getLogger(CaveGraph.class);

    private static final long serialVersionUID = 42;

    private Set<CaveNode> nodes = new HashSet<>();
    /**
     * Each edge is put here exactly once, under end2, which is why getEdges can read all edges
     * from this index alone.
     */
    private SetMultimap<CaveNode, CaveEdge> inEdges = MultimapBuilder.hashKeys().hashSetValues().build();
    private SetMultimap<CaveNode, CaveEdge> outEdges = MultimapBuilder.hashKeys().hashSetValues().build();

    public CaveGraph() {
    }

    public boolean addNode( CaveNode node ) {
        return nodes.add(node);
    }

    public void addEdge( CaveEdge edge ) {
        addNode(edge.getEnd1());
        addNode(edge.getEnd2());

        // Hash-set values keep a second add of the same edge from duplicating it in either index.
        outEdges.put( edge.getEnd1(), edge );
        inEdges.put(edge.getEnd2(), edge);
    }

    public Set<CaveNode> getNodes() {
        return nodes;
    }

    /**
     * Returns a live view, so edges added later appear in it.
     */
    public Collection<CaveEdge> getEdges() {
        return inEdges.values();
    }

    /**
     * For a node with no outgoing edges this yields an empty set rather than null.
     */
    public Set<CaveEdge> outEdges( CaveNode node ) {
        return outEdges.get(node);
    }

    public Set<CaveEdge> inEdges( CaveNode node ) {
        return inEdges.get(node);
    }

    public Set<CaveEdge> incident( CaveNode node ) {
        Set<CaveEdge> set1 = outEdges(node);
        Set<CaveEdge> set2 = inEdges(node);

        // In theory we can do fewer operations if we start with
        // the smaller set and add in things from the larger
        // set that are not already in the smaller set.
        if( set1.size() < set2.size() ) {
            // Sets.union builds a view, so an edge in both sets, such as a loop from a node to
            // itself, is listed once.
            return Sets.union(set1, set2);
        } else {
            return Sets.union(set2, set1);
        }
    }
}
