// Stand-in for the maker's voxel world engine: the light cells of one leaf, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mblock.LightUtils;

/**
 *  The light of one 32 x 32 x 32 leaf, as values packed by LightUtils.
 *  Computed from its column's height map: a cell gets full sun (15) when
 *  no solid block lies above it in the column and no light otherwise.
 *  There is no local (block) light yet.
 */
public class LightData {

    private static final int FULL_SUN = LightUtils.toLight(15, 0);

    private final LeafId leafId;
    private final int yOrigin;
    private final int[] topSolid;

    /**
     *  topSolid holds, per column-local x/z (index x * 32 + z), the world y
     *  of the highest solid cell, or -1 if there is none.
     */
    LightData( LeafId leafId, int[] topSolid ) {
        this.leafId = leafId;
        this.yOrigin = leafId.getWorld(null).y;
        this.topSolid = topSolid;
    }

    public int getCell( int x, int y, int z ) {
        return yOrigin + y > topSolid[x * ColumnId.SIZE + z] ? FULL_SUN : 0;
    }

    @Override
    public String toString() {
        return "LightData[" + leafId + "]";
    }
}
