package zenratia.world.path;

import com.simsilica.mathd.Vec3i;

/**
 *  A node of a PathGraph at a fixed world location.  Nodes compare by
 *  identity, so a node is safe as a hash key while it is in a graph.
 */
public class PathNode {

    /**
     * There is no equals or hashCode here, so two nodes at the same location stay distinct keys.
     */
    private final Vec3i location;

    public PathNode( Vec3i location ) {
        this.location = location;
    }

    public Vec3i getLocation() {
        return location;
    }
}
