package zenratia.world.cave;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zenratia.world.tile.FeatureId;
import zenratia.world.tile.Sedectile;
import zenratia.world.tile.SedectileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tile function that gathers the cave influencers touching a tile and adds them to its morphology
 * layer in a fixed order, so overlapping caves always resolve the same way.
 */
public class CaveTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(CaveTileFunction.class);

    private SedectileManager sedectileManager;

    public CaveTileFunction( SedectileManager sedectileManager ) {
        this.sedectileManager = sedectileManager;
    }

    @Override
    public void accept( Tile tile ) {

        if( log.isTraceEnabled() ) {
            log.trace( "accept(" + tile + ")" );
        }

        TileId tileId = tile.getTileId();

        // See if there is already a morphology layer, otherwise
        // create one.
        MorphologyLayer morph = tile.get(MorphologyLayer.class);
        // A new layer gets load version -1, which is what marks it as still needing influencers
        // added below.
        if( morph == null ) {
            morph = new MorphologyLayer(tileId, new DataVersion(0, -1));
            tile.put(MorphologyLayer.class, morph);
        } else if( morph.getVersion().getLoadVersion() >= 0 ) {
            // Then the version meta-data is set properly
            // and we don't need to do anything.
            return;
        }

        // Find all of the influencer features that affect this tile
        Sedectile sedectile = sedectileManager.getSedectile(tileId.getSedectileId());
        List<Influencer> list = new ArrayList<>();
        for( FeatureId<CaveNetwork> id : sedectile.getFeatureIds(tileId, CaveNetwork.class) ) {

            CaveNetwork caves = sedectileManager.getFeatures().getFeature(id, CaveNetwork.class);
            for( Influencer influencer : caves.getInfluencers() ) {
                if( influencer.intersects(tileId) ) {
                    // Keeps the list sorted on insert; for a negative result the insertion point
                    // is -(index + 1), so -3 means index 2.
                    int index = Collections.binarySearch(list, influencer, COMPARATOR);
                    if( index < 0 ) {
                        index = -(index + 1);
                    }

                    // Insert into the list so that it maintains
                    // our sort order
                    list.add(index, influencer);
                }
            }
        }

        // Apply them in sorted order
        for( Influencer influencer : list ) {
            // Order matters: influencers with higher minimum y are applied before lower ones.
            morph.addMorphology(influencer);
        }
    }

    private static InfluencerComparator COMPARATOR = new InfluencerComparator();

    /**
     * Sorts by descending minimum y only; influencers with equal min y compare as equal, and their
     * relative order follows binarySearch's insertion point.
     */
    private static class InfluencerComparator implements Comparator<Influencer> {
 
        @Override
        public int compare( Influencer i1, Influencer i2 ) {
 
            // Compare them by their minimums and
            // put the highest mins below the lowest
            // mins
            Vec3i min1 = i1.getMin();
            Vec3i min2 = i2.getMin();
 
            // Negated so that higher mins come first in the list.
            return -Integer.compare(min1.y, min2.y);
        }
    }
}
