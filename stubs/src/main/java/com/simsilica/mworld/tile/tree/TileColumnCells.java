// Stand-in for the maker's voxel world engine: a tile's cells clipped to one column, written from this project's callers.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

/**
 *  The block cells of one column, addressed with tile-local x/z and
 *  absolute y.  Cells outside the column (or outside its height) read as
 *  the given default and writes to them are dropped, so something that
 *  spans several columns can be written once per column.
 */
public class TileColumnCells implements CellData {

    private final ColumnData column;
    private final Vec3i local;
    private final int maxY;

    public TileColumnCells( ColumnData column ) {
        this.column = column;
        this.local = column.getColumnId().getTileLocal(null);
        this.maxY = column.getLeafs().length * 32;
    }

    private boolean contains( int x, int y, int z ) {
        return x >= local.x && x < local.x + ColumnId.SIZE
                && z >= local.z && z < local.z + ColumnId.SIZE
                && y >= 0 && y < maxY;
    }

    @Override
    public int getCell( int x, int y, int z, int defaultValue ) {
        if( !contains(x, y, z) ) {
            return defaultValue;
        }
        return column.getLeafData(y).getCell(x - local.x, y % 32, z - local.z);
    }

    @Override
    public void setCell( int x, int y, int z, int value ) {
        if( !contains(x, y, z) ) {
            return;
        }
        column.getLeafData(y).setCell(x - local.x, y % 32, z - local.z, value);
    }
}
