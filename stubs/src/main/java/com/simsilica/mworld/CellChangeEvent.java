// Stand-in for the maker's voxel world engine: notice of a changed cell, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Tells World listeners that a cell in a leaf changed.
 */
public class CellChangeEvent {

    private final LeafId leafId;

    CellChangeEvent( LeafId leafId ) {
        this.leafId = leafId;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    @Override
    public String toString() {
        return "CellChangeEvent[" + leafId + "]";
    }
}
