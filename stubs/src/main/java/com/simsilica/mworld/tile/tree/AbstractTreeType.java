// Stand-in for the maker's voxel world engine: base class of tree types, written from this project's callers.
package com.simsilica.mworld.tile.tree;

import java.io.Serializable;

/**
 *  Base for tree types: holds the name and the atlas cell, and marks a
 *  square footprint of the tree's radius by default.
 */
public abstract class AbstractTreeType implements TreeType, Serializable {

    static final long serialVersionUID = 42;

    /**
     *  Flag bit ORed into the raw value of every cell a tree writes, above the
     *  block type id (bit 18; see MaskUtils).
     */
    public static final int TREE_BITS = 1 << 18;

    private final String name;
    private final AtlasCell atlasCell;

    protected AbstractTreeType( String name, AtlasCell atlasCell ) {
        this.name = name;
        this.atlasCell = atlasCell;
    }

    @Override
    public AtlasCell getAtlasCell( Tree tree ) {
        return atlasCell;
    }

    /**
     *  Marks the square of the tree's radius around its trunk, or returns
     *  false and marks nothing if any of it is already used.
     */
    @Override
    public boolean markTree( Tree tree, boolean[][] used ) {
        int r = tree.radius;
        for( int x = tree.x - r; x <= tree.x + r; x++ ) {
            for( int z = tree.z - r; z <= tree.z + r; z++ ) {
                if( used[x][z] ) {
                    return false;
                }
            }
        }
        for( int x = tree.x - r; x <= tree.x + r; x++ ) {
            for( int z = tree.z - r; z <= tree.z + r; z++ ) {
                used[x][z] = true;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
