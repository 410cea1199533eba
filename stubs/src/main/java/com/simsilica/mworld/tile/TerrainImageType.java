// Stand-in for the maker's voxel world engine: the kinds of tile terrain images, written from this project's callers.
package com.simsilica.mworld.tile;

/**
 *  The kinds of terrain image a tile holds: ground (Terrain) and water
 *  surface (Fluid).
 */
public enum TerrainImageType {
    Terrain,
    Fluid
}
