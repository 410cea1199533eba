// Stand-in for the maker's voxel world engine: the block inserts of one tile, written from this project's callers.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.List;

/**
 *  The block inserts of one tile, kept on the tile as its InsertLayer
 *  object, in the order they were added (the order they are stamped in).
 *  The TileManager gives every new tile an empty layer with load version -1
 *  before its tile functions run.
 */
public class InsertLayer {

    private final TileId tileId;
    private final DataVersion version;
    private final List<BlockInsert> inserts = new ArrayList<>();

    public InsertLayer( TileId tileId, DataVersion version ) {
        this.tileId = tileId;
        this.version = version;
    }

    public DataVersion getVersion() {
        return version;
    }

    public synchronized void addInsert( BlockInsert insert ) {
        inserts.add(insert);
        version.markChanged();
    }

    /**
     *  True if the insert's box shares any cell with an insert already in the layer.
     */
    public synchronized boolean intersectsExisting( BlockInsert insert ) {
        for( BlockInsert existing : inserts ) {
            if( existing.intersects(insert) ) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Returns a new list of the inserts, in the order they were added.
     */
    public synchronized List<BlockInsert> getInserts() {
        return new ArrayList<>(inserts);
    }

    @Override
    public synchronized String toString() {
        return "InsertLayer[" + tileId + ", inserts=" + inserts.size() + ", " + version + "]";
    }
}
