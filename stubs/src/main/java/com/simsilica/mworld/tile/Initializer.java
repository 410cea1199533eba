// Stand-in for the maker's voxel world engine: something set up before first use, written from this project's callers.
package com.simsilica.mworld.tile;

/**
 *  Implemented by generation steps that need setting up before their
 *  first use; their owner calls initialize() once.
 */
public interface Initializer {

    public void initialize();
}
