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
 *  Generates terrain for a fractal through a limited
 *  fractal interface.
 *
 */
public class FractalTerrainImageGenerator implements TileFunction {

    static Logger log = LoggerFactory.getLogger( FractalTerrainImageGenerator.class );
 
    private int seaLevel = 128;
    /**
     * This differs from the 490 tree line in DefaultWorldFractal, so the temperature falloff here
     * does not match getAdjustedTemperature.
     */
    private int treeLine = 500;
    private WorldFractal fractal;
 
    /**
     * Running extremes across all tiles. They start at the opposite infinities so the first update
     * replaces them, and they change only inside the synchronized updateRanges.
     */
    double overallMinTemperature = Double.POSITIVE_INFINITY;
    double overallMinWeather = Double.POSITIVE_INFINITY;
    double overallMinEcology = Double.POSITIVE_INFINITY;
    double overallMaxTemperature = Double.NEGATIVE_INFINITY;
    double overallMaxWeather = Double.NEGATIVE_INFINITY;
    double overallMaxEcology = Double.NEGATIVE_INFINITY;
    
    public FractalTerrainImageGenerator( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    /**
     * A load version below zero means the image was never loaded or generated. Terrain must be
     * generated first because the fluid pass reads its elevations and clears foliage from its
     * types.
     */
    public void accept( Tile tile ) {
        TerrainImage terrain = tile.get( TerrainImageType.Terrain, TerrainImage.class );
        TerrainImage fluid = tile.get( TerrainImageType.Fluid, TerrainImage.class );
        
        if( terrain.getVersion().getLoadVersion() < 0 ) {
            // compute the terrain
            // The terrain generator will 'markChanged()' when it finishes modifing 
            // the terrain. 
            generateTerrain(terrain);
        }
        
        if( fluid.getVersion().getLoadVersion() < 0 ) {
        
            // Fill everything below sea level with fluid.
            // If it's underwater then make the terrain foliage-less
            // so that the fluid block can 'merge' properly.            
            int size = fluid.getSize();
            for( int x = 0; x < size; x++ ) {
                for( int z = 0; z < size; z++ ) {            
                    int elev = terrain.getElevation(x, z);
                    if( elev < seaLevel ) {
                        // It's underwater and needs to be filled with
                        // water.
                        fluid.setElevation(x, z, (short)seaLevel);
                        // Fluid type 1 marks water. The fluid elevation is written as sea level in
                        // both branches; only the type tells whether water is present.
                        fluid.setType(x, z, (byte)1);
                        
                        // Also remove all of the foliage from the under-
                        // water terrain.
                        byte type = terrain.getType(x,z);
                        terrain.setType(x, z, TerrainTypes.setFoliageLevel(type, 0));
                    } else {
                        // Clear any fluid that is above the surface
                        fluid.setElevation(x, z, (short)seaLevel);
                        // Type -1 means no fluid in this column.
                        fluid.setType(x, z, (byte)-1);
                    } 
                }
            }
            
            fluid.getVersion().markChanged();
        }       
    }
    
    /**
     * Synchronized because tiles may be generated on several threads and all of them share these
     * fields.
     */
    protected synchronized void updateRanges( double temperature, double weather, double ecology ) {
        overallMinTemperature = Math.min(overallMinTemperature, temperature);
        overallMaxTemperature = Math.max(overallMaxTemperature, temperature);
        
        overallMinWeather = Math.min(overallMinWeather, weather);
        overallMaxWeather = Math.max(overallMaxWeather, weather);
        
        overallMinEcology = Math.min(overallMinEcology, ecology);
        overallMaxEcology = Math.max(overallMaxEcology, ecology);    
    }
    
    private double clamp( double val, double min, double max ) {
        if( val <= min ) {
            return min;
        }
        if( val >= max ) {
            return max;
        }
        return val;
    }
    
    /**
     * Maps 0 to 0.5 onto 0 to 1 and caps anything above at 1.
     */
    protected double remapEcology( double ecology ) {
        if( ecology > 0.5 ) {
            return 1.0;
        }
        return ecology * 2.0;
    }
    
    protected double remapTemperature( double value ) {
        if( value < 0.3 ) {
            return 0.0;
        }
        if( value > 0.7 ) {
            return 1.0;
        }
        return (value - 0.3) / 0.4;
    }
    
    protected double remapWeather( double value ) {
        if( value < 0.25 ) {
            return 0.0;
        }
        if( value > 0.7 ) {
            return 1.0;
        }
        // The divisor is 0.7 - 0.25, so the range 0.25 to 0.7 maps onto 0 to 1.
        return (value - 0.25) / (0.7 - 0.25);
    }
    
    protected void generateTerrain( TerrainImage target ) {
    
        // Note: this will 'mark changed' on the target when it is done
    
        TerrainImageId id = target.getId();
        // The tile's world corner anchors the samples. Each pixel covers 1024/samples world units,
        // for example 16 units when the resolution has 64 samples.
        Vec3i world = id.getTileId().getWorld(null);
        
        double xCorner = world.x;
        double zCorner = world.z;
        
        int scale = 1024 / id.getResolution().getSamples();
        
        // Access the elevations and types arrays of the target        
        target.getElevations();
        // Called only to make sure the backing arrays exist before the set calls below.
        target.getTypes();
        
        int size = target.getSize();
        
        int pos = 0;
 
        double minTemperature = Double.POSITIVE_INFINITY;
        double minWeather = Double.POSITIVE_INFINITY;
        double minEcology = Double.POSITIVE_INFINITY;
        double maxTemperature = Double.NEGATIVE_INFINITY;
        double maxWeather = Double.NEGATIVE_INFINITY;
        double maxEcology = Double.NEGATIVE_INFINITY;
        
        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) { 
                
                double xp = xCorner + x * scale;
                double zp = zCorner + z * scale;
                // Elevation is sampled once per pixel and yp reuses it as y for the other samples.
                double yp = fractal.getElevation(xp, zp);
                int elevation = (int)yp;  
                          
                // Always store the raw elevation 
                target.setElevation( x, z, (short)elevation );
                
                int baseType = 0; 

                int foliage = 0; 
                int wetness = 0;
                int frozen = 0;
                
                // Compute the temperature for this located based on the
                // elevation.  Do not recompute elevation.                
                double temperature = fractal.getTemperature(xp, yp, zp);
                
                double rescale = DefaultWorldFractal.rescale;
                // Applies the shared rescale about sea level after the raw elevation is stored, so
                // it affects only the temperature estimate.
                elevation = (int)(seaLevel + (elevation - seaLevel) * rescale);
                
                // Decrease the temperature based on elevation 
                double height = (double)Math.abs(elevation - seaLevel) / treeLine;                 
                double baselineHeight = 0.2;  // temperature falls off after this point 
                // There is no threshold check here, unlike getAdjustedTemperature. Below 0.2 the
                // effect turns negative and warms the pixel; at sea level the temperature rises by
                // 0.1.
                double heightEffect = (height - baselineHeight) / (1.0 - baselineHeight);            
                double temperatureAdjust = heightEffect * 0.4;
                    
                temperature -= temperatureAdjust;
               
                double weather = fractal.getWeather(xp, yp, zp);         
                                
                // If temperature is very high the water will evaporate even at
                // lower elevations.
                
                double effectiveWeather = weather;
                if( temperature > 0.857 ) {
                    double weatherAdjust = (temperature - 0.857) / (1.0 - 0.857); // 80-100 
                    weatherAdjust = 1.0 - weatherAdjust;
                    effectiveWeather = effectiveWeather * weatherAdjust;
                }
                
                // Compute the raw ecology for this location
                double ecology = fractal.getSoilQuality(xp, yp, zp);
                                
                // Scale the ecology by the effective weather
                ecology *= effectiveWeather;

                minTemperature = Math.min(minTemperature, temperature);
                maxTemperature = Math.max(maxTemperature, temperature);
                
                minWeather = Math.min(minWeather, weather);
                maxWeather = Math.max(maxWeather, weather);
                
                minEcology = Math.min(minEcology, ecology);
                maxEcology = Math.max(maxEcology, ecology);

                // Turn the climate into the packed type: frozen where cold, stone above the tree
                // line, sand where dry and dirt elsewhere; foliage follows the ecology and wetness
                // the effective weather.
                if( remapTemperature(temperature) <= 0 ) {
                    frozen = 1;
                }
                if( elevation > treeLine ) {
                    baseType = TerrainTypes.TYPE_STONE4;
                } else if( remapWeather(effectiveWeather) <= 0 ) {
                    baseType = TerrainTypes.TYPE_SAND;
                } else {
                    baseType = TerrainTypes.TYPE_DIRT;
                }
                foliage = (int)Math.round(clamp(remapEcology(ecology), 0, 1) * 3);
                wetness = (int)Math.round(remapWeather(effectiveWeather) * 3);
                target.setType(x, z, (byte)(baseType | (foliage << 3) | (wetness << 5) | (frozen << 7)));
           }
        }
        
        // Called twice, once with the tile minimums and once with the maximums; each call moves
        // both the overall min and max fields.
        updateRanges(minTemperature, minWeather, minEcology);
        updateRanges(maxTemperature, maxWeather, maxEcology);
        
        if( log.isTraceEnabled() ) {
            log.trace("Temperature range:" + minTemperature + " -> " + maxTemperature);
            log.trace("Weather range:" + minWeather + " -> " + maxWeather);
            log.trace("Ecolohy range:" + minEcology + " -> " + maxEcology);
            
            log.trace("Overall Temperature range:" + overallMinTemperature + " -> " + overallMaxTemperature);
            log.trace("Overall Weather range:" + overallMinWeather + " -> " + overallMaxWeather);
            log.trace("Overall Ecolohy range:" + overallMinEcology + " -> " + overallMaxEcology);
        }
        
        // Mark the terrain as having changed.
        target.getVersion().markChanged();
    }
}
