// Stand-in for the maker's voxel world engine: the sample resolution of tile images, written from this project's callers.
package com.simsilica.mworld.tile;

/**
 *  How many samples per side a tile's terrain images have.  High is one
 *  sample per cell (1024).
 */
public enum Resolution {
    High(1024);

    private final int samples;

    private Resolution( int samples ) {
        this.samples = samples;
    }

    public int getSamples() {
        return samples;
    }
}
