// Stand-in for the maker's voxel world engine: the block cells of one leaf, written from this project's callers.
package com.simsilica.mworld;

/**
 *  The block cells of one 32 x 32 x 32 leaf: raw values holding a block
 *  type id plus flag bits (see MaskUtils); 0 is empty.
 */
public class LeafData extends LeafCells {

    LeafData( LeafId leafId ) {
        super(leafId);
    }
}
