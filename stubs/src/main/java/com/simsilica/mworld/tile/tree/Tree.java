// Stand-in for the maker's voxel world engine: one placed tree, written from this project's callers.
package com.simsilica.mworld.tile.tree;

import java.io.Serializable;

/**
 *  One tree in a tile's TreeLayer.  x and z are tile-local (0..1023), y is
 *  the absolute height of the trunk base.  radius is how far, in x and z,
 *  the tree's cells may reach from the trunk.
 */
public class Tree implements Serializable {

    static final long serialVersionUID = 42;

    public short x;
    public short y;
    public short z;
    public byte height;
    public byte radius;
    public TreeType type;

    public Tree( short x, short y, short z, byte height, byte radius, TreeType type ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.radius = radius;
        this.type = type;
    }

    @Override
    public String toString() {
        return "Tree[" + x + ", " + y + ", " + z + ", height=" + height + ", radius=" + radius
                + ", type=" + type + "]";
    }
}
