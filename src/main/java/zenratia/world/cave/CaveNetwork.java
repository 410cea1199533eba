/*
 * Collects the influencers of one cave network feature and tracks which tiles their bounds touch.
 * addInfluencer appends an influencer and widens the affected-tile set from its bounding box.
 * setInfluencers replaces the list but leaves that set as it is. The feature id and the tile set
 * are what the Feature interface exposes to callers.
 */
package zenratia.world.cave;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zenratia.world.tile.Feature;
import zenratia.world.tile.FeatureId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaveNetwork implements Feature<CaveNetwork>,Serializable {

    static Logger log = LoggerFactory.getLogger(CaveNetwork.class);

    private static final long serialVersionUID = 42;

    private FeatureId<CaveNetwork> id;
    private Set<TileId> affectedTiles = new HashSet<>();
    private List<Influencer> influencers = new ArrayList<>();

    public CaveNetwork( FeatureId<CaveNetwork> id ) {
        this.id = id;
    }

    public void setInfluencers( List<Influencer> influencers ) {
        // Returning early when handed this same list matters, because clearing it first would
        // empty the source before addAll copies from it.
        if( this.influencers == influencers ) {
            return;
        }
        this.influencers.clear();
        this.influencers.addAll(influencers);
    }

    public void addInfluencer( Influencer influencer ) {
        influencers.add(influencer);

        Vec3i min = influencer.getMin();
        Vec3i max = influencer.getMax();

        // Snap the min and max to the world origins of their tiles.
        min = TileId.fromWorld(min).getWorld(null);
        max = TileId.fromWorld(max).getWorld(null);

        // Walks x and z in 1024-unit steps from the snapped min up to and including the snapped
        // max. For example, a min x that snaps to 0 and a max x that snaps to 2048 visit 0, 1024
        // and 2048, three columns. Only min.y is used for each tile.
        for( int x = min.x; x <= max.x; x+=1024 ) {
            for( int z = min.z; z <= max.z; z+=1024 ) {
                affectedTiles.add( TileId.fromWorld(x, min.y, z));
            }
        }
    }

    /**
     * Returns the live internal list, so callers' edits change this network's influencers without
     * updating the affected tiles.
     */
    public List<Influencer> getInfluencers() {
        return influencers;
    }

    @Override
    public FeatureId<CaveNetwork> getFeatureId() {
        return id;
    }

    @Override
    public Collection<TileId> getAffectedTiles() {
        return affectedTiles;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id:" + id + ", influencers:" + influencers.size() + "]";
    }
}
