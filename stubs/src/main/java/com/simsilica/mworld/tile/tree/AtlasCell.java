// Stand-in for the maker's voxel world engine: a cell of a billboard texture atlas, written from this project's callers.
package com.simsilica.mworld.tile.tree;

import java.io.Serializable;

/**
 *  Names one cell of a texture atlas, used to draw far trees as billboards.
 */
public class AtlasCell implements Serializable {

    static final long serialVersionUID = 42;

    private final String atlasName;
    private final int index;

    public AtlasCell( String atlasName, int index ) {
        this.atlasName = atlasName;
        this.index = index;
    }

    public String getAtlasName() {
        return atlasName;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "AtlasCell[" + atlasName + ", " + index + "]";
    }
}
