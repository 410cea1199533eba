// Stand-in for the maker's block library: a block model read from a file, written from this project's callers.
package com.simsilica.mblock.io;

import com.simsilica.mblock.CellArray;

/**
 *  A block model as read by BlocksFileFormat: its cells.
 */
public class BlockObject {

    public CellArray cells;

    public BlockObject( CellArray cells ) {
        this.cells = cells;
    }

    @Override
    public String toString() {
        return "BlockObject[" + cells + "]";
    }
}
