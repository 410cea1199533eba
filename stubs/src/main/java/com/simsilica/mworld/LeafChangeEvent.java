// Stand-in for the maker's voxel world engine: notice of a changed leaf, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Tells World listeners that a leaf's data changed.
 */
public class LeafChangeEvent {

    private final LeafId leafId;

    LeafChangeEvent( LeafId leafId ) {
        this.leafId = leafId;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    @Override
    public String toString() {
        return "LeafChangeEvent[" + leafId + "]";
    }
}
