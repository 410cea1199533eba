// Stand-in for the maker's voxel world engine: the fluid cells of one leaf, written from this project's callers.
package com.simsilica.mworld;

/**
 *  The fluid cells of one 32 x 32 x 32 leaf: values packed by FluidUtils;
 *  0 is no fluid.
 */
public class FluidData extends LeafCells {

    FluidData( LeafId leafId ) {
        super(leafId);
    }
}
