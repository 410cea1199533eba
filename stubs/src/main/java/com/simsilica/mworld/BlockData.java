// Stand-in for the maker's voxel world engine: a block model placed by inserts, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

/**
 *  A block model: its cells, plus an extra data object and a set of
 *  points that this project always passes as null and empty.  They are
 *  kept as given; only the cells take part in placing the model.
 */
public class BlockData {

    private final CellArray cells;
    private final Object extra;
    private final Vec3i[] points;

    public BlockData( CellArray cells, Object extra, Vec3i[] points ) {
        this.cells = cells;
        this.extra = extra;
        this.points = points;
    }

    public CellArray getCells() {
        return cells;
    }

    @Override
    public String toString() {
        return "BlockData[size=" + cells.getSize() + "]";
    }
}
