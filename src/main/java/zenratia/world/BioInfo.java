/*
 * Plain mutable holder of climate-related doubles: paired base and current values for temperature,
 * precipitation and vegetation, plus climate and soil quality. Nothing here computes or checks
 * them; callers write the public fields directly.
 */
package zenratia.world;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Leftover bio info.
 *
 */
public class BioInfo {
    static Logger log = LoggerFactory.getLogger(BioInfo.class);
    
    public double baseTemperature;
    public double temperature;
    
    public double basePrecipitation;
    public double precipitation;
    
    public double climate;
    public double soilQuality;
       
    public double baseVegetationLevel;
    public double vegetationLevel;
 
    /**
     * Guava's MoreObjects helper lists every field by name, e.g. BioInfo{baseTemperature=0.0,
     * temperature=0.0, ...}.
     */
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("baseTemperature", baseTemperature)
                .add("temperature", temperature)
                .add("basePrecipitation", basePrecipitation)
                .add("precipitation", precipitation)
                .add("climate", climate)
                .add("soilQuality", soilQuality)
                .add("baseVegetationLevel", baseVegetationLevel)
                .add("vegetationLevel", vegetationLevel)
                .toString();
    }
}
