// Stand-in for the maker's voxel world engine: the id of a 1024x1024 tile, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

/**
 *  Identifies a tile: a 1024 x 1024 cell area of the world in x/z that
 *  spans the full height.  y is ignored.
 */
public final class TileId implements Serializable {

    static final long serialVersionUID = 42;

    public static final int SIZE = 1024;

    private final int x;
    private final int z;

    private TileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static TileId fromWorld( int x, int y, int z ) {
        return new TileId(Math.floorDiv(x, SIZE), Math.floorDiv(z, SIZE));
    }

    public static TileId fromWorld( double x, double y, double z ) {
        return fromWorld((int)Math.floor(x), 0, (int)Math.floor(z));
    }

    public static TileId fromWorld( Vec3i world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    public static TileId fromWorld( Vec3d world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    /**
     *  Returns the world location of the tile's corner (y = 0), in target
     *  or in a new vector if target is null.
     */
    public Vec3i getWorld( Vec3i target ) {
        if( target == null ) {
            target = new Vec3i();
        }
        target.x = x * SIZE;
        target.y = 0;
        target.z = z * SIZE;
        return target;
    }

    /**
     *  Returns the sedectile that holds this tile.
     */
    public SedectileId getSedectileId() {
        return SedectileId.fromWorld(x * SIZE, z * SIZE);
    }

    /**
     *  The tile x and z coordinates packed as high and low 32 bits.
     */
    public long getId() {
        return ((long)x << 32) | (z & 0xffffffffL);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof TileId) ) {
            return false;
        }
        TileId other = (TileId)o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "TileId[" + x + ", " + z + "]";
    }
}
