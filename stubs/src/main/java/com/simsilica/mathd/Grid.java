// Stand-in for the maker's cell grid class, written from this project's callers.
package com.simsilica.mathd;

/**
 *  A regular grid that splits world space into cells of a fixed size per
 *  axis. Cell (0, 0, 0) starts at the world origin; negative coordinates
 *  fall in negative cells.
 */
public class Grid {

    private final int xSize;
    private final int ySize;
    private final int zSize;

    public Grid( int xSize, int ySize, int zSize ) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    /**
     *  Returns the cell that contains the given world location.
     */
    public Vec3i worldToCell( int x, int y, int z ) {
        return new Vec3i(Math.floorDiv(x, xSize), Math.floorDiv(y, ySize), Math.floorDiv(z, zSize));
    }
}
