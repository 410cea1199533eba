package zenratia.world;

import com.simsilica.fractal.AbstractSampler;
import com.simsilica.fractal.FractalUtils;
import com.simsilica.fractal.Sampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The fractal used to generate the default world.  Elevation, water level,
 *  temperature, weather, soil quality and vegetation are each provided
 *  by their own sampler.
 */
public class DefaultWorldFractal implements WorldFractal {

    /**
     * Logged at info level each time the fractal hash is computed, so the hash basis can be
     * compared across runs.
     */
    static Logger log = LoggerFactory.getLogger(DefaultWorldFractal.class);

    /**
     * Upper bound passed to normalize for the raw vegetation sample, so samples in 0 to 1/sqrt(2)
     * map onto 0 to 1.
     */
    private static final double INV_SQRT2 = 1.0/Math.sqrt(2);

    private Sampler estimatedElevation;
    private Sampler elevation;
    private Sampler waterLevel;
    private Sampler temperature;
    private Sampler weather;
    private Sampler soilQuality;
    private Sampler vegetation;
    
    /**
     * Each sampler is stored as given; none is copied or checked for null, so a null sampler fails
     * only when its getter is first called.
     */
    public DefaultWorldFractal( Sampler estimatedElevation, Sampler elevation, Sampler waterLevel,
                                Sampler temperature, Sampler weather, Sampler soilQuality, Sampler vegetation ) {
                                 
        this.estimatedElevation = estimatedElevation;
        this.elevation = elevation;
        this.waterLevel = waterLevel;
        this.temperature = temperature;
        this.weather = weather;
        this.soilQuality = soilQuality;
        this.vegetation = vegetation;
    }
    
    /**
     * The hash is built from the samplers' toString() output, so two fractals hash the same only
     * when those strings match. The estimated elevation sampler is not part of the basis, so
     * changing it alone leaves the hash unchanged.
     */
    public long getFractalHash() {
        String s = elevation + ", " + waterLevel + ", " + temperature + ", " 
                             + weather + ", " + soilQuality + ", " + vegetation;
        log.info("Fractal hash basis:" + s);
        return s.hashCode(); 
    }
    
    // Fixed offsets applied to x and z before sampling
    private static final double xOffset = 1000000.0;
    /**
     * Shifts every x and z by a million before sampling, so world coordinates near zero and
     * negative coordinates read from far out in the noise field.
     */
    private static final double zOffset = 1000000.0;
    
    /**
     * Shared by every instance and read by FractalTerrainImageGenerator to scale elevation about
     * sea level; at 1.0 elevations stay unchanged.
     */
    protected static double rescale = 1.0;
    
    private double xRescale( double x ) {
        return x + xOffset;
    }
    
    private double zRescale( double z ) {
        return z + zOffset;
    }
    int seaLevel = 128;
    
    /**
     * Identity mappings kept as hooks for y; changing them changes every y-based sample and every
     * elevation result together.
     */
    private double yUnscale( double y ) {        
        return y;
    }
    
    private double yRescale( double y ) {
        return y;
    }
    
    public double getEstimatedElevation( double x, double z ) {
        return yUnscale(estimatedElevation.getSample( xRescale(x), 0, zRescale(z) ));
    }

    public double getElevation( double x, double z ) {
        return yUnscale(elevation.getSample( xRescale(x), 0, zRescale(z) ));
    }

    public double getWaterLevel( double x, double y, double z ) {
        return waterLevel.getSample( xRescale(x), yRescale(y), zRescale(z) );
    }

    /**
     *  Get the temperature for the given coordinates, not
     *  adjusted for height.        
     */        
    public double getTemperature( double x, double y, double z ) {
        return temperature.getSample( xRescale(x), yRescale(y), zRescale(z) );
    }    

    /**
     *  Get the temperature for the given coordinates adjusted
     *  for the height at y. 
     */        
    public double getAdjustedTemperature( double x, double y, double z ) {
        double temperature = getTemperature( x, y, z ); 
        return getAdjustedTemperature( x, y, z, temperature );        
    }
    
    /**
     * Uses its own local sea level (128) and tree line (490). Height is the fraction of the tree
     * line above or below sea level; past 0.2 the temperature drops by up to 0.4 at the tree line.
     * Example: y = 618 gives height 1.0 and a drop of 0.4; y = 324 gives height 0.4, effect 0.25,
     * drop 0.1. Past the tree line the drop keeps growing beyond 0.4 with no clamp.
     */
    protected double getAdjustedTemperature( double x, double y, double z, double temperature ) {    
        // Reduce the achievable temperature based on the height
        // above or below sea level.
        int seaLevel = 128;
        int treeLine = 490;
        
        double height = Math.abs(y - seaLevel) / treeLine;        
        double baselineHeight = 0.2;  // temperature falls off after this point 
        if( height > baselineHeight ) {
            double heightEffect = (height - baselineHeight) / (1.0 - baselineHeight);            
            double temperatureAdjust = heightEffect * 0.4;
            temperature -= temperatureAdjust;
        }
        
        return temperature;
    }
    
    /**
     *  Returns the weather for the given coordinates, not adjusted
     *  for height nor temperature.   
     */        
    public double getWeather( double x, double y, double z ) {
        return weather.getSample( xRescale(x), yRescale(y), zRescale(z) );
    }

    /**
     *  Returns the weather for the given coordinates adjusted for 
     *  the given temperature.     
     */            
    public double getAdjustedWeather( double x, double y, double z, double temperature ) {
        double baseWeather = getWeather( x, y, z );
        return getAdjustedWeather( x, y, z, temperature, baseWeather );
    }
    
