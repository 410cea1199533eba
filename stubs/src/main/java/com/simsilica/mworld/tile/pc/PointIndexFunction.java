// Stand-in for the maker's voxel world engine: maps cells to point-cloud points, written from this project's callers.
package com.simsilica.mworld.tile.pc;

/**
 *  Picks the far-view point for a cell from its raw value and block type id.
 *  Fills and returns target (creating it when null), or returns null for
 *  cells that show no point.
 */
public interface PointIndexFunction {

    public PointIndex getPointIndex( int rawType, int type, PointIndex target );
}
