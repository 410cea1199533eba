// Stand-in for the maker's voxel world engine: the id of a 16x16 tile area, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

/**
 *  Identifies a sedectile: 16 x 16 tiles, 16384 x 16384 cells of the world
 *  in x/z, spanning the full height.  y is ignored.
 */
public final class SedectileId implements Serializable {

    static final long serialVersionUID = 42;

    public static final int SIZE = 16 * TileId.SIZE;

    private final int x;
    private final int z;

    private SedectileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static SedectileId fromWorld( Vec3i world ) {
        return fromWorld(world.x, world.z);
    }

    static SedectileId fromWorld( int x, int z ) {
        return new SedectileId(Math.floorDiv(x, SIZE), Math.floorDiv(z, SIZE));
    }

    /**
     *  Returns the world location of the sedectile's corner (y = 0), in
     *  target or in a new vector if target is null.
     */
    public Vec3i getWorld( Vec3i target ) {
        if( target == null ) {
            target = new Vec3i();
        }
        return target.set(x * SIZE, 0, z * SIZE);
    }

    /**
     *  Returns the sedectile's grid coordinates (world / 16384, y = 0), in
     *  target or in a new vector if target is null.
     */
    public Vec3i getCell( Vec3i target ) {
        if( target == null ) {
            target = new Vec3i();
        }
        return target.set(x, 0, z);
    }

    /**
     *  The sedectile x and z coordinates packed as high and low 32 bits.
     */
    public long getId() {
        return ((long)x << 32) | (z & 0xffffffffL);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof SedectileId) ) {
            return false;
        }
        SedectileId other = (SedectileId)o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "SedectileId[" + x + ", " + z + "]";
    }
}
