// Stand-in for the maker's voxel world engine: the behaviour of one kind of tree, written from this project's callers.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mworld.tile.TerrainImage;

import java.util.Random;

/**
 *  A kind of tree: creates trees, marks their footprint, and writes their
 *  cells.  Tree x/z are tile-local, y is absolute.
 */
public interface TreeType {

    /**
     *  Called by TreeTypeIndex.initialize() so the type can look up its block ids.
     */
    public void initialize( TreeTypeIndex treeTypes );

    /**
     *  Returns a new tree at the location, or null if none fits there.
     */
    public Tree createTree( short x, short y, short z, TerrainImage terrain, Random rand );

    /**
     *  Marks the tree's footprint in used[x][z] (tile-local, 1024 x 1024).
     *  Returns false if it could not.
     */
    public boolean markTree( Tree tree, boolean[][] used );

    /**
     *  Writes the tree's cells.  The same tree with an equally seeded Random
     *  must give the same cells each time, as the world calls this once per
     *  column the tree overlaps, with the cells clipped to that column.
     */
    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand );

    /**
     *  Darkens the light of the terrain image under the tree.
     */
    public boolean insertTree( Tree tree, TerrainImage terrain );

    /**
     *  True if the block type (without flag bits) at offset dx, dy, dz from
     *  the tree's base belongs to this tree.
     */
    public boolean isBlock( Tree tree, int dx, int dy, int dz, int type );

    /**
     *  The billboard atlas cell for drawing the tree from far away.
     */
    public AtlasCell getAtlasCell( Tree tree );
}
