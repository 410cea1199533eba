// Stand-in for the maker's block physics: the collision shape of bodies and queries, written from this project's callers.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.RigidBody;

/**
 *  A plain collision shape: an upright cylinder of the given radius and
 *  half height.  The shape's origin is the middle of its base; a body's
 *  position (its center of mass) sits halfHeight above it.  A ghost made
 *  by createGhost() is a sphere used only for queries: its center is its
 *  part's local position, relative to where it is placed.
 */
public class MBlockShape {

    private final String name;
    private final Part part;
    private final double radius;
    private final double halfHeight;
    private final boolean ghost;

    /**
     *  A body shape whose single part has the shape's name.
     */
    public MBlockShape( String name, double radius, double halfHeight ) {
        this(name, name, radius, halfHeight, false);
    }

    protected MBlockShape( String name, String partName, double radius, double halfHeight ) {
        this(name, partName, radius, halfHeight, false);
    }

    private MBlockShape( String name, String partName, double radius, double halfHeight, boolean ghost ) {
        this.name = name;
        this.part = new Part(partName);
        this.radius = radius;
        this.halfHeight = halfHeight;
        this.ghost = ghost;
    }

    /**
     *  Returns a query-only sphere of the radius.
     */
    public static MBlockShape createGhost( double radius ) {
        return new MBlockShape("ghost", "ghost", radius, radius, true);
    }

    public Part getPart() {
        return part;
    }

    double getRadius() {
        return radius;
    }

    double getHalfHeight() {
        return halfHeight;
    }

    /**
     *  Returns the world location of the shape's origin for the body: its
     *  position less the rotated center-of-mass offset.
     */
    public Vec3d getWorldShapeOrigin( RigidBody<?, ?> body ) {
        Vec3d offset = new Vec3d(0, ghost ? 0 : halfHeight, 0);
        return body.position.subtract(body.orientation.mult(offset));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", radius=" + radius + ", halfHeight=" + halfHeight + "]";
    }

    /**
     *  A named piece of a shape, placed relative to the shape.
     */
    public static class Part {
        private final String name;
        private final Vec3d localPosition = new Vec3d();

        Part( String name ) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setLocalPosition( Vec3d pos ) {
            localPosition.set(pos);
        }

        Vec3d getLocalPosition() {
            return localPosition;
        }

        @Override
        public String toString() {
            return "Part[" + name + ", " + localPosition + "]";
        }
    }
}
