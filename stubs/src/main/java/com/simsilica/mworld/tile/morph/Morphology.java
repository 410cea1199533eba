// Stand-in for the maker's voxel world engine: a shape that reworks terrain, written from this project's callers.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Tile;

import java.util.Random;

/**
 *  Something that reshapes generated terrain (a cave, a road, a river, a
 *  lake).  Kept in a tile's MorphologyLayer, it is applied by the
 *  TileManager in two steps: once to a new tile's terrain images
 *  (morph(Tile, Random)), then to each new column of the tile whose
 *  tile-local index is in getAffectedColumns() (morph(ColumnData, Tile,
 *  Random)).  The morph methods return true if they changed anything.
 */
public interface Morphology {

    /**
     *  True if the morphology may touch the tile.
     */
    public boolean intersects( TileId tileId );

    /**
     *  The columns of the tile that the morphology may touch, as tile-local
     *  column indexes (ColumnId.toTileLocalIndexId).
     */
    public Iterable<Short> getAffectedColumns( TileId tileId );

    /**
     *  Reshapes the tile's terrain images.
     */
    public boolean morph( Tile tile, Random rand );

    /**
     *  Reshapes the blocks and fluid of one of the tile's columns.
     */
    public boolean morph( ColumnData colData, Tile tile, Random rand );
}
