// Stand-in for the maker's voxel world engine: a cell-level view of the world, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

/**
 *  Reads single cells of a World by world position.
 */
public class WorldView {

    private final World world;

    public WorldView( World world ) {
        this.world = world;
    }

    /**
     *  Returns the fluid value of the cell that holds the given position.
     */
    public int getFluid( Vec3d pos ) {
        int x = (int)Math.floor(pos.x);
        int y = (int)Math.floor(pos.y);
        int z = (int)Math.floor(pos.z);
        FluidData fluid = world.getFluid(LeafId.fromWorld(x, y, z));
        return fluid.getCell(Math.floorMod(x, LeafId.SIZE), Math.floorMod(y, LeafId.SIZE), Math.floorMod(z, LeafId.SIZE));
    }
}
