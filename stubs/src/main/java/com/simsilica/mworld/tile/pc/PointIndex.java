// Stand-in for the maker's voxel world engine: the point-cloud look of one cell, written from this project's callers.
package com.simsilica.mworld.tile.pc;

/**
 *  What point a block cell shows in the far-view point cloud: a point type
 *  (null for "use the block's own model") and a palette index.
 */
public class PointIndex {

    private PointType type;
    private byte index;

    public PointIndex() {
    }

    public void set( PointType type, byte index ) {
        this.type = type;
        this.index = index;
    }

    @Override
    public String toString() {
        return "PointIndex[" + type + ", " + index + "]";
    }
}