    /**
     * Above temperature 0.857 precipitation is scaled down linearly until it reaches 0 at 1.0.
     * Example: t = 0.9285 halves it. Temperatures above 1.0 make the factor negative.
     */
    protected double getAdjustedWeather( double x, double y, double z, double temperature, double baseWeather ) {
        // If temperature is very high the water will evaporate even at
        // lower elevations. 
        double effectiveWeather = baseWeather;
        if( temperature > 0.857 ) {
            double weatherAdjust = (temperature - 0.857) / (1.0 - 0.857); // 80-100 
            weatherAdjust = 1.0 - weatherAdjust;
            effectiveWeather *= weatherAdjust;
        }
        return effectiveWeather;
    }

    /**
     *  Returns the quality of the soil for the given coordinates.   
     */            
    public double getSoilQuality( double x, double y, double z ) {
        return soilQuality.getSample( xRescale(x), yRescale(y), zRescale(z) );
    }
    
    /**
     * x, y and z are unused; the result depends only on t and w. Outside 0.143 to 0.923 the result
     * is 0 and between 0.286 and 0.786 it is w, with smooth ramps between.
     */
    public double getClimate( double x, double y, double z, double t, double w ) {
        double lowCut  = 0.143;
        double midCut1 = 0.286;
        double midCut2 = 0.786;
        double hiCut   = 0.923;
        
        // Shape the temperature factor into a valley curve over temperature
        double tempFactor;
        if( t < lowCut || t >= hiCut ) {
            // Too hot or too cold 
            tempFactor = 0.0;
        } else if( t < midCut1 ) {
            // Ramping up to perfect range
            tempFactor = FractalUtils.smoothStep(lowCut, midCut1, t);             
        } else if( t > midCut2 ) {
            // Ramping down from perfect range
            tempFactor = FractalUtils.smoothStep(hiCut, midCut2, t);                         
        } else {
            // Perfect range
            tempFactor = 1.0;
        }
        
        double wetnessFactor = w;
        return tempFactor * wetnessFactor;
    }
    
    /**
     *  Returns the natural potential for vegetation at the given coordinates.      
     */            
    public double getVegetationLevel( double x, double y, double z, double climate ) {
        double v = vegetation.getSample( xRescale(x), yRescale(y), zRescale(z) );

        // Remap vegetation to the range minLevel -> 1.5        
        v = FractalUtils.normalize( v, 0, INV_SQRT2 );
        double minLevel = climate * 0.5;
        double maxLevel = 1.5;
        v = minLevel + v * (maxLevel - minLevel);
    
        return v;
    }
    
    /**
     * Reuses target when it is not null, otherwise allocates a new one. The order matters:
     * adjusted temperature feeds precipitation and climate, and climate feeds vegetation.
     * Precipitation is adjusted with the base temperature, not the height-adjusted one.
     */
    public BioInfo getBioInfo( double x, double y, double z, BioInfo target ) {
        if( target == null ) {
            target = new BioInfo();
        }
        
        target.baseTemperature = getTemperature(x, y, z);
        target.temperature = getAdjustedTemperature(x, y, z, target.baseTemperature);
        target.basePrecipitation = getWeather( x, y, z );
        target.precipitation = getAdjustedWeather(x, y, z, target.baseTemperature, target.basePrecipitation);
        target.soilQuality = getSoilQuality(x, y, z);
        target.climate = getClimate( x, y, z, target.temperature, target.precipitation );
        target.baseVegetationLevel = getVegetationLevel(x, y, z, target.climate );
        
        // Soil quality shifts vegetation by -0.5 to +0.5 around its midpoint, and climate then
        // scales the whole value, so a climate of 0 always gives 0.
        target.vegetationLevel = target.climate * (target.baseVegetationLevel + (target.soilQuality - 0.5));
        
        return target;
    }
 
    /**
     *  Returns a new sampler that will sample the ground surface as an
     *  offset from sea level.             
     */        
    public Sampler getTerrainSampler() {
        // The range -128 to 640 matches elevations from 0 to 768 after sea level (128) is taken
        // off.
        return new AbstractSampler( -128, 640 ) {
        
            public double getSample( double x, double y, double z ) {
                // Sample terrain as a y offset from sea-level
                return getElevation( x, z ) - 128;
            }
        };
    }
    
    public Sampler getTemperatureSampler() {
        return new AbstractSampler( 0, 1 ) {
                public double getSample( double x, double y, double z ) {
                    return getTemperature( x, y, z );
                }
            };
    }

    public Sampler getWeatherSampler() {
        return new AbstractSampler( 0, 1 ) {
                public double getSample( double x, double y, double z ) {
                    return getWeather( x, y, z );
                }
            };
    }

    /**
     * Used only by getVegSampler; these are y offsets from sea level, unlike the absolute sea
     * level constant used in temperature.
     */
    private int treeLine = 490;
    private int deepWater = -100;        

    public Sampler getVegSampler() {
        return new AbstractSampler( 0, 1 ) {
                public double getSample( double x, double y, double z ) {
                    if( y > treeLine ) {
                        return 0;
                    }
                    if( y < deepWater ) {
                        return 0;
                    } 
                    
                    // Unlike getBioInfo, precipitation here is adjusted with the height-adjusted
                    // temperature, so the two paths can give different results.
                    double t = getAdjustedTemperature(x, y, z);
                    double w = getAdjustedWeather(x, y, z, t);                    
                    double c = getClimate(x, y, z, t, w );
                    double q = getSoilQuality(x, y, z);
                    double result = getVegetationLevel(x, y, z, c);  
                    result = c * (result + (q - 0.5));
                    // A negative y is below sea level in this sampler's coordinates.
                    if( y < 0 ) {
                        // If below sea level then make vegetation more difficult
                        result *= 0.5;
                    }
                    result = FractalUtils.clamp(result, 0, 1);
                    return result;
                }
            };
    }   
}
