/*
 * Builds WorldFractal objects that bundle seven samplers (estimated elevation, elevation, water
 * level, temperature, weather, soil quality and vegetation) into a DefaultWorldFractal. create
 * picks a builder from the WorldInfo fractal name. Each builder chains noise sources through
 * Samplers wrappers such as resample, scale, add and clamp, or through anonymous AbstractSampler
 * subclasses whose getSample does the per-point arithmetic. The seed always seeds the noise
 * sources. In the sine and flat variants it also shapes the terrain directly. Temperature and
 * weather read their noise with a zero vertical factor, so they vary only across x and z.
 */
package zenratia.world;

import com.simsilica.fractal.AbstractSampler;
import com.simsilica.fractal.CellularFilter;
import com.simsilica.fractal.CellularNoise;
import com.simsilica.fractal.FractalSum;
import com.simsilica.fractal.FractalUtils;
import com.simsilica.fractal.InvertedCellularNoise;
import com.simsilica.fractal.PerlinNoise;
import com.simsilica.fractal.RidgeFractal;
import com.simsilica.fractal.Sampler;
import com.simsilica.fractal.Samplers;
import com.simsilica.fractal.Turbulence;
import com.simsilica.mathd.Vec3d;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldFractalFactory {

    static Logger log = LoggerFactory.getLogger(WorldFractalFactory.class);

    /**
     * Bounds handed to FractalUtils.normalize in the default builder's climate samplers. The soil
     * sampler doubles them because it sums two noise values.
     */
    private static final double INV_SQRT2 = 1.0 / Math.sqrt(2.0);

    /**
     * Names accepted by create. The switch is case-sensitive, so any other name, including these
     * in a different case, falls through to the default builder.
     */
    private static String[] fractalTypes = {"default", "sample", "sine", "flat"};

    public WorldFractalFactory() {
    }

    public static List<String> getFractalTypes() {
        // Returns a fixed-size list view backed by the static array. Add or remove throw
        // UnsupportedOperationException, and set would change the shared names.
        return Arrays.asList(fractalTypes);
    }

    public static WorldFractal create(WorldInfo info) {

        // A switch on a String throws NullPointerException when the name is null. Unknown names
        // reach the default builder with plateaus enabled.
        switch (info.getFractalName()) {
            case "sine":
                return sineWaves(info.getSeed());
            case "sample":
                return createSample(info.getSeed());
            case "flat":
                return createFlat(info.getSeed());
            case "default":
            default:
                return createDefault(info.getSeed(), true);
        }
    }

    /**
     * The period scales with the seed. For seed 1, the width is 256, so sin(pi*x/256) repeats
     * every 512 units. Larger seeds stretch the waves; seed 0 is taken as 1.
     */
    public static WorldFractal sineWaves(long seed) {

        // Each factor reads one coordinate through a dot product with a unit axis, so sinX depends
        // only on x and sinZ only on z.
        Sampler sinX = Samplers.sin(Samplers.dot(Vec3d.UNIT_X));
        Sampler sinZ = Samplers.sin(Samplers.dot(Vec3d.UNIT_Z));

        Sampler combined = Samplers.mult(sinX, sinZ);
        // Cubing the product keeps its sign, so troughs stay negative, while values near zero are
        // flattened: 0.5 becomes 0.125 and -1 stays -1.
        Sampler pow = Samplers.mult(combined, combined);
        pow = Samplers.mult(pow, combined);

        // 256 times the seed is computed in long arithmetic and then widened to double. Seed 3
        // gives width 768, so the waves repeat every 1536 units.
        double width = 256 * (seed != 0 ? seed : 1);
        Sampler resampled = Samplers.resample(pow, Math.PI / width,
                1,
                Math.PI / width);

        Sampler base = resampled;
        Sampler elevation = new AbstractSampler(0, 512) {

            public double getSample(double x, double y, double z) {

                double e = base.getSample(x, y, z);
                // Negative wave values are scaled by 128 and positive ones by 512 before the 128
                // offset, so -1 maps to 0, 0 maps to 128 and 1 maps to 640.
                if (e < 0) {
                    e *= 128;
                } else {
                    e *= 512;
                }
                return e + 128;
            }

            public String toString() {
                return "ElevationRemapping[]";
            }
        };

        // There is no separate rough estimate here; the estimate and the exact elevation are the
        // same sampler.
        Sampler estimated = elevation;


        double temperatureWidth = 32768.0;
        double temperatureHeight = 16384.0;

        // The zero vertical factor reads the noise on one plane. The x width is twice the z width,
        // so temperature features stretch twice as far along x.
        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / temperatureWidth,
                0,
                1.0 / temperatureHeight);

        // Adding 1 and then halving moves noise from -1..1 to 0..1; for example, a noise value of
        // -0.2 becomes 0.4.
        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1.0)), 0.5);

        double wetnessWidth = 16384.0;
        double wetnessHeight = 32768.0;

        // Seed plus one gives wetness a pattern distinct from temperature. The two widths are
        // swapped, so wetness stretches along z instead.
        resampled = Samplers.resample(new PerlinNoise(seed + 1L),
                1.0 / wetnessWidth,
                0,
                1.0 / wetnessHeight);

        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(unnormalizedWetness, Samplers.constant(1.0)), 0.5);


        // Three layers of the same seeded noise, at 16, 128 and 1024 units, feed soil quality.
        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / 16.0, 1, 1.0 / 16.0);
        Sampler soilQuality1 = resampled;

        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / 128, 1, 1.0 / 128);
        Sampler soilQuality2 = resampled;

        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / (1024), 1, 1.0 / (1024));
        Sampler soilQuality3 = resampled;

        // Averaging in pairs twice weights the layers 1/4, 1/4 and 1/2, so the coarse 1024-unit
        // layer dominates.
        Sampler soilQuality = Samplers.scale(Samplers.add(soilQuality1, soilQuality2), 0.5);
        soilQuality = Samplers.scale(Samplers.add(soilQuality, soilQuality3), 0.5);
        // Half the raw wetness, still in -1..1, is added, which ties fertile soil to wet regions.
        // For example, a base of 0.3 with wetness 0.6 gives 0.6.
        soilQuality = Samplers.add(soilQuality, Samplers.scale(unnormalizedWetness, 0.5));

        // Soil quality should be a naturally thrown value without regard
        // to elevation detail.  But it needs to reflect a few things so
        // we may as well do it here.
        final Sampler soilQualityBase = soilQuality;
        final double snowLine = 500;
        final double treeLine = 500;
        final double deepWater = -100;
        soilQuality = new AbstractSampler(-1, 1) {

            public double getSample(double x, double y, double z) {

                // Height comes from the caller's y argument, not from the elevation sampler, so
                // the caller must pass the terrain height. Above 500 or below -100 the result is 0
                // and the base is not sampled.
                double height = y;
                if (height > snowLine) { // Treat the snow line as if it were
                    // soil quality 0... because it is.
                    return 0;
                } else if (height < deepWater) {
                    return 0;
                }

                // The base is read at y 0, so the soil texture is the same at every height and
                // only the height bands change it.
                double result = soilQualityBase.getSample(x, 0, z);

                // Change 'mud' to 'sand'... plants only allowed where there
                // is water
                if (height < 0) {
                    // Between -100 and 0 the value is halved; for example, 0.6 becomes 0.3.
                    result *= 0.5;
                }

                return result;
            }

            public String toString() {
                return "SoilQuality[" + treeLine + ", " + snowLine + ", " + deepWater + "]";
            }
        };
        // Clamping to 0..1 removes the negative values that the noise and wetness sum can produce.
        soilQuality = Samplers.clamp(soilQuality, 0, 1);


        // Vegetation is three-level turbulence over the seeded noise, stretched to 1024-unit
        // features with a zero vertical factor so it ignores height.
        Sampler vegetationLevel = new Turbulence(new PerlinNoise(seed), 3);
        vegetationLevel = Samplers.resample(vegetationLevel,
                1.0 / 1024.0, 0, 1.0 / 1024.0);

        // Water level 0 equals the lowest sine elevation, so the terrain never dips below it.
        Sampler waterLevel = Samplers.constant(0);

        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, soilQuality, vegetationLevel);
    }

    public static WorldFractal createFlat(long seed) {
        // The seed is clamped to 1..672 and becomes the constant ground height: seed 0 gives
        // height 1, and seed 1000 gives 672. The clamped value also seeds every noise source
        // below, so changing the height also changes the climate pattern.
        seed = Math.min(672, Math.max(1, seed));
        Sampler elevation = Samplers.constant(seed);
        Sampler estimated = elevation;


        double temperatureWidth = 32768.0;
        double temperatureHeight = 16384.0;

        // The climate, soil and vegetation layers from here on match the sine builder, built with
        // the clamped seed.
        Sampler resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / temperatureWidth,
                0,
                1.0 / temperatureHeight);

        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1.0)), 0.5);

        double wetnessWidth = 16384.0;
        double wetnessHeight = 32768.0;

        resampled = Samplers.resample(new PerlinNoise(seed + 1L),
                1.0 / wetnessWidth,
                0,
                1.0 / wetnessHeight);

        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(unnormalizedWetness, Samplers.constant(1.0)), 0.5);


        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / 16.0, 1, 1.0 / 16.0);
        Sampler soilQuality1 = resampled;

        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / 128, 1, 1.0 / 128);
        Sampler soilQuality2 = resampled;

        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / (1024), 1, 1.0 / (1024));
        Sampler soilQuality3 = resampled;

        Sampler soilQuality = Samplers.scale(Samplers.add(soilQuality1, soilQuality2), 0.5);
        soilQuality = Samplers.scale(Samplers.add(soilQuality, soilQuality3), 0.5);
        soilQuality = Samplers.add(soilQuality, Samplers.scale(unnormalizedWetness, 0.5));

        // Soil quality should be a naturally thrown value without regard
        // to elevation detail.  But it needs to reflect a few things so
        // we may as well do it here.
        final Sampler soilQualityBase = soilQuality;
        final double snowLine = 500;
        final double treeLine = 500;
        final double deepWater = -100;
        soilQuality = new AbstractSampler(-1, 1) {

            public double getSample(double x, double y, double z) {

                double height = y;
                if (height > snowLine) { // Treat the snow line as if it were
                    // soil quality 0... because it is.
                    return 0;
                } else if (height < deepWater) {
                    return 0;
                }

                double result = soilQualityBase.getSample(x, 0, z);

                // Change 'mud' to 'sand'... plants only allowed where there
                // is water
                if (height < 0) {
                    result *= 0.5;
                }

                return result;
            }

            public String toString() {
                return "SoilQuality[500.0, 500.0, -100.0]";
            }
        };
        soilQuality = Samplers.clamp(soilQuality, 0, 1);


        Sampler vegetationLevel = new Turbulence(new PerlinNoise(seed), 3);
        vegetationLevel = Samplers.resample(vegetationLevel,
                1.0 / 1024.0, 0, 1.0 / 1024.0);

        // Water level 0 keeps even the lowest flat world, at height 1, above water.
        Sampler waterLevel = Samplers.constant(0);

        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, soilQuality, vegetationLevel);
    }

    public static WorldFractal createSample(long seed) {

        // noise1 feeds the first fractal, the raise layer, the bumps, temperature and vegetation.
        // noise2 feeds the second fractal and weather.
        Sampler noise1 = new PerlinNoise(seed);
        Sampler noise2 = new PerlinNoise(seed + 1);

        // Two-iteration fractal sums read at 1/4096 scale give broad landmasses. Summing two
        // fractals with different seeds varies their outline.
        FractalSum fractal1 = new FractalSum(noise1);
        fractal1.setFrequencyIterations(2);

        FractalSum fractal2 = new FractalSum(noise2);
        fractal2.setFrequencyIterations(2);

        // Make it super chunky
        Sampler resampled = Samplers.resample(fractal1,
                1.0 / 4096, 1, 1.0 / 4096);

        Sampler resampled2 = Samplers.resample(fractal2,
                1.0 / 4096, 1, 1.0 / 4096);
        resampled = Samplers.add(resampled, resampled2);


        double raiseWidth = 40096.0;
        double raiseHeight = 40096.0;
        // A very slow layer at about 40096 units is shifted down by 0.1 and tripled, which lifts
        // or sinks whole continents. A raw value of 0.3 adds 0.6.
        Sampler raise = Samplers.resample(noise1, 1.0 / raiseWidth, 1.0, 1.0 / raiseHeight);
        raise = Samplers.subtract(raise, Samplers.constant(0.1));
        resampled = Samplers.add(resampled, Samplers.scale(raise, 3.0));


        // Make it more manageable
        resampled = Samplers.scale(resampled, 200);

        // The estimate is captured before the fine bumps are added, so it follows only the broad
        // shape.
        Sampler estimatedElevation = resampled;

        // Eight-iteration detail at about 1024 units, scaled by 150, is added on top of the
        // estimate to form the exact elevation.
        Sampler bumpier = new FractalSum(noise1, 8);
        bumpier = Samplers.resample(bumpier,
                1.0 / (1024), 1, 1.0 / 1024.4);
        bumpier = Samplers.scale(bumpier, 150);

        Sampler elevation = Samplers.add(estimatedElevation, bumpier);

        // The clamp to -188..1000 bounds the value before reflect is applied with bounds
        // -128..512.
        elevation = Samplers.clamp(elevation, -188, 1000);
        elevation = Samplers.reflect(elevation, -128, 512);

        double temperatureWidth = 32768.0;
        double temperatureHeight = 16384.0;

        resampled = Samplers.resample(noise1,
                1.0 / temperatureWidth,
                0,
                1.0 / temperatureHeight);

        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1.0)), 0.5);

        double weatherWidth = 16384.0;
        double weatherHeight = 32768.0;

        resampled = Samplers.resample(noise2,
                1.0 / weatherWidth,
                0,
                1.0 / weatherHeight);
        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(resampled, Samplers.constant(1.0)), 0.5);


        // Only the 16-unit and 128-unit layers are averaged into this soil base, each with equal
        // weight.
        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / 16.0, 1, 1.0 / 16.0);
        Sampler soilQuality1 = resampled;

        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / 128, 1, 1.0 / 128);
        Sampler soilQuality2 = resampled;

        resampled = Samplers.resample(new PerlinNoise(seed),
                1.0 / (1024), 1, 1.0 / (1024));

        Sampler soilQuality = Samplers.scale(Samplers.add(soilQuality1, soilQuality2), 0.5);

        // Soil quality should be a naturally thrown value without regard
        // to elevation detail.  But it needs to reflect a few things so
        // we may as well do it here.
        final Sampler soilQualityBase = soilQuality;
        final double snowLine = 500;
        final double treeLine = 500;
        final double deepWater = -100;
        soilQuality = new AbstractSampler(-1, 1) {

            public double getSample(double x, double y, double z) {

                double height = y;
                if (height > snowLine) { // Treat the snow line as if it were
                    // soil quality 0... because it is.
                    return 0;
                } else if (height < deepWater) {
                    return 0;
                }

                double result = soilQualityBase.getSample(x, 0, z);

                // Change 'mud' to 'sand'... plants only allowed where there
                // is water
                if (height < 0) {
                    result *= 0.5;
                }

                return result;
            }

            public String toString() {
                return "SoilQuality[" + snowLine + ", " + deepWater + "]";
            }
        };
        soilQuality = Samplers.clamp(soilQuality, 0, 1);


        Sampler vegetationLevel = new Turbulence(noise1, 3);
        vegetationLevel = Samplers.resample(vegetationLevel,
                1.0 / 1024.0, 0, 1.0 / 1024.0);

        // Water level 128 is added to both elevations. Only the estimate is clamped here, to
        // 0..640.
        Sampler waterLevel = Samplers.constant(128);
        estimatedElevation = Samplers.add(estimatedElevation, waterLevel);
        estimatedElevation = Samplers.clamp(estimatedElevation, 0, 640);

        elevation = Samplers.add(elevation, waterLevel);

        return new DefaultWorldFractal(estimatedElevation, elevation, waterLevel, temperature, weather, soilQuality, vegetationLevel);
    }

    public static WorldFractal createDefault(long seed, boolean plateaus) {
        // Delegates to createDefaultTemp with the same arguments.
        return createDefaultTemp(seed, plateaus);
    }

    public static WorldFractal createDefaultTemp(long seed, boolean plateaus) {

        // The anonymous terrain, temperature, weather, soil and vegetation samplers below all
        // capture these two sources. Weather uses noise2; the others use noise1.
        final Sampler noise1 = new PerlinNoise(seed);
        final Sampler noise2 = new PerlinNoise(seed + 1);

        // The terrain sampler builds its fractals and crack pattern once, when it is created.
        // getSample then computes each height from continents, mountains, plateaus, hills and
        // ridges.
        Sampler terrain = new AbstractSampler(-128, 640) {

            // These fractal sums are built once per terrain sampler and reused by every getSample
            // call.
            private Sampler fractal1x2 = new FractalSum(noise1, 2);
            private Sampler fractal1x3 = new FractalSum(noise1, 3);
            private Sampler fractal1x4 = new FractalSum(noise1, 4);
            private Sampler fractal1x5 = new FractalSum(noise1, 5);
            private Sampler fractal1x6 = new FractalSum(noise1, 6);
            private Sampler fractal1x8 = new FractalSum(noise1, 8);
            private Sampler fractal2x2 = new FractalSum(noise2, 2);
            private RidgeFractal ridgeFractal1x6 = new RidgeFractal(noise1);
            private RidgeFractal ridgeFractal2x6 = new RidgeFractal(noise2);

            private long cellSeed = seed;
            private Sampler cellNoise = new CellularNoise(cellSeed);
            private Sampler invCellNoise = new InvertedCellularNoise(cellSeed, true);
            private Sampler sparse = new CellularNoise(cellSeed);
            private Sampler sparse2 = new InvertedCellularNoise(cellSeed, true);
            // fractal1x2 is read at quarter scale and multiplied by 8. The plateau mask below
            // needs this between 1.9 and 2.0, which is a raw fractal value of about 0.24 to 0.25.
            private Sampler scaledFractal1x2 = Samplers.scale(Samplers.resample(fractal1x2, 0.25, 1.0, 0.25), 8.0);
            private Sampler platFilter = new CellularFilter(cellSeed, scaledFractal1x2);

            // Jitter noise at 1/5 scale is multiplied by 5 or 3 at each use, so cell lookups
            // happen at slightly shifted positions.
            double jitterFrequency = 1 / 5.0;
            Sampler noiseJitter1 = Samplers.resample(noise1, jitterFrequency, 1.0, jitterFrequency);
            Sampler noiseJitter2 = Samplers.resample(noise2, jitterFrequency, 1.0, jitterFrequency);

            Sampler testSampler;

            Sampler cracked;

            {
                // PLATEAU CRACKS
                Sampler cells = new InvertedCellularNoise(cellSeed, true);
                // This initializer runs after the field initializers above it, in textual order,
                // so fractal1x2 and the jitter samplers already exist. Moving it above them would
                // be an illegal forward reference. The smoothStep keeps cells only past 0.1, and
                // at full strength past 0.25.
                cells = Samplers.smoothStep(0.1, 0.25, cells);

                Sampler cellFilter = new CellularFilter(cellSeed, fractal1x2);
                cellFilter = Samplers.reflect(cellFilter, 0.30, 1.0);

                // Cells multiplied by the reflected cell filter and stretched to 512-unit cells
                // form the main plateau shape. The shape is then offset by five times the jitter
                // noise.
                Sampler cellsResampled = Samplers.resample(Samplers.mult(cells, cellFilter), 1.0 / 512.0, 1.0, 1.0 / 512.0);

                cellsResampled = Samplers.offset(cellsResampled, Samplers.scale(noiseJitter1, 5.0), Samplers.constant(0.0), Samplers.scale(noiseJitter2, 5.0));


                // A thin 0.01 to 0.02 band of inverted cellular noise marks cell borders.
                // Resampled at 256 and 64 units and subtracted from 1, it becomes large and small
                // crack lines, which max merges.
                Sampler cells2 = Samplers.smoothStep(1 / 100.0, 2 / 100.0,
                        new InvertedCellularNoise(cellSeed, true));


                Sampler bigCracks = Samplers.resample(cells2, 1 / 256.0, 1.0, 1 / 256.0);
                bigCracks = Samplers.subtract(Samplers.constant(1.0), bigCracks);

                Sampler smallerCracks = Samplers.resample(cells2, 1 / 64.0, 1.0, 1 / 64.0);
                smallerCracks = Samplers.subtract(Samplers.constant(1.0), smallerCracks);

                Sampler cracks = Samplers.max(smallerCracks, bigCracks);

                Sampler invertedCracks = cracks;

                // Crack depth is modulated by fractal noise mapped to 0..1, and is multiplied by
                // the plateau shape so cracks appear only where the shape exists.
                Sampler crackNoise = Samplers.resample(fractal1x2, 1 / 64.0, 1.0, 1 / 64.0);
                crackNoise = Samplers.scale(Samplers.add(crackNoise, Samplers.constant(1.0)), 0.5);

                invertedCracks = Samplers.mult(invertedCracks, crackNoise);
                invertedCracks = Samplers.mult(invertedCracks, cellsResampled);
                Sampler cellFilter2 = new CellularFilter(cellSeed, fractal1x2);
                cellFilter2 = Samplers.resample(cellFilter2, 1 / 256.0, 1.0, 1 / 256.0);

                cellFilter2 = Samplers.offset(cellFilter2, Samplers.scale(noiseJitter1, 3.0), Samplers.constant(0.0), Samplers.scale(noiseJitter2, 3.0));

                testSampler = cellFilter2;

                // Mesa height weights the plateau shape by 512/3, the coarse filter by 128/3 and
                // the cracks by -102.4/3. Shape 1, filter 0.5 and crack 1 give about 170.7 + 21.3
                // - 34.1 = 157.9.
                cracked = Samplers.add(Samplers.scale(cellsResampled, 512.0 / 3.0), Samplers.scale(cellFilter2, 128.0 / 3), Samplers.scale(invertedCracks, -102.4 / 3));
            }

            public double getSample(double x, double y, double z) {

                // The continent value is the 8-iteration fractal at 8096 units plus three times
                // the slow raise layer, quartered and clamped to -1..1. Fractal 0.2 and raise
                // noise 0.3 give (0.2 + 0.6) * 0.25 = 0.2.
                double raise, f3 = fractal1x8.getSample(x / 8096.0, y, z / 8096.0);

                raise = noise1.getSample(x / 40096.0, y, z / 40096.0);
                raise -= 0.1;

                f3 += raise * 3;

                f3 *= 0.25;

                if (f3 < -1.0) {
                    f3 = -1.0;
                } else if (f3 > 1.0) {
                    f3 = 1.0;
                }

                final double uScaledContinents = f3;

                final double xLarge = x / 8192.0;
                final double zLarge = z / 8192.0;
                double f1 = fractal1x2.getSample(xLarge, y, zLarge);
                double f2 = fractal2x2.getSample(xLarge, y, zLarge);

                // m1 ramps from 0 at a product of -0.005 to 1 at 0.1. f1 and f2 use different
                // seeds, so a strongly positive product needs both to share a sign.
                double m1 = FractalUtils.smoothStep(-0.005, 0.1, f1 * f2);
                double m2 = 0.0;
                // Plateaus are computed only when enabled. Each nested test skips the costlier
                // cellular lookups once the mask is already zero.
                if (plateaus) {
                    double xJitter = (x + noiseJitter1.getSample(x, y, z) * 5.0) / 2000.0;
                    double zJitter = (z + noiseJitter2.getSample(x, y, z) * 5.0) / 2000.0;

                    m2 = scaledFractal1x2.getSample(xJitter, y, zJitter);
                    m2 = FractalUtils.smoothStep(1.9, 2.0, m2);

                    if (m2 > 0) {
                        double sp2 = sparse2.getSample(xJitter, y, zJitter);
                        sp2 = FractalUtils.smoothStep(0.0, 0.1, sp2);
                        if (sp2 != 0) {

                            // The inverted cellular value plus the plate filter must reach about 4
                            // to count. The three factors are multiplied, so any zero factor
                            // removes the mesa at this point.
                            double sp = 1.0 - sparse.getSample(xJitter, y, zJitter);

                            sp += platFilter.getSample(xJitter, y, zJitter);

                            sp = FractalUtils.smoothStep(3.9, 4.0, sp);

                            m2 = sp * sp2 * m2;

                        } else {
                            m2 = 0;
                        }
                    }
                }

                // The continent value, reshaped by reslope and scaled to 512 height units, forms
                // the base height.
                final double cSquared = FractalUtils.reslope(uScaledContinents, 2.0, 0.005, 0.8) * 512.0;
                // Below a continent value of -0.11 the mountain mask is cut to zero, so mountains
                // stay out of low ground. Above -0.10 the mask is kept in full.
                final double uContinentsCut = FractalUtils.smoothStep(-0.11, -0.10, uScaledContinents);
                m1 *= uContinentsCut;

                final double uRollingHills = fractal1x4.getSample(x / 512.0, y, z / 512.0);
                final double rHills = uRollingHills * 50.0;

                // Only the negative part of the hills survives, clamped to -512..0. It is scaled
                // by the squared continent value, so dips deepen inland: hills -0.2 and continent
                // 0.5 give -0.2 * 0.25 * 500 = -25.
                double nrh = uRollingHills;
                if (nrh < -512.0) {
                    nrh = -512.0;
                } else if (nrh > 0.0) {
                    nrh = 0.0;
                }
                double uc = uScaledContinents;
                if (uc < 0) {
                    uc = 0;
                } else if (uc > 1) {
                    uc = 1.0;
                }
                final double nScale = uc * uc;
                nrh = nrh * nScale * 500.0;

                double mountains = 0.0;
                // Mountains are sampled only where the mask is nonzero, which spares the
                // 8-iteration fractal over the rest of the map.
                if (m1 != 0.0) {
                    final double mounts = fractal1x8.getSample(x / 2048.0, y, z / 2048.0);
                    mountains = 512.0 * m1 * mounts;
                }

                double mesas = 0.0;
                if (m2 != 0) {

                    mesas = m2 * cracked.getSample(x, y, z);

                }

                double r4 = nrh;

                // The tallest of mountains, mesas and rolling hills wins. The negative dip and the
                // continent base are then added.
                double rFinal = Math.max(mountains, mesas);
                rFinal = Math.max(rHills, rFinal);
                rFinal += r4;
                double v1 = cSquared;
                double v2 = rFinal;
                double result = v1 + v2;

                double ridges = 0.0;

                double ridgeFactor = 1.0;
                // ridgeFactor is fixed at 1, so this block always runs. The ridge fractal is read
                // with height/1024 as its y, so the ridge shape changes with altitude.
                if (ridgeFactor > 0.0) {
                    final double f = result / 512.0;
                    final double reslopeV = f * 0.5;
                    ridges = ridgeFractal2x6.getSample(x / 2048.0, reslopeV, z / 2048.0);
                    // Dividing by 1.6, keeping only the part above 0.2 rescaled by 0.8, and then
                    // taking the fourth power leaves narrow crests. Raw 1.12 gives 0.7, then
                    // 0.625, then about 0.153.
                    ridges /= 1.6;
                    if (ridges > 0.2) {
                        ridges = (ridges - 0.2) / 0.8;
                    } else {
                        ridges = 0;
                    }
                    ridges *= ridges;
                    ridges *= ridges;

                    double ridgeScale = 0.0;
                    // Ridge height depends on the current result. It is 4 from just above -4 to 0.
                    // Above 0 it rises by 5 per unit, up to 104 at 20. In (-5, -4] it is 1 +
                    // 4(result + 5). Below -5 it reaches 90 at -105; for example, -55 gives 45.
                    if (result > -4.0) {
                        if (result <= 0.0) {
                            ridgeScale = 4.0;
                        } else {
                            ridgeScale = 4.0 + Math.min(100.0, 100.0 * ((result) / 20.0));
                        }
                    } else {
                        if (result > -5.0) {
                            ridgeScale = result - -5.0;
                            ridgeScale = 1.0 + (ridgeScale * 4.0);
                        } else {
                            ridgeScale = Math.min(1.0, (result + 5.0) / -100) * 90.0;
                        }
                    }

                    result += ridges * ridgeFactor * ridgeScale;
                }

                // Fold anything above the max world height or below the
                // min world height back into range
                if (result > 512) {
                    double offset = result - 512;
                    result = 512 - offset;
                } else if (result < -128) {
                    double offset = result + 128;
                    result = -(128 + offset);
                }

                return result;
            }

            public String toString() {
                return "DefaultTerrainFractal[plateaus=" + plateaus + "]";
            }
        };

        Sampler elevation = terrain;
        Sampler estimated = elevation;

        double temperatureWidth = 32768.0;
        double temperatureHeight = 16384.0;

        Sampler temperature = new AbstractSampler(0, 1) {


            public double getSample(double x, double y, double z) {

                double result = noise1.getSample(x / temperatureWidth, 0, z / temperatureHeight);
                // normalize is given ±1/√2 as the input range. Results beyond 0..1 are clamped by
                // the checks below.
                result = FractalUtils.normalize(result, -INV_SQRT2, INV_SQRT2);

                if (result < 0) {
                    return 0.0;
                } else if (result > 1) {
                    return 1.0;
                }
                return result;

            }

            public String toString() {
                return "TemperatureRemapping[" + temperatureWidth + ", " + temperatureHeight + "]";
            }
        };


        // Remap [-1, 1] to [0, 1] and clamps
        double weatherWidth = 16384.0;
        double weatherHeight = 32768.0;
        Sampler weather = new AbstractSampler(0, 1) {


            public double getSample(double x, double y, double z) {

                // Weather uses noise2 with the temperature widths swapped, so it stretches along z
                // rather than x.
                double result = noise2.getSample(x / weatherWidth, 0, z / weatherHeight);
                result = FractalUtils.normalize(result, -INV_SQRT2, INV_SQRT2);

                if (result < 0) {
                    return 0.0;
                } else if (result > 1) {
                    return 1.0;
                }
                return result;

            }

            public String toString() {
                return "WeatherRemapping[" + weatherWidth + ", " + weatherHeight + "]";
            }
        };


        final double snowLine = 618;
        final double treeLine = 618;
        final double deepWater = 28;
        Sampler soilQuality = new AbstractSampler(0, 1) {

            public double getSample(double x, double y, double z) {

                // Soil sums noise1 at 16 and 128 units and ignores y, so the snow and water values
                // appear only in toString. The sum is normalized against twice ±1/√2 and then
                // clamped.
                double result1 = noise1.getSample(x / 16.0, 0, z / 16.0);
                double result2 = noise1.getSample(x / 128.0, 0, z / 128.0);

                double result = FractalUtils.normalize(result1 + result2,
                        -2 * INV_SQRT2, 2 * INV_SQRT2);

                if (result < 0) {
                    return 0.0;
                } else if (result > 1) {
                    return 1.0;
                }
                return result;
            }

            public String toString() {
                return "SoilQuality[" + snowLine + ", " + deepWater + "]";
            }
        };

        // Vegetation reuses noise1 under three-level turbulence at 1024-unit scale, with a zero
        // vertical factor.
        Sampler vegetationLevel = new Turbulence(noise1, 3);
        vegetationLevel = Samplers.resample(vegetationLevel,
                1.0 / 1024.0, 0, 1.0 / 1024.0);

        // Water level 128 shifts folded terrain from -128..512 up to 0..640, which matches the
        // clamps below.
        Sampler waterLevel = Samplers.constant(128);

        // The estimate is the same terrain sampler, so both elevations get the same offset and
        // clamp.
        Sampler estimatedElevation = Samplers.add(estimated, waterLevel);
        estimatedElevation = Samplers.clamp(estimatedElevation, 0, 640);

        elevation = Samplers.clamp(Samplers.add(elevation, waterLevel), 0, 640);

        estimatedElevation = Samplers.clamp(estimatedElevation, 0, 640);

        return new DefaultWorldFractal(estimatedElevation, elevation, waterLevel, temperature, weather, soilQuality, vegetationLevel);
    }

}
