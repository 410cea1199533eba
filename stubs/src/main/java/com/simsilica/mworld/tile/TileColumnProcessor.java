// Stand-in for the maker's voxel world engine: a generation step run on each new column, written from this project's callers.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.ColumnData;

/**
 *  Run once on each newly built column, in registration order (see
 *  TileManager), with the column's tile.  Returns true if it changed the
 *  column.
 */
public interface TileColumnProcessor {

    public boolean apply( ColumnData col, Tile tile );
}
