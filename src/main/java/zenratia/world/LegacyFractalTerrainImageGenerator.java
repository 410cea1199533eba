package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageId;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills a tile's terrain and fluid images from a WorldFractal when they have never been loaded.
 * The sea level is 128 and the tree line is 500, both in elevation units.
 */
public class LegacyFractalTerrainImageGenerator implements TileFunction {

    static Logger log = LoggerFactory.getLogger(LegacyFractalTerrainImageGenerator.class);

    private int seaLevel = 128;
    private int treeLine = 500;

    private WorldFractal fractal;

    public LegacyFractalTerrainImageGenerator( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    @Override
    public void accept( Tile tile ) {

        // Check to see if any of the images are lacking the original
        // generated image and if they are then generate them.
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        // A negative load version means the image was never generated or loaded, so only fresh
        // images are overwritten.
        if( terrain.getVersion().getLoadVersion() < 0 ) {
            generateTerrain(terrain);
        }

        // For now we'll just set up the fluids on tile load so that we
        // can more easily turn on and off generation as needed.
        if( fluid.getVersion().getLoadVersion() < 0 ) {
            // The fluid pass reads terrain elevations, so it must run after terrain generation.
            // Every cell gets a fluid surface at sea level. Type 1 marks water and -1 marks no
            // fluid.
            int size = fluid.getSize();
            for( int x = 0; x < size; x++ ) {
                for( int z = 0; z < size; z++ ) {
                    int elev = terrain.getElevation(x, z); 
                    // This test is strictly below sea level, while the terrain pass treats
                    // elevation <= seaLevel as beach. A cell at exactly 128 is therefore beach
                    // with no water.
                    if( elev < seaLevel ) {
                        fluid.setElevation(x, z, (short)seaLevel);
                        fluid.setType(x, z, (byte)1);
                    } else {
                        fluid.setElevation(x, z, (short)seaLevel);
                        fluid.setType(x, z, (byte)-1);
                    }
                }
            }
            fluid.getVersion().markChanged();
        }
    }

    /**
     * Samples the fractal once per image cell. The cells are spaced so that the tile covers 1024
     * world units whatever the resolution.
     */
    protected void generateTerrain( TerrainImage target ) {

        TerrainImageId id = target.getId();

        // Determine the x,z world coordinates of the tile.
        // We can safely ignore y here.
        Vec3i world = id.getTileId().getWorld(null);
        double xCorner = world.x;
        double zCorner = world.z;
 
        // For example, 64 samples gives a scale of 16 world units per cell. A sample count above
        // 1024 gives a scale of 0, so every cell would sample the corner.
        int scale = 1024 / id.getResolution().getSamples();

        // For terrain
        target.getElevations();
        target.getTypes();

        int size = target.getSize();
        int pos = 0;
        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) {

                double xp = xCorner + x * scale;
                double zp = zCorner + z * scale; 

                // Update the screen size terrain
                double yp = fractal.getElevation(xp, zp);
                // The elevation is truncated toward zero and then narrowed to short. Values
                // outside the short range would wrap.
                int elevation = (int)yp; 
                target.setElevation(x, z, (short)elevation);

                byte type = 0;
                byte foliage = 0;
                byte wetness = 0;
                byte frozen = 0;

	            if( elevation <= seaLevel ) {
	                // Always just a beach below sea level
	                target.setType( x, z, (byte)0 );
	            } else if( elevation >= treeLine ) {
	            
	                // Everything above is either gravel or snow
	                
	                // And this fall into the frozen category
	                frozen = (byte)0x80;
	                // Type bits are OR-ed together. 0x80 sets the sign bit of the byte, so frozen
	                // types are negative as bytes.
	                foliage = 6; // boulders
	                target.setType( x, z, (byte)(type | foliage | frozen) );
	            } else {
	            	// Starting guesses for what the environmental 
	            	// factors are
	                double temperature = fractal.getTemperature(xp, yp, zp);
	                // The frozen flag uses the temperature before the height adjustment below.
	                if( temperature < 0.2 )
	                    frozen = (byte)0x80;
                    // Wetness moves from a depression curve to a rain
                    // fall curve
                    double weather = fractal.getWeather(xp, yp, zp);
                    
                    // Soil quality has nothing to do with weather and is
                    // much more about elevation and soil map in the middle.
                    double ecology = fractal.getSoilQuality(xp, yp, zp);
                    
                    // Elevation is going to be in this range
                    double height = (elevation - seaLevel) / (double)treeLine;
                    
                    // And we'll modify elevation by this much
                    double baselineHeight = 0.2; // 20% of world is as hot as sea level
                    // This is 0 at 20% of the tree line above sea and 1 at the tree line. For
                    // example, elevation 328 gives a height of 0.4, a heightEffect of 0.25 and a
                    // cooling of 0.1.
                    double heightEffect = (height - baselineHeight) / (1 - baselineHeight);
                    double temperatureAdjust = heightEffect * 0.4; // 40% max reduction in temp
                    temperature = temperature - temperatureAdjust;

                    // Wetness can be higher or lower depending on what the temperature is 
                    
                    // Handle completely dry deserts before worrying
                    // about other things.  Although even desert
                    // dwellers will get permanent ice if you go high enough.                
                    double moist = weather - (temperature - 0.5);
                    // Warmer ground lowers the moisture. For example, weather 0.5 and temperature
                    // 0.8 give a moist value of 0.2, which falls into type 1.
                    if( moist < 0.2 ) {
                        type = 0;
                    } else if( moist < 0.4 ) {
                        type = 1;
                    } else {
                        type = 1;
                        foliage = 8; // Forest foliage;
                    }
                    
                    // Plant formation is going to be governed by both
                    // temperature and moisture.
                    
                    target.setType( x, z, (byte)(type | foliage | wetness | frozen) );
                }                                
            }
        }                 

        target.getVersion().markChanged();
    }
}
