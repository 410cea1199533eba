package zenratia.world.tile;

import com.simsilica.mworld.TileId;

import java.util.Collection;

/**
 *  Base interface for any type of Feature that will
 *  reside in the LIVE (not gen state) area of a map.
 */
public interface Feature<T> {

    /**
     * The ID carries the concrete Feature type, which FeatureRegistry uses for the file extension
     * and Sedectile uses for type filtering.
     */
    public FeatureId<T> getFeatureId();
    
    /**
     *  Returns a collection of all TileIds that
     *  this Feature affects.  May span multiple
     *  Sedectiles.
     */
    public Collection<TileId> getAffectedTiles();
}
