// Stand-in for the maker's voxel world engine: the id of a 32x32x32 leaf, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

/**
 *  Identifies a leaf: a 32 x 32 x 32 cell block of the world.  A column is
 *  a vertical stack of leaves.
 */
public final class LeafId implements Serializable {

    static final long serialVersionUID = 42;

    public static final int SIZE = 32;

    private final int x;
    private final int y;
    private final int z;

    private LeafId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static LeafId fromWorld( int x, int y, int z ) {
        return new LeafId(Math.floorDiv(x, SIZE), Math.floorDiv(y, SIZE), Math.floorDiv(z, SIZE));
    }

    public static LeafId fromWorld( double x, double y, double z ) {
        return fromWorld((int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
    }

    public static LeafId fromWorld( Vec3d world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    /**
     *  Returns the world location of the leaf's lowest corner, in target
     *  or in a new vector if target is null.
     */
    public Vec3i getWorld( Vec3i target ) {
        if( target == null ) {
            target = new Vec3i();
        }
        target.x = x * SIZE;
        target.y = y * SIZE;
        target.z = z * SIZE;
        return target;
    }

    public ColumnId getColumnId() {
        return ColumnId.fromWorld(x * SIZE, 0, z * SIZE);
    }

    /**
     *  The leaf's index in its column's stack (world y / 32).
     */
    int getLayer() {
        return y;
    }

    /**
     *  The leaf coordinates packed as x in the high 27 bits, then y in 10
     *  bits, then z in the low 27 bits.
     */
    public long getId() {
        return ((long)(x & 0x7ffffff) << 37) | ((long)(y & 0x3ff) << 27) | (z & 0x7ffffff);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof LeafId) ) {
            return false;
        }
        LeafId other = (LeafId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (31 * x + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "LeafId[" + x + ", " + y + ", " + z + "]";
    }
}
