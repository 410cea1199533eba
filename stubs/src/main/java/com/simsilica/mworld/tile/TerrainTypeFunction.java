// Stand-in for the maker's voxel world engine: maps a block back to a terrain type, written from this project's callers.
package com.simsilica.mworld.tile;

/**
 *  Maps a cell's block to a terrain image type byte, given the existing
 *  terrain type, the raw cell value and the block type id.  Returns -1
 *  when the block gives no terrain type.
 */
public interface TerrainTypeFunction {

    public int apply( int existingTerrainType, int rawCellValue, int blockType );
}
