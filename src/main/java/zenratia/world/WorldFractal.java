package zenratia.world;

/**
 *  Collects together a number of fractals that define basic
 *  world information.
 * 
 */
public interface WorldFractal {
 
    /**
     *  Returns a hash of the fractal's data that can be used
     *  to determine if it changed or not.
     */
    public long getFractalHash();
    
    /**
     *  Returns, without generating, the estimated elevation of the
     *  specified location.
     */
    public double getEstimatedElevation( double x, double z );
 
    /**
     *  Returns the calculated elevation of the point.
     */
    public double getElevation( double x, double z );
 
    /**
     *  Returns the estimated water level, in terms of
     *  elevation meters, at the specified point.     
     *  @return the water level indicated for the position or 0
     *          if there is no water at that position
     */
    public double getWaterLevel( double x, double y, double z );
 
    /**
     *  Returns the temperature at the specified point on 
     *  a 0-1 scale with 0 being freezing and 1 being
     *  essentially bake-you-alive hot.
     */
    public double getTemperature( double x, double y, double z );
    
    /**
     *  Returns the temperature at the specified point on 
     *  a 0-1 scale with 0 being freezing and 1 being essentially
     *  bake-you-alive hot, adjusted for the surrounding environment.
     */
    public double getAdjustedTemperature( double x, double y, double z );
    
    /**
     *  Returns the generic weather level at the specified point
     *  as a 0-1 range value with 0 representing no weather at
     *  all and 1 representing the most extreme weather.
     */
    public double getWeather( double x, double y, double z );
    
    /**
     *  Returns the 'adjusted' weather level at the specified position
     *  as a 0-1 range value with 0 representing no weather at all
     *  and 1 representing the most extreme weather.
     */
    public double getAdjustedWeather( double x, double y, double z, double temperature );
 
    /**
     *  Returns the climate value for the specified 
     *  position, temperature and weather.
     */
    public double getClimate( double x, double y, double z, double temperature, double weather );
    
    /**
     *  Returns the quality of the soil at the specified point
     *  as a 0-1 scale with 0 being lifeless sterile dirt and 
     *  1 representing world class topsoil.
     */
    public double getSoilQuality( double x, double y, double z );
 
    /**
     *  Returns the level of vegetation at the specified point
     *  as a 0-1 scale with 0 being bald and 1 being insanely
     *  jungle overgrown.
     */
    public double getVegetationLevel( double x, double y, double z, double climate );
    
    /**
     *  Fills in the bio information for the specified position.
     */
    public BioInfo getBioInfo( double x, double y, double z, BioInfo info );
}
