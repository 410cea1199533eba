// Stand-in for the maker's voxel world engine: one tile and its per-tile data, written from this project's callers.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  A 1024 x 1024 area of the world with its Terrain and Fluid images and
 *  any other per-tile objects (tree layer, ...), stored by class.  A new
 *  tile's images have load version -1, so the tile functions generate them.
 */
public class Tile {

    private final TileId tileId;
    private final Resolution resolution;
    private final Map<TerrainImageType, TerrainImage> images = new EnumMap<>(TerrainImageType.class);
    private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

    Tile( TileId tileId, Resolution resolution ) {
        this.tileId = tileId;
        this.resolution = resolution;
        for( TerrainImageType type : TerrainImageType.values() ) {
            TerrainImageId id = new TerrainImageId(tileId, type, resolution);
            images.put(type, new TerrainImage(id, new DataVersion(0, -1)));
        }
    }

    public TileId getTileId() {
        return tileId;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public <T> T get( TerrainImageType type, Class<T> imageClass ) {
        return imageClass.cast(images.get(type));
    }

    /**
     *  Returns the per-tile object stored for the class, or null.
     */
    public <T> T get( Class<T> type ) {
        return type.cast(objects.get(type));
    }

    public <T> void put( Class<T> type, T value ) {
        objects.put(type, value);
    }

    @Override
    public String toString() {
        return "Tile[" + tileId + ", " + resolution + "]";
    }
}
