/*
 * Loads a list of road sections from a JSON file once, at construction. For each tile passed to
 * accept, it attaches every section whose width-widened XZ bounds overlap that tile to the tile's
 * morphology layer. A tile whose layer already has a non-negative load version is left alone, so
 * sections go only into a layer that is new or not yet loaded.
 */
package zenratia.world.path;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoadFileTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(RoadFileTileFunction.class);

    private List<RoadSection> sections;

    public RoadFileTileFunction( File file ) {
        // Any read or parse failure is rethrown unchecked along with the file, so construction
        // fails instead of continuing without sections.
        try {
            String json = Files.toString(file, Charsets.UTF_8);
            GsonBuilder gsonBuilder = new GsonBuilder()
                    .setPrettyPrinting();
            Gson gson = gsonBuilder.create();

            TypeToken<List<RoadSection>> collectionType = new TypeToken<List<RoadSection>>() {};
            sections = gson.fromJson(json, collectionType.getType());

        } catch( Exception e ) {
            throw new RuntimeException( "Error reading file:" + file, e );
        }
    }

    /**
     * The bounds are widened by half the width, rounded up. For example, width 5 gives an extend
     * of 3, so a section from x=10 to x=20 covers x 7 to 23.
     */
    protected boolean intersects( Vec3i tileOrigin, RoadSection section ) {
        Vec3i min = section.getStart().clone().minLocal(section.getEnd());
        Vec3i max = section.getStart().clone().maxLocal(section.getEnd());

        // Make them account for width
        int extend = (int)Math.ceil(section.getWidth() * 0.5);
        min.subtractLocal(extend, 0, extend);
        max.addLocal(extend, 0, extend);

        // The tile spans 1024 units on X and Z from its origin. The section's max is inclusive,
        // while origin + 1024 is exclusive; Y is not tested.
        if( max.x < tileOrigin.x || max.z < tileOrigin.z )
            return false;
        if( min.x >= tileOrigin.x + 1024 || min.z >= tileOrigin.z + 1024 )
            return false;

        // We at least intersect on XZ and that's all we have
        // so far
        return true;
    }

    @Override
    public void accept( Tile tile ) {
        MorphologyLayer morph = tile.get(MorphologyLayer.class);
        if( morph == null ) {
            // A load version of -1 keeps this new layer below the "already loaded" threshold
            // tested just below.
            morph = new MorphologyLayer(tile.getTileId(), new DataVersion(0, -1));
            tile.put(MorphologyLayer.class, morph);
        } else if( morph.getVersion().getLoadVersion() >= 0 ) {
            // It's already loaded
            return;
        }

        Vec3i origin = tile.getTileId().getWorld(null);
        for( RoadSection section : sections ) {
            if( intersects(origin, section) )
                morph.addMorphology(section);
        }
    }
}
