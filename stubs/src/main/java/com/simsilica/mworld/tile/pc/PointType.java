// Stand-in for the maker's voxel world engine: a point-cloud point style, written from this project's callers.
package com.simsilica.mworld.tile.pc;

/**
 *  A style of far-view point-cloud point, identified by a byte id.
 */
public class PointType {

    private final byte id;

    public PointType( byte id ) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "PointType[" + id + "]";
    }
}
