// Stand-in for the maker's voxel world engine: the id of one tile terrain image, written from this project's callers.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.TileId;

/**
 *  Identifies a terrain image by tile, image type and resolution.
 */
public final class TerrainImageId {

    private final TileId tileId;
    private final TerrainImageType type;
    private final Resolution resolution;

    TerrainImageId( TileId tileId, TerrainImageType type, Resolution resolution ) {
        this.tileId = tileId;
        this.type = type;
        this.resolution = resolution;
    }

    public TileId getTileId() {
        return tileId;
    }

    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public String toString() {
        return "TerrainImageId[" + tileId + ", " + type + ", " + resolution + "]";
    }
}
