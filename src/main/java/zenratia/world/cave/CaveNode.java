/*
 * Holds one vertex of a cave graph: its cave-system entity id, an integer point, a radius, its
 * branch depth, and the point influencer chosen when the graph is finalized. extend grows the
 * graph by creating a child one level deeper in the same system and returning the edge to it.
 */
package zenratia.world.cave;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaveNode implements Serializable {

    static Logger log = LoggerFactory.getLogger(CaveNode.class);

    private static final long serialVersionUID = 42;

    private long caveSystemId;  // id of the cave system entity
    private Vec3i point;
    private double radius;
    private int depth;
    private PointInfluencer influencer;

    public CaveNode( long caveSystemId, Vec3i point, double radius, int depth ) {
        this.caveSystemId = caveSystemId;
        this.point = point;
        this.radius = radius;
        this.depth = depth;
    }

    public long getCaveSystemId() {
        return caveSystemId;
    }

    /**
     * Returns the stored vector itself, so edits through it move the node.
     */
    public Vec3i getPoint() {
        return point;
    }

    public void setRadius( double radius ) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public int getDepth() {
        return depth;
    }

    public void setInfluencer( PointInfluencer influencer ) {
        this.influencer = influencer;
    }

    public PointInfluencer getInfluencer() {
        return influencer;
    }

    /**
     * The child takes the given radius both as its own radius and as the edge radius; callers may
     * reset the node's radius afterwards.
     */
    public CaveEdge extend( Vec3i end, double radius ) {
        CaveNode other = new CaveNode(caveSystemId, end, radius, depth + 1);
        return new CaveEdge(this, other, radius);
    }

    /**
     * Equality and the hash cover system id, point, radius and depth but not the influencer; since
     * radius and point are mutable, both results change after setRadius or edits to the point.
     */
    @Override
    public boolean equals( Object o ) {
        if( o == this )
            return true;
        if( o == null || o.getClass() != getClass() )
            return false;
        
        CaveNode other = (CaveNode)o;
        if( other.caveSystemId != caveSystemId )
            return false;
        if( other.radius != radius )
            return false;
        if( other.depth != depth )
            return false;
        if( !Objects.equals(other.point, point) )
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(point, caveSystemId, radius, depth);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                   .add("caveSystemId", caveSystemId)
                   .add("point", point)
                   .add("radius", radius)
                   .add("depth", depth)
                   .add("influencer", influencer)
                   .toString();
    }
}
