// Stand-in for the maker's voxel world engine: the trees of one tile, written from this project's callers.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  The trees of one tile, kept on the tile as its TreeLayer object.  Tree
 *  x/z are tile-local.
 */
public class TreeLayer {

    private final TileId tileId;
    private final DataVersion version;
    private final List<Tree> trees = new ArrayList<>();

    public TreeLayer( TileId tileId, DataVersion version ) {
        this.tileId = tileId;
        this.version = version;
    }

    public DataVersion getVersion() {
        return version;
    }

    public synchronized void addTree( Tree tree ) {
        trees.add(tree);
        version.markChanged();
    }

    public synchronized boolean removeTree( Tree tree ) {
        if( !trees.remove(tree) ) {
            return false;
        }
        version.markChanged();
        return true;
    }

    /**
     *  A read-only live view of all trees.
     */
    public List<Tree> getTrees() {
        return Collections.unmodifiableList(trees);
    }

    /**
     *  Returns a new list of the trees whose trunk stands in the column.
     */
    public synchronized List<Tree> getTrees( ColumnId columnId ) {
        Vec3i local = columnId.getTileLocal(null);
        List<Tree> result = new ArrayList<>();
        for( Tree tree : trees ) {
            if( tree.x >= local.x && tree.x < local.x + ColumnId.SIZE
                && tree.z >= local.z && tree.z < local.z + ColumnId.SIZE ) {
                result.add(tree);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "TreeLayer[" + tileId + ", trees=" + trees.size() + ", " + version + "]";
    }
}
