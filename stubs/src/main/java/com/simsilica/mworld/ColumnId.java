// Stand-in for the maker's voxel world engine: the id of a 32x32 column of leaves, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

/**
 *  Identifies a column: a 32 x 32 cell area of the world in x/z that spans
 *  the full height as a stack of leaves.  y is ignored.  A tile is 32 x 32
 *  columns.
 */
public final class ColumnId implements Serializable {

    static final long serialVersionUID = 42;

    public static final int SIZE = 32;

    /**
     *  The grid of columns: cells of SIZE in x, y and z.
     */
    public static final Grid GRID = new Grid(SIZE, SIZE, SIZE);

    private final int x;
    private final int z;

    private ColumnId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static ColumnId fromWorld( int x, int y, int z ) {
        return new ColumnId(Math.floorDiv(x, SIZE), Math.floorDiv(z, SIZE));
    }

    public static ColumnId fromWorld( Vec3i world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    /**
     *  Packs the column cell x, z within its tile (0..31 each) into one
     *  index 0..1023: z * 32 + x.
     */
    public static short toTileLocalIndexId( int x, int z ) {
        return (short)(z * (TileId.SIZE / SIZE) + x);
    }

    /**
     *  Returns the world location of the column's corner (y = 0), in target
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
     *  Returns the column's corner relative to its tile's corner (0..992 in
     *  steps of 32, y = 0), in target or in a new vector if target is null.
     */
    public Vec3i getTileLocal( Vec3i target ) {
        if( target == null ) {
            target = new Vec3i();
        }
        int perTile = TileId.SIZE / SIZE;
        target.x = Math.floorMod(x, perTile) * SIZE;
        target.y = 0;
        target.z = Math.floorMod(z, perTile) * SIZE;
        return target;
    }

    public TileId getTileId() {
        return TileId.fromWorld(x * SIZE, 0, z * SIZE);
    }

    /**
     *  True if the world location lies in this column (any y).
     */
    public boolean contains( Vec3i world ) {
        return Math.floorDiv(world.x, SIZE) == x && Math.floorDiv(world.z, SIZE) == z;
    }

    /**
     *  The column x and z coordinates packed as high and low 32 bits.
     */
    public long getId() {
        return ((long)x << 32) | (z & 0xffffffffL);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ColumnId) ) {
            return false;
        }
        ColumnId other = (ColumnId)o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "ColumnId[" + x + ", " + z + "]";
    }
}
