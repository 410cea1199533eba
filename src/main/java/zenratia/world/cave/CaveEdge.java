/*
 * Holds one connection between two cave nodes, with a radius and an optional influencer array;
 * adjacent lets callers step across the edge from either end to the other.
 */
package zenratia.world.cave;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaveEdge implements Serializable {

    static Logger log = LoggerFactory.getLogger(CaveEdge.class);

    private static final long serialVersionUID = 42;

    private CaveNode end1;
    private CaveNode end2;
    private double radius;

    private Influencer[] influencers;

    public CaveEdge( CaveNode end1, CaveNode end2, double radius ) {
        this.end1 = end1;
        this.end2 = end2;
        this.radius = radius;
    }

    public CaveNode getEnd1() {
        return end1;
    }

    public CaveNode getEnd2() {
        return end2;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Stores the given array itself with no copy, so later writes to a caller's array show
     * through; it stays null until this is called.
     */
    public void setInfluencers( Influencer... influencers ) {
        this.influencers = influencers;
    }

    public Influencer[] getInfluencers() {
        return influencers;
    }

    /**
     * Checks end1 first, so an edge whose two ends are equal returns end2. Objects.equals means a
     * null node matches a null end instead of throwing.
     */
    public CaveNode adjacent( CaveNode node ) {
        if( Objects.equals(end1, node ) ) {
            return end2;
        } else if( Objects.equals(end2, node) ) {
            return end1;
        } else {
            throw new IllegalArgumentException( "Node is not a part of this edge:" + node );
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add( "end1", end1 )
                .add( "end2", end2 )
                .add( "radius", radius )
                .add( "influencers", influencers == null ? "null" : Arrays.asList(influencers) )
                .toString();
    }
}
