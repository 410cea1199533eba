package zenratia.world.river;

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

/**
 *  Adds river sections from a JSON file to a tile.
 *
 *  Loads every river section from one JSON file at construction and adds the ones overlapping a
 *  tile to that tile's morphology layer.
 */
public class RiverFileTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(RiverFileTileFunction.class);

    private List<RiverSection> sections;

    public RiverFileTileFunction( File file ) {
        try {
            String s = Files.toString(file, Charsets.UTF_8);        
            GsonBuilder b = new GsonBuilder().setPrettyPrinting();
            Gson gson = b.create();
            TypeToken<List<RiverSection>> collectionType = new TypeToken<List<RiverSection>>(){};
            // The whole list is held in memory and scanned for each tile.
            this.sections = gson.fromJson(s, collectionType.getType());
        } catch( Exception e ) {
            // Any read or parse failure aborts construction, so an instance always has its
            // sections loaded.
            throw new RuntimeException( "Error reading file:" + file, e );
        }
    }

    /**
     * Tiles are treated as 1024 units wide in x and z, starting at tileOrigin; y is ignored.
     */
    protected boolean intersects( Vec3i tileOrigin, RiverSection s ) {
        Vec3i min = s.getStart().clone().minLocal(s.getEnd());
        Vec3i max = s.getStart().clone().maxLocal(s.getEnd());
                 
        // Expand the bounds by the section's influence so that tiles
        // touched only by the influence area are included too.
        min.subtractLocal(s.getInfluence(), 0, s.getInfluence()); 
        max.addLocal(s.getInfluence(), 0, s.getInfluence());

        // max is inclusive, so a section ending exactly at the tile origin still counts.
        if( max.x < tileOrigin.x || max.z < tileOrigin.z )
            return false;
        // The tile spans origin to origin + 1023, so a min of origin + 1024 lies outside.
        if( min.x >= tileOrigin.x + 1024 || min.z >= tileOrigin.z + 1024 )
            return false;        
            
        return true;            
    }   

    @Override
    public void accept( Tile tile ) {

        MorphologyLayer morph = tile.get(MorphologyLayer.class);
        if( morph == null ) {         
            // A load version of -1 marks the layer as not yet loaded, which the check below relies
            // on.
            morph = new MorphologyLayer(tile.getTileId(), new DataVersion(0, -1));
            tile.put(MorphologyLayer.class, morph);
        } else if( morph.getVersion().getLoadVersion() >= 0 ) {
            // We've already loaded this tile before.
            return;
        }

        Vec3i origin = tile.getTileId().getWorld(null);
        for( RiverSection s : sections ) {
            if( !intersects( origin, s ) )
                continue;
            morph.addMorphology(s);
        }    
    }
}
