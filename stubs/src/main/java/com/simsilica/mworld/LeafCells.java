// Stand-in for the maker's voxel world engine: shared cell storage of leaf-sized data, written from this project's callers.
package com.simsilica.mworld;

/**
 *  32 x 32 x 32 int cells indexed by leaf-local x, y, z.  The array is only
 *  allocated on the first non-zero write, so empty leaves stay small.
 */
abstract class LeafCells {

    private final LeafId leafId;
    private int[] cells;

    protected LeafCells( LeafId leafId ) {
        this.leafId = leafId;
    }

    LeafId getLeafId() {
        return leafId;
    }

    private static int index( int x, int y, int z ) {
        return (y * LeafId.SIZE + z) * LeafId.SIZE + x;
    }

    public int getCell( int x, int y, int z ) {
        return cells == null ? 0 : cells[index(x, y, z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        if( cells == null ) {
            if( value == 0 ) {
                return;
            }
            cells = new int[LeafId.SIZE * LeafId.SIZE * LeafId.SIZE];
        }
        cells[index(x, y, z)] = value;
    }

    /**
     *  True if every cell is 0.
     */
    public boolean isEmpty() {
        if( cells == null ) {
            return true;
        }
        for( int v : cells ) {
            if( v != 0 ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + leafId + "]";
    }
}
