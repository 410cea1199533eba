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
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A TileFunction that takes a list of WaterBody morphologies and adds them to tiles
 *  as needed.
 */
public class WaterBodyFileTileFunction implements TileFunction {
	static Logger log = LoggerFactory.getLogger( WaterBodyFileTileFunction.class );

	private List<WaterBody> waterBodies;

	public WaterBodyFileTileFunction( File file )	{
		try {
			String json = Files.toString( file, Charsets.UTF_8 );
	
			GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
			Gson gson = gsonBuilder.create();
			TypeToken<List<WaterBody>> collectionType = new TypeToken<List<WaterBody>>() {};
			// Gson fills fields reflectively, so JSON keys must match WaterBody field names. Any
			// field left missing stays 0.
			waterBodies = gson.fromJson( json, collectionType.getType() );
			
			// Give the morphologies a layered effect by sorting them.
			Collections.sort( waterBodies, (b1, b2) -> {
				// We want the biggest radius morphologies to apply first
				int result = Integer.compare( b2.getRadius(), b1.getRadius() );
				if( result == 0 ) {				
					// And with equal radius, the lowest goes first
					result = Integer.compare( b1.getCenter().y, b2.getCenter().y );
				}
				return result;
			});
		} catch( Exception e ) {
			// Any read or parse failure makes construction fail. A function without data is never
			// created.
			throw new RuntimeException( "Error reading file:" + file, e );
		}
	}

	protected boolean intersects( Vec3i tileOrigin, WaterBody water ) {
		Vec3i min = water.getMin();
		Vec3i max = water.getMax();
		
		// Test min vs max and max vs min so that we can
		// catch the "pass through" case where an arbitrarily
		// large trigger area would cover but min/max (0,0,0,)
		// and (4, 4, 4) would not occupy the same space.
		if( max.x < tileOrigin.x || max.z < tileOrigin.z
			|| min.x >= tileOrigin.x + 1024
			|| min.z >= tileOrigin.z + 1024 ) {
			return false;
		}
		return true;
	}

	@Override
	public void accept( Tile tile ) {
		MorphologyLayer morph = tile.get( MorphologyLayer.class );
		if( morph == null ) {
			// A load version of -1 marks the layer as generated. The check below uses it to tell
			// generated layers from saved ones.
			morph = new MorphologyLayer( tile.getTileId(), new DataVersion(0, -1) );
			tile.put(MorphologyLayer.class, morph );
		} else if( morph.getVersion().getLoadVersion() >= 0 ) {
			// Then it was loaded from disk and we don't want to overwrite 
			// any changes the user may have made to a saved tile
			return;
		}
		
		Vec3i tileOrigin = tile.getTileId().getWorld(null);
				
		// Just perform a brute force search across the list
		// of morphologies
		for( WaterBody water : waterBodies ) {
			if( intersects(tileOrigin, water) ) {
				morph.addMorphology(water);
			}
		}
	}
}
