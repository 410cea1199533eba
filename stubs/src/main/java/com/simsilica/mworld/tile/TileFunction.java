// Stand-in for the maker's voxel world engine: a generation step run on each new tile, written from this project's callers.
package com.simsilica.mworld.tile;

/**
 *  Run once on each newly built tile, in registration order (see
 *  TileManager).  Functions that are also AutoCloseable are closed when the
 *  world closes.
 */
public interface TileFunction {

    public void accept( Tile tile );
}
