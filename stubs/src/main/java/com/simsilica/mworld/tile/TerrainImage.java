// Stand-in for the maker's voxel world engine: a per-tile elevation/type/light image, written from this project's callers.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.DataVersion;

/**
 *  A square image over one tile with, per sample, a short elevation, a
 *  type byte and a light byte (0 = unshaded, negative = darkened).  For
 *  the Terrain image the type is the packed terrain type; for the Fluid
 *  image it is the fluid type or -1 for none.  Samples are indexed x, z
 *  from 0 to getSize() - 1.
 */
public class TerrainImage {

    private final TerrainImageId id;
    private final DataVersion version;
    private final int size;
    private final short[] elevations;
    private final byte[] types;
    private final byte[] light;

    TerrainImage( TerrainImageId id, DataVersion version ) {
        this.id = id;
        this.version = version;
        this.size = id.getResolution().getSamples();
        this.elevations = new short[size * size];
        this.types = new byte[size * size];
        this.light = new byte[size * size];
    }

    public TerrainImageId getId() {
        return id;
    }

    public DataVersion getVersion() {
        return version;
    }

    public int getSize() {
        return size;
    }

    public int getElevation( int x, int z ) {
        return elevations[z * size + x];
    }

    public void setElevation( int x, int z, short elevation ) {
        elevations[z * size + x] = elevation;
    }

    public byte getType( int x, int z ) {
        return types[z * size + x];
    }

    public void setType( int x, int z, byte type ) {
        types[z * size + x] = type;
    }

    public byte getLight( int x, int z ) {
        return light[z * size + x];
    }

    public void setLight( int x, int z, byte value ) {
        light[z * size + x] = value;
    }

    /**
     *  The backing elevations, row by row in z.
     */
    public short[] getElevations() {
        return elevations;
    }

    /**
     *  The backing types, row by row in z.
     */
    public byte[] getTypes() {
        return types;
    }

    @Override
    public String toString() {
        return "TerrainImage[" + id + ", " + version + "]";
    }
}
