// Stand-in for the maker's voxel world engine: the morphologies of one tile, written from this project's callers.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.List;

/**
 *  The morphologies of one tile, kept on the tile as its MorphologyLayer
 *  object.  They are applied in the order they were added.
 */
public class MorphologyLayer {

    private final TileId tileId;
    private final DataVersion version;
    private final List<Morphology> morphologies = new ArrayList<>();

    public MorphologyLayer( TileId tileId, DataVersion version ) {
        this.tileId = tileId;
        this.version = version;
    }

    public DataVersion getVersion() {
        return version;
    }

    public synchronized void addMorphology( Morphology morphology ) {
        morphologies.add(morphology);
        version.markChanged();
    }

    /**
     *  Returns a new list of the morphologies, in the order they were added.
     */
    public synchronized List<Morphology> getMorphologies() {
        return new ArrayList<>(morphologies);
    }

    @Override
    public synchronized String toString() {
        return "MorphologyLayer[" + tileId + ", morphologies=" + morphologies.size() + ", " + version + "]";
    }
}
