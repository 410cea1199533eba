/*
 * Tests the directed path graph: how edges are added and removed, and how its depth-first walks
 * follow edges out, in or both ways and report nodes to visitors. One graph of six nodes is built,
 * with a cycle and a node that only points in, so that the walks can be told apart by which nodes
 * they reach and in what order.
 */
package zenratia.world.path;

import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class PathGraphTest {

    @Test
    public void walksFollowDirectionAndVisitors() {
        // Node i sits at x = i so each node has a distinct position.
        PathGraph graph = new PathGraph();
        PathNode[] n = new PathNode[6];
        for( int i = 0; i < n.length; i++ ) {
            n[i] = new PathNode(new Vec3i(i, 0, 0));
            graph.addNode(n[i]);
        }
        // 0->1, 0->2, 1->3, 2->3, 3->4, 4->0 (a cycle), 5->0
        int[][] edges = { {0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {4, 0}, {5, 0} };
        for( int[] e : edges ) {
            graph.connect(n[e[0]], n[e[1]]);
        }
        // Connections are directed: 0 -> 1 holds but 1 -> 0 does not.
        assertTrue(graph.isConnected(n[0], n[1]));
        assertFalse(graph.isConnected(n[1], n[0]));

        List<PathNode> pre = new ArrayList<>();
        // Going out from 0 reaches 0 to 4 once each even though 4 -> 0 closes a cycle; 5 only
        // points at 0, so it is never reached.
        graph.depthFirst(n[0], TraversalDirection.Out, NodeVisitors.preOrder(pre::add));
        assertEquals(n[0], pre.get(0));
        assertEquals(Set.of(n[0], n[1], n[2], n[3], n[4]), new HashSet<>(pre));
        assertEquals(5, pre.size());

        List<PathNode> up = new ArrayList<>();
        // Following edges backwards from 0 reaches all six nodes (5 through 5 -> 0, the rest
        // through the cycle), and 0 is reported last, after its ancestors.
        graph.upDepthFirst(n[0], up::add);
        assertEquals(n[0], up.get(up.size() - 1));
        assertEquals(6, new HashSet<>(up).size());

        List<PathNode> down = new ArrayList<>();
        // The nodes come out in post-order, a node after everything below it.
        graph.downDepthFirst(n[3], down::add);
        // 3 -> 4 -> 0 -> 1|2, deepest first
        assertEquals(n[3], down.get(down.size() - 1));
        assertTrue(down.indexOf(n[0]) > down.indexOf(n[1]) && down.indexOf(n[0]) > down.indexOf(n[2]));

        List<PathNode> both = new ArrayList<>();
        // Following edges both ways from 3 also reaches 5 through its edge into 0.
        graph.depthFirst(n[3], TraversalDirection.InOrOut, NodeVisitors.preOrder(both::add));
        assertEquals(6, both.size());

        // A visitor that refuses node 4 cuts the walk off there
        List<PathNode> cut = new ArrayList<>();
        graph.depthFirst(n[3], TraversalDirection.Out, new NodeVisitor() {
            public boolean preVisit( Path traversed, PathNode node ) {
                // The node is recorded before the refusal, so 4 still appears in the list.
                cut.add(node);
                // Returning false stops the walk below node 4, so 0, 1 and 2 are never visited.
                return node != n[4];
            }
            public void postVisit( Path traversed, PathNode node ) {
            }
        });
        assertEquals(List.of(n[3], n[4]), cut);

        // Removing a node reports true and drops its edges, so 1 is no longer connected to 3.
        assertTrue(graph.removeNode(n[3]));
        assertFalse(graph.isConnected(n[1], n[3]));
    }
}
