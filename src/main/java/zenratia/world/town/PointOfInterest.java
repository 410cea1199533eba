package zenratia.world.town;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import zenratia.world.tile.Feature;
import zenratia.world.tile.FeatureId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups child inserts into a feature centered on their combined bounding box, and records the
 * tiles its corners fall in.
 */
public class PointOfInterest implements Feature<PointOfInterest>, Serializable {

    static Logger log = LoggerFactory.getLogger(PointOfInterest.class);

    private static final long serialVersionUID = 42;

    private FeatureId<PointOfInterest> id;
    private String type;
    private Vec3i location;
    private int radius;

    private InsertInfo[] children;

    private Set<TileId> affectedTiles = new HashSet<>();

    public PointOfInterest( long id, String type, InsertInfo... children ) {
        this.id = FeatureId.create(PointOfInterest.class, id);
        this.type = type;
        this.children = children;

        // A null check only; an empty array gets past it, and calculateRange then leaves min and
        // max at their sentinels, whose difference wraps to 1, so the size check below passes too.
        if( children == null )
            throw new IllegalArgumentException("Must have at least one child.");

        Vec3i min = new Vec3i();
        Vec3i max = new Vec3i();
        this.location = calculateRange(children, min, max);

        // Points of interest are limited to half a tile.
        if( max.x - min.x > 512 || max.z - min.z > 512 )
            throw new UnsupportedOperationException("Points of interest cannot "
                        + "be more than half a tile size, min:" + min + " max:" + max);

        // For example, a 300x100 extent gives a radius of 150.
        this.radius = Math.max(max.x-min.x,max.z-min.z) / 2;

        // Add the tiles containing each corner of the range
        affectedTiles.add(TileId.fromWorld(min.x, location.y, min.z));
        affectedTiles.add(TileId.fromWorld(max.x, location.y, min.z));
        affectedTiles.add(TileId.fromWorld(min.x, location.y, max.z));
        affectedTiles.add(TileId.fromWorld(max.x, location.y, max.z));

        log.info("poi:" + this + " affectedTile:" + affectedTiles);
    }

    /**
     * Fills min and max with the bounds of the children, each extended by its size, and returns
     * the center. The arguments act as out-parameters.
     */
    public static Vec3i calculateRange( InsertInfo[] children, Vec3i min, Vec3i max ) {
        min.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        max.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

        for( InsertInfo child : children ) {
            min.minLocal(child.getLocation());
            max.maxLocal(child.getLocation().add(child.getSize()));
        }

        // The location is the 'center' of the range
        Vec3i size = max.subtract(min);
        // Integer halving rounds the center down toward min.
        return new Vec3i(min).add(size.x/2, size.y/2, size.z/2);
    }

    public String getType() {
        return type;
    }

    /**
     *  Returns the 'center' of the area.  Children may be
     *  any direction from this location.
     */
    public Vec3i getLocation() {
        return location;
    }

    /**
     *  Half of the largest x or z extent of the area.
     */
    public int getRadius() {
        return radius;
    }

    /**
     *  Returns each part of the point of interest and will
     *  need to be laid out according to the poi.
     */
    public InsertInfo[] getChildren() {
        return children;
    }

    public boolean intersects( SedectileId sedectileId ) {

        // Could index this better but the number of tiles
        // we can be affected by is so tiny, that it's probably
        // better just to iterate
        for( TileId id : getAffectedTiles() ) {
            // Compares only sedectile ids, so any affected tile in that sedectile matches.
            if( id.getSedectileId().getId() == sedectileId.getId() )
                return true;
        }

        return false;
    }

    @Override
    public FeatureId<PointOfInterest> getFeatureId() {
        return id;
    }

    @Override
    public Collection<TileId> getAffectedTiles() {
        return affectedTiles;
    }

    public String toString() {
        return getClass().getSimpleName() + "[id:" + id + ", type:" + type
                + ", location:" + location + ", radius:" + radius + "]@" + System.identityHashCode(this);
    }
}
