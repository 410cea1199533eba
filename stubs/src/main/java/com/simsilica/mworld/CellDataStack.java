// Stand-in for the maker's voxel world engine: a column's leaves addressed by world y, written from this project's callers.
package com.simsilica.mworld;

/**
 *  A vertical stack of leaves, bottom to top, addressed with leaf-local
 *  x/z and a y counted from the bottom of the stack (world y for a
 *  column's leaves).  Cells above or below the stack are ignored.
 */
public class CellDataStack {

    private final int leafSize;
    private final LeafData[] leafs;

    public CellDataStack( int leafSize, LeafData[] leafs ) {
        this.leafSize = leafSize;
        this.leafs = leafs;
    }

    public void setCell( int x, int y, int z, int value ) {
        if( y < 0 || y >= leafs.length * leafSize ) {
            return;
        }
        leafs[y / leafSize].setCell(x, y % leafSize, z, value);
    }
}
