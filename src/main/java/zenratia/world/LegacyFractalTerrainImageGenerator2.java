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
 * Second fractal terrain generator. It rescales elevation before deriving climate, packs base,
 * foliage, wetness and frozen into bit fields, and records the observed climate ranges.
 */
public class LegacyFractalTerrainImageGenerator2 implements TileFunction {

    static Logger log = LoggerFactory.getLogger(LegacyFractalTerrainImageGenerator2.class);

    private int seaLevel = 128;
    private int treeLine = 500;

    private WorldFractal fractal;

    public LegacyFractalTerrainImageGenerator2( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    @Override
    public void accept( Tile tile ) {

        // Check to see if any of the images are lacking the original
        // generated image and if they are then generate them.
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        if( terrain.getVersion().getLoadVersion() < 0 ) {
            generateTerrain(terrain);
        }

        // For now we'll just set up the fluids on tile load so that we
        // can more easily turn on and off generation as needed.
        if( fluid.getVersion().getLoadVersion() < 0 ) {
            int size = fluid.getSize();
            for( int x = 0; x < size; x++ ) {
                for( int z = 0; z < size; z++ ) {
                    int elev = terrain.getElevation(x, z); 
                    if( elev < seaLevel ) {
                        fluid.setElevation(x, z, (short)seaLevel);
                        fluid.setType(x, z, (byte)1);
                        
                        // Clear the foliage on any underwater cells.
                        byte type = terrain.getType(x, z);
                        // Underwater cells keep their base type but lose their foliage. This
                        // changes the terrain image, but only the fluid version is marked changed
                        // here.
                        terrain.setType(x, z, TerrainTypes.setFoliageLevel(type, 0));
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
     * These are running extremes across all tiles this instance has generated. They are only read
     * by the trace logging.
     */
    double overallMinTemperature = Double.POSITIVE_INFINITY;
    double overallMinWeather = Double.POSITIVE_INFINITY;
    double overallMinEcology = Double.POSITIVE_INFINITY;

    double overallMaxTemperature = Double.NEGATIVE_INFINITY;
    double overallMaxWeather = Double.NEGATIVE_INFINITY;
    double overallMaxEcology = Double.NEGATIVE_INFINITY;

    /**
     * This is synchronized so that tiles generated on different threads can merge their ranges
     * without losing updates.
     */
    protected synchronized void updateRanges( double temperature, double weather, double ecology ) {
        this.overallMinTemperature = Math.min(overallMinTemperature, temperature);
        this.overallMaxTemperature = Math.max(overallMaxTemperature, temperature);

        this.overallMinWeather = Math.min(overallMinWeather, weather);
        this.overallMaxWeather = Math.max(overallMaxWeather, weather);

        this.overallMinEcology = Math.min(overallMinEcology, ecology);
        this.overallMaxEcology = Math.max(overallMaxEcology, ecology);
    }

    /**
     * Returns min when val <= min and max when val >= max. A NaN val falls through and is returned
     * unchanged.
     */
    private double clamp( double val, double min, double max ) {
        if( val <= min ) return min;
        if( val >= max ) return max;
        return val;
    }

    /**
     *  This is an attempt to look at the rescaling done
     *  to expand the ecology factor and
     *  an attempt to reapply it for consistency.
     */
    protected double remapEcology( double ecology ) {
        // In actual practice the right side rarely goes
        // above 0.80, and when it does it's usually above
        // 0.50 on the left side.
        if( ecology > 0.5 ) {
            return 1.0;
        } else {
            return ecology * 2.0;
        }
    }

    /**
     * Maps 0.30..0.70 linearly onto 0..1 and clamps outside that range. For example, 0.50 maps to
     * 0.5.
     */
    protected double remapTemperature( double value ) {
        // In actual practice these seem about right.  Temperature
        // does an even better job than weather.
        if( value < 0.30 ) {
            return 0;
        } else if( value > 0.70 ) {            
            return 1.0;
        }
        return (value - 0.30) / 0.40;
    }

    /**
     * Maps 0.25..0.70 onto 0..1. For example, 0.475 maps to 0.5.
     */
    protected double remapWeather( double value ) {
        // In actual practice the left side comes in at 0.25.
        // The right side almost never goes above 0.70 but
        // anything above 0.60 is very rare anyway.
        if( value < 0.25 ) {
            return 0;
        } else if( value > 0.70 ) {            
            return 1.0;
        }
        return (value - 0.25) / (0.70 - 0.25);
    }

    protected void generateTerrain( TerrainImage target ) {

        TerrainImageId id = target.getId();

        // Determine the x,z world coordinates of the tile.
        // We can safely ignore y here.
        Vec3i world = id.getTileId().getWorld(null);
        double xCorner = world.x;
        double zCorner = world.z;
 
        // For example, 64 samples gives a scale of 16 world units per cell.
        int scale = 1024 / id.getResolution().getSamples();

        // For terrain
        target.getElevations();
        target.getTypes();

        int size = target.getSize();

            // These are per-tile extremes. They are merged into the overall ranges after the loop.
            double minTemperature = Double.POSITIVE_INFINITY;
            double minWeather = Double.POSITIVE_INFINITY;
            double minEcology = Double.POSITIVE_INFINITY;

            double maxTemperature = Double.NEGATIVE_INFINITY;
            double maxWeather = Double.NEGATIVE_INFINITY;
            double maxEcology = Double.NEGATIVE_INFINITY;

        int pos = 0;
        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) {

                double xp = xCorner + x * scale;
                double zp = zCorner + z * scale; 

                // Update the screen size terrain
                double yp = fractal.getElevation(xp, zp);
                int elevation = (int)yp; 
                target.setElevation(x, z, (short)elevation);

                int baseType = 0;
                int foliage = 0;
                int wetness = 0;
                int frozen = 0;

                double temperature = fractal.getTemperature(xp, yp, zp);
                double rescale = DefaultWorldFractal.rescale;
                // The stored elevation is the unscaled value. Only the climate logic below uses
                // this rescaled elevation.
                elevation = (int)(seaLevel + (elevation - seaLevel) * rescale); 

                // Elevation is going to be in this range                
                double height = Math.abs((double)(elevation - seaLevel)) / treeLine;
 
                // And we'll modify elevation by this much
                double baselineHeight = 0.2; // 20% of world is as hot as sea level
                double heightEffect = (height - baselineHeight) / (1 - baselineHeight);
                double temperatureAdjust = heightEffect * 0.4; // 40% max reduction in temp
                temperature = temperature - temperatureAdjust;


                double weather = fractal.getWeather(xp, yp, zp);
                // This doesn't look right to me.  Temperature should not
                // be translating straight to moisture.
                // It should be much softer. 
                double climateAdjust = clamp(temperature, 0, 1) - 0.5;
                weather = weather - climateAdjust;

                // Recenter wetness on 0, min at -1, max at +1                
                double unnormalizedWetness = clamp(weather * 2 - 1.0, -1, 1);
                double ecology = fractal.getSoilQuality(xp, yp, zp);


                ecology = ecology / 0.82;
                // Soil is normalised by 0.82 and averaged with wetness. The result is then mapped
                // from roughly -0.5..1 onto 0..1. For example, soil 0.41 and wetness 0 give 0.25,
                // which becomes 0.5.
                ecology = ecology * 0.50 + unnormalizedWetness * 0.50;


                // Rescale to 0..1
                ecology = (ecology + 0.5) / 1.5;

                minTemperature = Math.min(minTemperature, temperature);
                maxTemperature = Math.max(maxTemperature, temperature);

                minWeather = Math.min(minWeather, weather);
                maxWeather = Math.max(maxWeather, weather);

                minEcology = Math.min(minEcology, ecology);
                maxEcology = Math.max(maxEcology, ecology); 

                // The branches are checked in priority order: dryness first, then frozen ground,
                // then temperate ground.
                if( weather < 0.25 ) {
                    // Then it is dry... bleh.  But it can still be
                    // sand, dirt, or stone depending on elevation.
                    if( elevation < seaLevel + 100 ) {
                        baseType = 0; // sand
                    } else if( elevation < seaLevel + 200 ) {
                        baseType = 1; // dirt                        
                    } else {
                        baseType = 5; // stone
                    }
                } else if( temperature < 0.20 ) {
                
                    // Then it is frozen... but may be wet if weather
                    // says so.
                    if( weather > 0.8 ) {
                        // Then we need to use the ecology to figure out
                        // what it is.
                        if( ecology > 0.8 && elevation < treeLine ) {
                            // Then there is enough to make dirt, well.
                            baseType = 1;
                        } else {
                            // It was just too much rain.
                            baseType = 7; // ice
                        }
                    } else {
                        // TODO:  Maybe it should be three tiled
                        //        based on elevation.  But only at the
                        //        highest levels do we switch from dirt
                        //        to exposed rock.  And even then, not too
                        //        high.                        
                        if( elevation < seaLevel + 100 ) {
                            baseType = 1; // dirt
                        } else {
                            baseType = 5; // stone
                        }
                    }
                    
                    // Even frozen ground can be wet unless the weather
                    // determined that it was too wet.  Won't gravel
                    // drain?
                    
                    if( weather > 0.2 ) {
                        // The frozen field is one bit, so 0x01 becomes bit 7 once it is packed.
                        frozen = 0x01;  // Permanently frozen.  Not wet unless we melt
                    }
                            
                } else {
                
                    // Then ice is not an option.
                    if( weather > 0.75 ) {
                        // Too wet.  Dirt.
                        baseType = 1; // dirt
                    } else if( elevation > treeLine  ) {
                        // Too high for ecology
                        baseType = 5; // stone
                    } else {
                        // Finally, ecology comes in to play
                        baseType = 1; // dirt
                    }
                }

                // TODO: A number of other factors are going
                // to be important.  'ecology' must be a contributing
                // factor but other details such as humidity in
                // the air and maybe air temperature.
                wetness = (int)Math.round(clamp( weather, 0, 1 ) * 3);


                if( ecology < 0.25 ) {
                    foliage = 0; // None
                } else if( ecology < 0.40 ) {
                    foliage = 1; // Bushes
                } else if( ecology < 0.60 ) {
                    foliage = 2; // Grass
                } else {
                    foliage = 3; // Trees
                }

                // Bit layout: base in bits 0-2, foliage in bits 3-4, wetness in bits 5-6 and
                // frozen in bit 7. Values wider than their field would overlap the next one.
                int type = baseType | (foliage << 3) | (wetness << 5) | (frozen << 7);
                target.setType( x, z, (byte)type );
            }
        }

                // The minimum and maximum are passed as separate calls, so each call widens the
                // overall range in one direction.
                updateRanges(minTemperature, minWeather, minEcology);
                updateRanges(maxTemperature, maxWeather, maxEcology);

         if( log.isTraceEnabled() ) {
                    log.trace( "Temperature range:" + minTemperature + " -> " + maxTemperature );
                    log.trace( "Weather range:" + minWeather + " -> " + maxWeather );
                    log.trace( "Ecolohy range:" + minEcology + " -> " + maxEcology );

                    log.trace( "Overall Temperature range:" + overallMinTemperature + " -> " + overallMaxTemperature );
                    log.trace( "Overall Weather range:" + overallMinWeather + " -> " + overallMaxWeather );
                    log.trace( "Overall Ecolohy range:" + overallMinEcology + " -> " + overallMaxEcology );
         } 


        target.getVersion().markChanged();
    }
}
