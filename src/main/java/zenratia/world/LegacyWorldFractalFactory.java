/*
 * Builds the terrain and climate samplers for a world from a seed, using one of several hand-tuned
 * recipes chosen by name. create reads the name and seed from a WorldInfo and hands off to one
 * builder. Each builder wires noise samplers into an exact elevation, an estimated elevation, a
 * constant water level, temperature, weather and vegetation, then passes them to a
 * DefaultWorldFractal. The builders only assemble sampler graphs; any per-point work happens
 * later, inside the getSample methods of the anonymous samplers, when the returned fractal is
 * queried. The only state shared between calls is the static name table.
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
import com.simsilica.mathd.Vec3d;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates a new WorldFractal configured with a particular
 *  seed and one of a few hardcoded configurations.
 */
public class LegacyWorldFractalFactory {

    static Logger log = LoggerFactory.getLogger(LegacyWorldFractalFactory.class);

    /**
     * These are the names create recognizes, in the order getFractalTypes reports them. A name
     * added here without a matching case in create still builds the plateau default, because
     * create's default branch catches every unknown name.
     */
    private static String[] fractalTypes = new String[] {
                                                 "default"
                                                 ,"default2"
                                                 ,"sample"
                                                 ,"sine"
                                                 ,"flat"
                                            };


    /**
     * Returns a fixed-size list view over the shared static array. Calls to add and remove throw,
     * while set writes straight into the table that every later caller sees.
     */
    public static List<String> getFractalTypes() {
        return Arrays.asList(fractalTypes);
    }

    /**
     * Chooses a builder by the world's fractal name and passes the world's seed along. "default2"
     * and any unrecognized name both fall through to createDefault with plateaus on, so a
     * misspelled name quietly yields that world instead of failing. A null name throws
     * NullPointerException, because a Java switch on a String dereferences it.
     */
    public static WorldFractal create( WorldInfo info ) {
        switch(info.getFractalName()) {
            case "sine":
                return sineWaves(info.getSeed());
            case "sample":
                return createSample(info.getSeed());
            case "flat":
                return createFlat(info.getSeed());
            case "default":
                // Builds the same terrain as "default2" with plateaus off, so each terrain sample
                // skips the whole plateau stage.
                return createDefault(info.getSeed(), false);
            case "default2":
            default:
                return createDefault(info.getSeed(), true);
        }
    }

    /**
     * Builds hills and basins from two crossed sine waves whose period depends on the seed rather
     * than on noise, plus the same noise climate and vegetation the other builders use. Elevation
     * runs from 0 to 640 and the water level is fixed at 0.
     */
    public static WorldFractal sineWaves( long seed ) {

        // The sin of the x and z values times each other produces
        // zero crossings along both the x and z axis.
        Sampler sinX = Samplers.sin(Samplers.dot(Vec3d.UNIT_X));
        Sampler sinZ = Samplers.sin(Samplers.dot(Vec3d.UNIT_Z));
        // The product of the two sines is zero along every line where either sine is zero. This
        // cuts the surface into square cells whose signs alternate like a checkerboard.
        Sampler combined = Samplers.mult(sinX, sinZ);
        Sampler pow = Samplers.mult(combined, combined); // combined ^ 2
        // Cubing keeps each cell's sign but flattens values near zero: 0.5 becomes 0.125 while 1
        // stays 1. Cells therefore get broad low margins and sharper centers.
        pow = Samplers.mult(pow, combined); // combined ^ 3

        // Higher numbers give larger features
        double width = 256L * (seed != 0 ? seed : 1);

        // Scaling x and z by PI/width makes each sine cross zero every width units. For example,
        // seed 0 or 1 gives a width of 256 and seed 3 gives 768; zero is replaced by 1 so the
        // width is never 0. Neither sine reads y, because only the x and z dot products feed them.
        Sampler resampled = Samplers.resample(pow, Math.PI/width, 1.0, Math.PI/width);
        Sampler base = resampled;

        // Negative values are scaled to 128 and positive ones to 512,
        // then everything is raised by 128
        Sampler elevation = new AbstractSampler(0, 512) {
            @Override
            public double getSample(double x, double y, double z) {
                // The base value lies in -1..1, and the asymmetric scaling below maps it as
                // follows: -1 goes to -128+128 = 0, 0 goes to 128, and 1 goes to 512+128 = 640.
                // Basins are therefore shallower than the hills are tall.
                double e = base.getSample(x, y, z);
                if( e < 0 )
                    e *= 128;
                else
                 e *= 512;
                e += 128;
                return e;
            }
            public String toString() {
                return "ElevationRemapping[]";
            }
        };
        // The estimated elevation here is the exact elevation itself, with no cheaper
        // approximation.
        Sampler estimated = elevation;

        double temperatureWidth = 1024 * 32;
        double temperatureHeight = 1024 * 16;
        // A y scale of 0 makes temperature ignore height. The unequal x and z scales stretch its
        // bands, so one noise unit spans 32768 along x but 16384 along z.
        resampled = Samplers.resample(new PerlinNoise(seed), 1/temperatureWidth, 0, 1/temperatureHeight);
        // Adding 1 and halving maps noise from -1..1 into 0..1; for example, -0.4 becomes 0.3.
        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        double wetnessWidth = 1024 * 16;
        double wetnessHeight = 1024 * 32;
        // Seeding with seed+1 keeps wetness apart from the temperature noise, and the axis stretch
        // is swapped relative to temperature.
        resampled = Samplers.resample(new PerlinNoise(seed+1), 1/wetnessWidth, 0, 1/wetnessHeight);
        // The raw -1..1 wetness is kept separately because vegetation mixes it in before the 0..1
        // remap.
        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(unnormalizedWetness, Samplers.constant(1)), 0.5);

        // The wetness is mixed into the vegetation so that dry areas
        // tend to be less full and wet areas tend to be more full.
        resampled = Samplers.resample(new PerlinNoise(seed), 1/16d, 1, 1/16d);
        // Three layers of the same seeded noise, with features of 16, 128 and 1024 units, give
        // fine, medium and broad variation in plant density.
        Sampler veg1 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/128d, 1, 1/128d);
        Sampler veg2 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/1024d, 1, 1/1024d);
        Sampler veg3 = resampled;
        Sampler veg = Samplers.scale(Samplers.add(veg1, veg2), 0.5);
        // Averaging twice weights the layers unevenly: veg1 and veg2 each count a quarter and veg3
        // counts a half.
        veg = Samplers.scale(Samplers.add(veg, veg3), 0.5);
        // Half the raw wetness is then added. For example, a layer mix of 0.2 with wetness -0.6
        // gives -0.1, which the clamp below turns into 0.
        veg = Samplers.add(veg, Samplers.scale(unnormalizedWetness, 0.5));
        // vegBase gets its own local because veg is reassigned, and the anonymous sampler can only
        // read effectively final locals.
        Sampler vegBase = veg;
        double snowLine = 500;
        double treeLine = 500;
        double deepWater = -100;
        veg = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // The vegetation should be 0 out in
                    // the snow and in deep water.
                    double height = y;
                    // Here y is the queried height, not a coordinate fed to the noise. Heights
                    // above the snow line or below deep water get no vegetation at all.
                    if( height > snowLine ) {
                        return 0;
                    }
                    if( height < deepWater ) {
                        return 0;
                    }
                    // The base is always read at y 0, so density varies only across the map;
                    // height can only gate it or halve it.
                    double result = vegBase.getSample(x, 0, z);
                    // Between deep water and 0, density is halved; for example, y -50 with a base
                    // of 0.6 gives 0.3.
                    if( height < 0 ) {
                        result *= 0.5;
                    }
                    return result;
                }
                public String toString() {
                    return "VegRemapping[" + snowLine + ", " + treeLine + ", " + deepWater + "]";
                }
            };
        // The clamp removes the negative values that the added wetness can produce and caps sums
        // above 1.
        veg = Samplers.clamp(veg, 0, 1);

        // The water level is 0 here, the same height as the lowest basin floors of the sine
        // elevation.
        Sampler waterLevel = Samplers.constant(0);

        // The samplers are passed in the constructor's fixed order; the final argument is null in
        // every builder in this class.
        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, veg, null);
    }

    /**
     * Builds a perfectly level world whose height is the seed itself, with the usual noise-based
     * climate and vegetation.
     */
    public static WorldFractal createFlat( long seed ) {
        // The seed is clamped to 1..672 before anything uses it: 0 becomes 1 and 1000 becomes 672.
        // The climate noise below is seeded with the clamped value too, so every seed above 672
        // gives an identical world.
        seed = Math.min(672, Math.max(1, seed));

        // Every point has the same height, so elevation and estimate coincide.
        Sampler elevation = Samplers.constant(seed);
        Sampler estimated = elevation;

        double temperatureWidth = 1024 * 32;
        double temperatureHeight = 1024 * 16;
        // The temperature setup matches sineWaves, except that it is seeded by the clamped seed.
        Sampler resampled = Samplers.resample(new PerlinNoise(seed), 1/temperatureWidth, 0, 1/temperatureHeight);
        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        double wetnessWidth = 1024 * 16;
        double wetnessHeight = 1024 * 32;
        resampled = Samplers.resample(new PerlinNoise(seed+1), 1/wetnessWidth, 0, 1/wetnessHeight);
        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(unnormalizedWetness, Samplers.constant(1)), 0.5);

        // The wetness is mixed into the vegetation so that dry areas
        // tend to be less full and wet areas tend to be more full.
        resampled = Samplers.resample(new PerlinNoise(seed), 1/16d, 1, 1/16d);
        Sampler veg1 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/128d, 1, 1/128d);
        Sampler veg2 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/1024d, 1, 1/1024d);
        Sampler veg3 = resampled;
        Sampler veg = Samplers.scale(Samplers.add(veg1, veg2), 0.5);
        veg = Samplers.scale(Samplers.add(veg, veg3), 0.5);
        // The weighting matches sineWaves: a quarter each of the fine and medium layers, half of
        // the broad one, plus half the raw wetness.
        veg = Samplers.add(veg, Samplers.scale(unnormalizedWetness, 0.5));
        Sampler vegBase = veg;
        double snowLine = 500;
        double treeLine = 500;
        double deepWater = -100;
        veg = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // The vegetation should be 0 out in
                    // the snow and in deep water.
                    double height = y;
                    if( height > snowLine ) {
                        return 0;
                    }
                    if( height < deepWater ) {
                        return 0;
                    }
                    // Read at y 0, so the flat height only decides whether density is zero, halved
                    // or kept.
                    double result = vegBase.getSample(x, 0, z);
                    if( height < 0 ) {
                        result *= 0.5;
                    }
                    return result;
                }
                public String toString() {
                    return "VegRemapping[" + snowLine + ", " + treeLine + ", " + deepWater + "]";
                }
            };
        veg = Samplers.clamp(veg, 0, 1);

        // The water level sits at 0, below the minimum flat height of 1, so the level ground
        // always lies above it.
        Sampler waterLevel = Samplers.constant(0);

        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, veg, null);
    }


    /**
     * Builds rolling terrain by summing two smooth large-scale fractals, a very broad raise and a
     * finer bump layer, then lifts everything by a water level of 128. The estimate keeps only the
     * smooth part, while the exact elevation adds the bumps.
     */
    public static WorldFractal createSample( long seed ) {
        Sampler noise1 = new PerlinNoise(seed);
        Sampler noise2 = new PerlinNoise(seed+1);

        // Each of the two fractals runs two iterations, against the eight used for the bump layer
        // further down.
        FractalSum fractal1 = new FractalSum(noise1);
        fractal1.setFrequencyIterations(2);
        FractalSum fractal2 = new FractalSum(noise2);
        fractal2.setFrequencyIterations(2);

        // The two independent fractals are added over 4096-unit features, so their sum can reach
        // about twice the range of either one alone.
        Sampler resampled = Samplers.resample(fractal1, 1/4096d, 1, 1/4096d);
        Sampler resampled2 = Samplers.resample(fractal2, 1/4096d, 1, 1/4096d);
        resampled = Samplers.add(resampled, resampled2);

        double raiseWidth = 40096;
        double raiseHeight = 40096;
        // The raise noise spans 40096 units. Subtracting 0.1 biases it downward, and scaling by 3
        // lets it outweigh the other layers, so broad regions are lifted or sunk as a whole.
        Sampler raise = Samplers.resample(noise1, 1/raiseWidth, 1, 1/raiseHeight);
        raise = Samplers.subtract(raise, Samplers.constant(0.1));
        resampled = Samplers.add(resampled, Samplers.scale(raise, 3));

        // The estimate is the smooth base scaled by 200, while the exact elevation adds the
        // eight-iteration bumps scaled by 150 on top of it.
        Sampler estimatedElevation = Samplers.scale(resampled, 200);
        Sampler bumpier = new FractalSum(noise1, 8);
        // The z scale is 1/1024.4 rather than 1/1024, so bump features are very slightly stretched
        // along z compared with x.
        bumpier = Samplers.resample(bumpier, 1/1024d, 1, 1/1024.4);
        bumpier = Samplers.scale(bumpier, 150);
        Sampler elevation = Samplers.add(estimatedElevation, bumpier);

        // The clamp bounds the value first, so reflect with limits -128 and 512 only ever receives
        // values between -188 and 1000.
        elevation = Samplers.clamp(elevation, -188, 1000);
        elevation = Samplers.reflect(elevation, -128, 512);

        double temperatureWidth = 1024 * 32;
        double temperatureHeight = 1024 * 16;
        // Temperature and weather reuse noise1 and noise2 rather than building fresh seeded noise.
        resampled = Samplers.resample(noise1, 1/temperatureWidth, 0, 1/temperatureHeight);
        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        double weatherWidth = 1024 * 16;
        double weatherHeight = 1024 * 32;
        resampled = Samplers.resample(noise2, 1/weatherWidth, 0, 1/weatherHeight);
        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        resampled = Samplers.resample(new PerlinNoise(seed), 1/16d, 1, 1/16d);
        Sampler veg1 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/128d, 1, 1/128d);
        Sampler veg2 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/1024d, 1, 1/1024d);
        Sampler veg3 = resampled;
        // Vegetation here is the plain average of the 16- and 128-unit layers; unlike sineWaves
        // and createFlat, no wetness is added.
        Sampler veg = Samplers.scale(Samplers.add(veg1, veg2), 0.5);
        Sampler vegBase = veg;
        double snowLine = 500;
        double treeLine = 500;
        double deepWater = -100;
        veg = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // The vegetation should be 0 out in
                    // the snow and in deep water.
                    double height = y;
                    if( height > snowLine ) {
                        return 0;
                    }
                    if( height < deepWater ) {
                        return 0;
                    }
                    double result = vegBase.getSample(x, 0, z);
                    if( height < 0 ) {
                        result *= 0.5;
                    }
                    return result;
                }
                public String toString() {
                    return "VegRemapping[" + treeLine + ", " + deepWater + "]";
                }
            };
        veg = Samplers.clamp(veg, 0, 1);

        // The 128 water level is added to both elevations below, so a raw height of 0 lands
        // exactly on the water line.
        Sampler waterLevel = Samplers.constant(128);

        estimatedElevation = Samplers.add(estimatedElevation, waterLevel);
        // Only the estimate is clamped to 0..640; the exact elevation gets the shift but no clamp.
        estimatedElevation = Samplers.clamp(estimatedElevation, 0, 640);
        elevation = Samplers.add(elevation, waterLevel);

        return new DefaultWorldFractal(estimatedElevation, elevation, waterLevel, temperature, weather, veg, null);
    }

    /**
     * Builds the main terrain. One hand-written sampler computes continents, hills, mountains,
     * plateau craters and ridges for each point and folds the result into -128..512. The builder
     * then lifts that by the 128 water level and clamps it to 0..640. The plateaus flag switches
     * the plateau stage on or off.
     */
    public static WorldFractal createDefault( long seed, boolean plateaus ) {
        Sampler noise1 = new PerlinNoise(seed);
        Sampler noise2 = new PerlinNoise(seed+1);

        // The whole terrain is computed directly in a single sampler
        // so that the intermediate values can be tweaked easily.
        Sampler terrain = new AbstractSampler(-128, 640) {
            // These fields are built once per world and shared by every getSample call, so none of
            // them may depend on the point being sampled.
            private Sampler fractal1x2 = new FractalSum(noise1, 2);
            private Sampler fractal1x3 = new FractalSum(noise1, 3);
            private Sampler fractal1x4 = new FractalSum(noise1, 4);
            private Sampler fractal1x5 = new FractalSum(noise1, 5);
            private Sampler fractal1x6 = new FractalSum(noise1, 6);
            private Sampler fractal1x8 = new FractalSum(noise1, 8);
            private Sampler fractal2x2 = new FractalSum(noise2, 2);
            private RidgeFractal ridgeFractal1x6 = new RidgeFractal(noise1);
            private RidgeFractal ridgeFractal2x6 = new RidgeFractal(noise2);
            // Every cellular sampler and filter below uses the world seed, so changing the seed
            // reshapes craters, sparse sites and plateau filters together.
            private long cellSeed = seed;
            private Sampler cellNoise = new CellularNoise(cellSeed);
            private Sampler invCellNoise = new InvertedCellularNoise(cellSeed, true);
            private Sampler sparse = new CellularNoise(cellSeed);
            private Sampler sparse2 = new InvertedCellularNoise(cellSeed, true);
            // fractal1x2 is read at a quarter of the coordinates and multiplied by 8. It marks
            // candidate plateau sites and also feeds platFilter.
            private Sampler scaledFractal1x2 = Samplers.scale(Samplers.resample(fractal1x2, 0.25, 1, 0.25), 8);
            private Sampler platFilter = new CellularFilter(cellSeed, scaledFractal1x2);

            // Some weird jitter to shift the location of plateaus
            double jitterFrequency = 0.2;
            // The jitter noise is read at a fifth of the coordinates. Java runs field initializers
            // and instance blocks in textual order, so the block below sees these fields already
            // set; moving the block above them would leave them null.
            Sampler noiseJitter1 = Samplers.resample(noise1, jitterFrequency, 1, jitterFrequency);
            Sampler noiseJitter2 = Samplers.resample(noise2, jitterFrequency, 1, jitterFrequency);

            Sampler cracked;
            Sampler testSampler;

            {
                // Create cell noise for craters
                Sampler cells = new InvertedCellularNoise(cellSeed, true);
                // smoothStep turns the cell values into a mask that is 0 at or below 0.1 and 1 at
                // or above 0.25, blending in between.
                cells = Samplers.smoothStep(0.1, 0.25, cells);
    
                // Filter for the cells.
                Sampler cellFilter = new CellularFilter(cellSeed, fractal1x2);
                cellFilter = Samplers.reflect(cellFilter, 0.3, 1);
    
                // The masked, filtered cells are resampled to 512-unit features to form the crater
                // layer.
                Sampler cellsResampled = Samplers.resample(Samplers.mult(cells, cellFilter), 1/512d, 1, 1/512d);

                // The crater layer is offset in x and z by jitter scaled by 5, and not at all in
                // y, so cell edges wobble instead of running straight.
                cellsResampled = Samplers.offset(cellsResampled, Samplers.scale(noiseJitter1, 5), Samplers.constant(0), Samplers.scale(noiseJitter2, 5));

                // Interesting big random heartbeat craters.
                Sampler cells2 = Samplers.smoothStep(0.01, 0.02, new InvertedCellularNoise(cellSeed, true));

                // The narrow 0.01..0.02 step keeps only thin outlines, and they are used at two
                // sizes. Subtracting each from 1 inverts it, and max merges the 256- and 64-unit
                // patterns.
                Sampler bigCracks = Samplers.resample(cells2, 1/256d, 1, 1/256d);
                bigCracks = Samplers.subtract(Samplers.constant(1), bigCracks);
    
                Sampler smallerCracks = Samplers.resample(cells2, 1/64d, 1, 1/64d);
                smallerCracks = Samplers.subtract(Samplers.constant(1), smallerCracks);
    
                Sampler cracks = Samplers.max(smallerCracks, bigCracks);
                Sampler invertedCracks = cracks;
                Sampler crackNoise = Samplers.resample(fractal1x2, 1/64d, 1, 1/64d);
                // The crack noise is mapped into 0..1, as with temperature, so crack depth fades
                // in and out along each crack.
                crackNoise = Samplers.scale(Samplers.add(crackNoise, Samplers.constant(1)), 0.5);
                invertedCracks = Samplers.mult(invertedCracks, crackNoise);
    
                // Multiplying by the crater layer confines the cracks to the crater cells.
                invertedCracks = Samplers.mult(invertedCracks, cellsResampled);
    
                Sampler cellFilter2 = new CellularFilter(cellSeed, fractal1x2);
                Sampler cellFilterResampled = Samplers.resample(cellFilter2, 1/256d, 1, 1/256d);
                // This is the second filter layer, at 256-unit features, jittered by 3 rather than
                // 5.
                cellFilterResampled = Samplers.offset(cellFilterResampled, Samplers.scale(noiseJitter1, 3), Samplers.constant(0), Samplers.scale(noiseJitter2, 3));
                testSampler = cellFilterResampled;
                // The three layers are summed with weights of about 170.7 for the craters, 42.7
                // for the filter and -34.1 for the cracks. Cracks therefore cut downward into the
                // raised crater floors.
                cracked = Samplers.add(new Sampler[] {
                                       Samplers.scale(cellsResampled, 1024/6d),
                                       Samplers.scale(cellFilterResampled, 256/6d),
                                       Samplers.scale(invertedCracks, 512/-15d)});
            }

            // Computes the raw height of one point in stages. Each stage feeds the next, so
            // reordering them changes the terrain.
            @Override
            public double getSample(double x, double y, double z) {
                double f3 = fractal1x8.getSample(x / 8096, y, z / 8096);
                double raise = noise1.getSample(x / 40096, y, z / 40096);
                raise -= 0.1;
                f3 += raise * 3;
    
                // The continent value is the 8096-unit fractal plus three times the shifted raise,
                // scaled by 0.25 and clamped to -1..1. For example, a fractal of 0.4 and a raise
                // of 0.3 give 0.4 + 0.2*3 = 1.0, which scales to 0.25.
                f3 *= 0.25;
                if( f3 < -1 )
                    f3 = -1;
                else if( f3 > 1 )
                    f3 = 1;
                double unscaledContinents = f3;

                double xLarge = x/8192;
                double zLarge = z/8192;
                double f1 = fractal1x2.getSample(xLarge, y, zLarge);
                double f2 = fractal2x2.getSample(xLarge, y, zLarge);
                // The mountain mask uses the product of two independent fractals over 8192 units.
                // It is 0 when the product is at or below -0.005 and 1 at or above 0.1, so
                // mountains fill the areas where both fractals clearly share a sign.
                double mix1 = FractalUtils.smoothStep(-0.005, 0.1, f1 * f2);

                // We make a little square grid across the world that gives us
                // the locations of possible plateaus.  We then jitter where
                // plateaus can occur based on another noise value.  After that
                // we'll check some sparse noise to see if this is a valid
                // location for a plateau.
                double xJitter = (x + noiseJitter1.getSample(x, y, z) * 5) / 2000;
                // Each coordinate is shifted by jitter scaled by 5 and then divided by 2000, so
                // plateau sites are laid out on a 2000-unit scale with slightly wobbling
                // placement.
                double zJitter = (z + noiseJitter2.getSample(x, y, z) * 5) / 2000;

                // The peaks of the scaled fractal give the possible plateau
                // sites.  A cellular filter then randomly excludes some of
                // those sites.
                double sp1 = 0;
                double fCheck = 0;
                // When plateaus is false, fCheck stays 0, the whole block below is skipped and m2
                // ends up 0.
                if( plateaus ) {
                    fCheck = scaledFractal1x2.getSample(xJitter, y, zJitter);
                    // scaledFractal1x2 is eight times the fractal, so fCheck rises from 0 to 1 as
                    // the fractal goes from 0.2375 to 0.25. Points below that range skip every
                    // cellular lookup.
                    fCheck = FractalUtils.smoothStep(1.9, 2, fCheck);
                }
                if( fCheck > 0 ) {
                    // Now we check near our jittered location if there
                    // are any sparse locations allowing the possibility
                    // of a plateau.
                    double sp2 = sparse2.getSample(xJitter, y, zJitter);
                    // sp2 softly masks the sparse sites from 0 to 1 over 0..0.1. When it is
                    // exactly 0, the sparse and filter lookups are skipped.
                    sp2 = FractalUtils.smoothStep(0.0, 0.1, sp2);

                    if( sp2 != 0 ) {
                        sp1 = 1 - sparse.getSample(xJitter, y, zJitter);
            
                        // Filter that by a cellular filter.
                        sp1 += platFilter.getSample(xJitter, y, zJitter);
                        // step with edge 4 turns the sum of inverted sparse noise and filter into
                        // a hard cut. Multiplying by sp2 and fCheck then softens its edges into
                        // the 0..1 plateau mask.
                        sp1 = FractalUtils.step(4, sp1);

                        sp1 = sp1 * sp2 * fCheck;
                    }
                }
    
                double m2 = sp1;

                double m1 = mix1;
                double r1 = 0;
    
                double uScaledContinents = unscaledContinents;
                // reslope reshapes the continent value, and scaling by 512 turns it into the base
                // height that every other stage rides on.
                double cSquared = FractalUtils.reslope(uScaledContinents, 2, 0.005, 0.8);
                cSquared *= 512;
    
                // Keep mountains out of the low continent areas
                double uContinentsCut = FractalUtils.smoothStep(-0.11, -0.10, uScaledContinents);
                m1 *= uContinentsCut;
                
                double uRollingHills = fractal1x4.getSample(x/512, y, z/512);
            
                // Hills add 50 times the four-iteration fractal over 512-unit features, dips
                // included.
                double rHills = uRollingHills * 50;

                // Only the negative part of the hill fractal is kept for valleys. It is weighted
                // by the continent value clamped to 0..1 and squared, then by 500. For example,
                // hills of -0.2 at a continent value of 0.5 give -0.2*0.25*500 = -25, so valleys
                // deepen on high continents and vanish at or below continent 0.
                double nrh = uRollingHills;
                if( nrh < -512 ) {
                    nrh = -512;
                } else if( nrh > 0 ) {
                    nrh = 0;
                }
                double uc = unscaledContinents;
                if( uc < 0 ) {
                    uc = 0;
                } else if( uc > 1 ) {
                    uc = 1;
                }
                double nScale = uc * uc;
                nrh = nrh * nScale;
                nrh *= 500;
    
               // Mountains are sampled only where the mask is nonzero, which skips an
               // eight-iteration lookup elsewhere. Their height is 512 times the 2048-unit fractal
               // times the mask.
               if( m1 != 0 ) {
                   double mounts = fractal1x8.getSample(x / 2048, y, z / 2048);
                   mounts *= 512 * m1;
                   r1 = mounts;
               }

               double r2 = 0;
               // Plateau craters are read only where m2 is nonzero, and m2 scales them so they
               // fade at the edges of each site.
               if( m2 != 0 ) {
                   r2 = cracked.getSample(x, y, z);
                   r2 *= m2;
               }
               double r3 = rHills;

                double r4 = nrh;
                // The tallest of mountains, plateaus and hills wins at each point rather than all
                // three being summed, and the valley term is then added. For example, r1 80, r2 0,
                // r3 -20 and r4 -25 give 55.
                double rFinal = Math.max(r1, r2);
                rFinal = Math.max(r3, rFinal);
                rFinal += r4;
    
                double v1 = cSquared;
                double v2 = rFinal;
                double result = v1 + v2;

                double ridgeFactor = 1.0;

                // Adding in some mountainous ridges.  Right now, the ridgeFactor is
                // always 1.
                if( ridgeFactor > 0 ) {
                    // Passing height/512 as y makes the ridge pattern shift with elevation, so
                    // ridges at different heights do not line up.
                    double ridgeInput = result/512;
                    double ridges = ridgeFractal2x6.getSample(x/2048, ridgeInput, z/2048);

                    ridges /= 1.6;
                    if( ridges > 0.2 ) {
                        // After dividing by 1.6, values above 0.2 are remapped to 0..1 and raised
                        // to the fourth power. For example, a raw 1.28 becomes 0.8, then 0.75,
                        // then about 0.316; anything at or below 0.2 adds nothing.
                        ridges = (ridges - 0.2) / 0.8;
                    } else {
                        ridges = 0;
                    }
                    // Raise to the fourth power
                    ridges *= ridges;
                    ridges *= ridges;
    
                    // The ridge scale depends on the elevation
                    double ridgeScale = 0;
                    // Ridge scale depends on height. Just above -4 up to 0 it is 4; above 0 it
                    // grows by 5 per unit to a cap of 104 at 20 (10 gives 54). Above -5 up to -4
                    // it climbs from 1 to 5 (-4.5 gives 3). At -5 and below it grows from 0 by 0.9
                    // per unit to 90 at -105 (-55 gives 45).
                    if( result > -4 ) {
                        if( result <= 0 ) {
                            ridgeScale = 4;
                        } else {
                            double maxRidge = 100;
                            ridgeScale = 4 + Math.min(maxRidge, maxRidge * (result/20));
                        }
                    } else if( result > -5 ) {
                        ridgeScale = result - -5; // 0 - 1
                        ridgeScale = 1 + ridgeScale * 4;
                    } else {
                        ridgeScale = Math.min(1, (result+5) / -100) * 90;
                    }
                    result += ridges * ridgeFactor * ridgeScale;
                }

                // Values that stray past the limits are reflected
                // back into range.
                if( result > 512 ) {
                    // A single fold pulls overshoots back into range. Above 512 the result becomes
                    // 1024 minus the value (600 gives 424); below -128 it becomes -256 minus the
                    // value (-150 gives -106).
                    double offset = result - 512;
                    result = 512 - offset;
                } else if( result < -128 ) {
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

        double temperatureWidth = 1024 * 32;
        double temperatureHeight = 1024 * 16;
        Sampler resampled = Samplers.resample(noise1, 1/temperatureWidth, 0, 1/temperatureHeight);
        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        double weatherWidth = 1024 * 16;
        double weatherHeight = 1024 * 32;
        resampled = Samplers.resample(noise2, 1/weatherWidth, 0, 1/weatherHeight);
        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        resampled = Samplers.resample(new PerlinNoise(seed), 1/16d, 1, 1/16d);
        Sampler veg1 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/128d, 1, 1/128d);
        Sampler veg2 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/1024d, 1, 1/1024d);
        // Vegetation is the average of the 16- and 128-unit layers.
        Sampler veg = Samplers.scale(Samplers.add(veg1, veg2), 0.5);
        Sampler vegBase = veg;
        double snowLine = 618;
        double treeLine = 618;
        // -100 + 92 + 36 = 28, so vegetation is zero below height 28 and above 618 in this
        // builder.
        double deepWater = -100 + 92 + 36;
        veg = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // The vegetation should be 0 out in
                    // the snow and in deep water.
                    double height = y;
                    if( height > snowLine ) {
                        return 0;
                    }
                    if( height < deepWater ) {
                        return 0;
                    }
                    double result = vegBase.getSample(x, 0, z);
                    if( height < 0 ) {
                        result *= 0.5;
                    }
                    return result;
                }
                public String toString() {
                    return "VegRemapping[" + snowLine + ", " + deepWater + "]";
                }
            };
        veg = Samplers.clamp(veg, 0, 1);

        Sampler waterLevel = Samplers.constant(128);

        estimated = Samplers.add(estimated, waterLevel);
        estimated = Samplers.clamp(estimated, 0, 640);
        // Raw terrain in -128..512 plus 128 lands in 0..640, and the clamp catches any value the
        // single fold did not bring back into range.
        elevation = Samplers.clamp(Samplers.add(elevation, waterLevel), 0, 640);

        estimated = Samplers.clamp(estimated, 0, 640);

        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, veg, null);
    }

    /**
     * Computes the same per-point terrain as createDefault with different settings. Continents and
     * mountains use six-iteration fractals scaled by 600, the plateau crater weights are 200, 50
     * and -40, and valleys are clamped at -600. There is no ridge stage, so only the fold bounds
     * the result before the water shift and clamp.
     */
    public static WorldFractal createDefaultOlder( long seed, boolean plateaus ) {
        Sampler noise1 = new PerlinNoise(seed);
        Sampler noise2 = new PerlinNoise(seed+1);

        // The whole terrain is computed directly in a single sampler
        // so that the intermediate values can be tweaked easily.
        Sampler terrain = new AbstractSampler(-128, 640) {
            private Sampler fractal1x2 = new FractalSum(noise1, 2);
            private Sampler fractal1x3 = new FractalSum(noise1, 3);
            private Sampler fractal1x4 = new FractalSum(noise1, 4);
            private Sampler fractal1x5 = new FractalSum(noise1, 5);
            private Sampler fractal1x6 = new FractalSum(noise1, 6);
            private Sampler fractal2x2 = new FractalSum(noise2, 2);
            private long cellSeed = seed;
            private Sampler cellNoise = new CellularNoise(cellSeed);
            private Sampler invCellNoise = new InvertedCellularNoise(cellSeed, true);
            private Sampler sparse = new CellularNoise(cellSeed);
            private Sampler sparse2 = new InvertedCellularNoise(cellSeed, true);
            private Sampler scaledFractal1x2 = Samplers.scale(Samplers.resample(fractal1x2, 0.25, 1, 0.25), 8);
            private Sampler platFilter = new CellularFilter(cellSeed, scaledFractal1x2);

            // Some weird jitter to shift the location of plateaus
            double jitterFrequency = 0.2;
            Sampler noiseJitter1 = Samplers.resample(noise1, jitterFrequency, 1, jitterFrequency);
            Sampler noiseJitter2 = Samplers.resample(noise2, jitterFrequency, 1, jitterFrequency);

            Sampler cracked;
            Sampler testSampler;

            {
                // Create cell noise for craters
                Sampler cells = new InvertedCellularNoise(cellSeed, true);
                cells = Samplers.smoothStep(0.1, 0.25, cells);
    
                // Filter for the cells.
                Sampler cellFilter = new CellularFilter(cellSeed, fractal1x2);
                cellFilter = Samplers.reflect(cellFilter, 0.3, 1);
    
                Sampler cellsResampled = Samplers.resample(Samplers.mult(cells, cellFilter), 1/512d, 1, 1/512d);

                cellsResampled = Samplers.offset(cellsResampled, Samplers.scale(noiseJitter1, 5), Samplers.constant(0), Samplers.scale(noiseJitter2, 5));

                // Interesting big random heartbeat craters.
                Sampler cells2 = Samplers.smoothStep(0.01, 0.02, new InvertedCellularNoise(cellSeed, true));

                Sampler bigCracks = Samplers.resample(cells2, 1/256d, 1, 1/256d);
                bigCracks = Samplers.subtract(Samplers.constant(1), bigCracks);
    
                Sampler smallerCracks = Samplers.resample(cells2, 1/64d, 1, 1/64d);
                smallerCracks = Samplers.subtract(Samplers.constant(1), smallerCracks);
    
                Sampler cracks = Samplers.max(smallerCracks, bigCracks);
                Sampler invertedCracks = cracks;
                Sampler crackNoise = Samplers.resample(fractal1x2, 1/64d, 1, 1/64d);
                crackNoise = Samplers.scale(Samplers.add(crackNoise, Samplers.constant(1)), 0.5);
                invertedCracks = Samplers.mult(invertedCracks, crackNoise);
    
                invertedCracks = Samplers.mult(invertedCracks, cellsResampled);
    
                Sampler cellFilter2 = new CellularFilter(cellSeed, fractal1x2);
                Sampler cellFilterResampled = Samplers.resample(cellFilter2, 1/256d, 1, 1/256d);
                cellFilterResampled = Samplers.offset(cellFilterResampled, Samplers.scale(noiseJitter1, 3), Samplers.constant(0), Samplers.scale(noiseJitter2, 3));
                testSampler = cellFilterResampled;
                // These plateau crater weights are 200, 50 and -40, against about 170.7, 42.7 and
                // -34.1 in createDefault.
                cracked = Samplers.add(new Sampler[] {
                                       Samplers.scale(cellsResampled, 200),
                                       Samplers.scale(cellFilterResampled, 50),
                                       Samplers.scale(invertedCracks, -40)});
            }

            @Override
            public double getSample(double x, double y, double z) {
                // The continent shape uses the six-iteration fractal here, against eight in
                // createDefault.
                double f3 = fractal1x6.getSample(x / 8096, y, z / 8096);
                double raise = noise1.getSample(x / 40096, y, z / 40096);
                raise -= 0.1;
                f3 += raise * 3;
    
                f3 *= 0.25;
                if( f3 < -1 )
                    f3 = -1;
                else if( f3 > 1 )
                    f3 = 1;
                double unscaledContinents = f3;

                double xLarge = x/8192;
                double zLarge = z/8192;
                double f1 = fractal1x2.getSample(xLarge, y, zLarge);
                double f2 = fractal2x2.getSample(xLarge, y, zLarge);
                double mix1 = FractalUtils.smoothStep(-0.005, 0.1, f1 * f2);

                // We make a little square grid across the world that gives us
                // the locations of possible plateaus.  We then jitter where
                // plateaus can occur based on another noise value.  After that
                // we'll check some sparse noise to see if this is a valid
                // location for a plateau.
                double xJitter = (x + noiseJitter1.getSample(x, y, z) * 5) / 2000;
                double zJitter = (z + noiseJitter2.getSample(x, y, z) * 5) / 2000;

                // The peaks of the scaled fractal give the possible plateau
                // sites.  A cellular filter then randomly excludes some of
                // those sites.
                double sp1 = 0;
                double fCheck = 0;
                if( plateaus ) {
                    fCheck = scaledFractal1x2.getSample(xJitter, y, zJitter);
                    fCheck = FractalUtils.smoothStep(1.9, 2, fCheck);
                }
                if( fCheck > 0 ) {
                    // Now we check near our jittered location if there
                    // are any sparse locations allowing the possibility
                    // of a plateau.
                    double sp2 = sparse2.getSample(xJitter, y, zJitter);
                    sp2 = FractalUtils.smoothStep(0.0, 0.1, sp2);

                    if( sp2 != 0 ) {
                        sp1 = 1 - sparse.getSample(xJitter, y, zJitter);
            
                        // Filter that by a cellular filter.
                        sp1 += platFilter.getSample(xJitter, y, zJitter);
                        sp1 = FractalUtils.step(4, sp1);

                        sp1 = sp1 * sp2 * fCheck;
                    }
                }
    
                double m2 = sp1;

                double m1 = mix1;
                double r1 = 0;
    
                double uScaledContinents = unscaledContinents;
                double cSquared = FractalUtils.reslope(uScaledContinents, 2, 0.005, 0.8);
                // The continent base is scaled by 600 instead of 512.
                cSquared *= 600;
    
                // Keep mountains out of the low continent areas
                double uContinentsCut = FractalUtils.smoothStep(-0.11, -0.10, uScaledContinents);
                m1 *= uContinentsCut;
                
                double uRollingHills = fractal1x4.getSample(x/512, y, z/512);
    
                double rHills = uRollingHills * 50;

                double nrh = uRollingHills;
                if( nrh < -600 ) {
                    nrh = -600;
                } else if( nrh > 0 ) {
                    nrh = 0;
                }
                double uc = unscaledContinents;
                if( uc < 0 ) {
                    uc = 0;
                } else if( uc > 1 ) {
                    uc = 1;
                }
                double nScale = uc * uc;
                nrh = nrh * nScale;
                nrh *= 500;
    
                if( m1 != 0 ) {
                    double mounts = fractal1x6.getSample(x / 2048, y, z / 2048);
                    // Mountains are 600 times the six-iteration fractal times the mask, and are
                    // sampled only where the mask is nonzero.
                    mounts *= 600 * m1;
                    r1 = mounts;
                }

                double r2 = 0;
                if( m2 != 0 ) {
                    r2 = cracked.getSample(x, y, z);
                    r2 *= m2;
                }
                double r3 = rHills;

                double r4 = nrh;
                double rFinal = Math.max(r1, r2);
                rFinal = Math.max(r3, rFinal);
                rFinal += r4;
    
                double v1 = cSquared;
                double v2 = rFinal;
                double result = v1 + v2;
    
                // Values that stray past the limits are reflected
                // back into range.
                if( result > 512 ) {
                    // This is the same single fold as createDefault: 600 gives 424 and -150 gives
                    // -106.
                    double offset = result - 512;
                    result = 512 - offset;
                } else if( result < -128 ) {
                    double offset = result + 128;
                    result = -(128 + offset);
                }
    
                return result;
            }

            public String toString() {
                return "DefaultSlowTerrainFractal[plateaus=" + plateaus + "]";
            }

        };

        Sampler elevation = terrain;

        Sampler estimated = elevation;

        double temperatureWidth = 1024 * 32;
        double temperatureHeight = 1024 * 16;
        Sampler resampled = Samplers.resample(noise1, 1/temperatureWidth, 0, 1/temperatureHeight);
        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        double weatherWidth = 1024 * 16;
        double weatherHeight = 1024 * 32;
        resampled = Samplers.resample(noise2, 1/weatherWidth, 0, 1/weatherHeight);
        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        resampled = Samplers.resample(new PerlinNoise(seed), 1/16d, 1, 1/16d);
        Sampler veg1 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/128d, 1, 1/128d);
        Sampler veg2 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/1024d, 1, 1/1024d);
        Sampler veg3 = resampled;
        Sampler veg = Samplers.scale(Samplers.add(veg1, veg2), 0.5);
        Sampler vegBase = veg;
        // Vegetation is cut off above 500 and below -100 here, rather than at createDefault's 618
        // and 28.
        double snowLine = 500;
        double treeLine = 500;
        double deepWater = -100;
        veg = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // The vegetation should be 0 out in
                    // the snow and in deep water.
                    double height = y;
                    if( height > snowLine ) {
                        return 0;
                    }
                    if( height < deepWater ) {
                        return 0;
                    }
                    double result = vegBase.getSample(x, 0, z);
                    if( height < 0 ) {
                        result *= 0.5;
                    }
                    return result;
                }
                public String toString() {
                    return "VegRemapping[" + snowLine + ", " + deepWater + "]";
                }
            };
        veg = Samplers.clamp(veg, 0, 1);

        Sampler waterLevel = Samplers.constant(128);

        estimated = Samplers.add(estimated, waterLevel);
        estimated = Samplers.clamp(estimated, 0, 640);
        // The water shift and the 0..640 clamp match createDefault.
        elevation = Samplers.clamp(Samplers.add(elevation, waterLevel), 0, 640);

        estimated = Samplers.clamp(estimated, 0, 640);

        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, veg, null);
    }




    /**
     * Builds terrain as a graph of combined samplers instead of one hand-written sampler, so each
     * layer is its own sampler that is evaluated on every query. It follows the stages of
     * createDefaultOlder's getSample: continents, masked mountains, jittered plateau craters,
     * rolling hills and valleys. Unlike the hand-written version, the elevation gets no fold at
     * the limits.
     */
    public static WorldFractal createSlowDefault( long seed ) {
        Sampler noise1 = new PerlinNoise(seed);
        Sampler noise2 = new PerlinNoise(seed+1);
        Sampler noise3 = new PerlinNoise(seed+2);

        // fractal1 is reassigned several times below, and each sampler built from it keeps
        // whichever instance was assigned at that moment. Moving a line across a reassignment
        // changes the iteration count it uses.
        FractalSum fractal1 = new FractalSum(noise1);
        fractal1.setFrequencyIterations(2);
        Sampler cellsResampled, cracked;

        long cellSeed = seed;
        {
            Sampler cells = new InvertedCellularNoise(cellSeed, true);
            cells = Samplers.smoothStep(0.1, 0.25, cells);

            Sampler cellFilter = new CellularFilter(cellSeed, fractal1);
            cellFilter = Samplers.reflect(cellFilter, 0.3, 1);

            // The crater mask is built as in createDefault, but filtered by this two-iteration
            // fractal.
            cellsResampled = Samplers.resample(Samplers.mult(cells, cellFilter), 1/512d, 1, 1/512d);
        }

        double jitterFrequency = 0.2;
        Samplers.resample(new CellularFilter(cellSeed, noise1), jitterFrequency, 1, jitterFrequency);
        Samplers.resample(new CellularFilter(cellSeed, noise2), jitterFrequency, 1, jitterFrequency);

        Sampler noiseJitter1 = Samplers.resample(noise1, jitterFrequency, 1, jitterFrequency);
        Sampler noiseJitter2 = Samplers.resample(noise2, jitterFrequency, 1, jitterFrequency);

        if( true ) {
            new AbstractSampler(-1, 1) {
                @Override
                public double getSample( double x, double y, double z ) {
                    return noiseJitter1.getSample(x, y, z);
                }
            };
            new AbstractSampler(-1, 1) {
                @Override
                public double getSample( double x, double y, double z ) {
                    return noiseJitter2.getSample(x, y, z);
                }
            };
        }

        // The crater layer is offset by jitter scaled by 5 in x and z.
        cellsResampled = Samplers.offset(cellsResampled, Samplers.scale(noiseJitter1, 5), Samplers.constant(0), Samplers.scale(noiseJitter2, 5));

        // Interesting big random heartbeat craters.
        Sampler cells2 = Samplers.smoothStep(0.01, 0.02, new InvertedCellularNoise(cellSeed, true));

        Sampler bigCracks = Samplers.resample(cells2, 1/256d, 1, 1/256d);
        bigCracks = Samplers.subtract(Samplers.constant(1), bigCracks);

        Sampler smallerCracks = Samplers.resample(cells2, 1/64d, 1, 1/64d);
        smallerCracks = Samplers.subtract(Samplers.constant(1), smallerCracks);

        Sampler cracks = Samplers.max(smallerCracks, bigCracks);
        Sampler invertedCracks = cracks;
        Sampler crackNoise = Samplers.resample(fractal1, 1/64d, 1, 1/64d);
        crackNoise = Samplers.scale(Samplers.add(crackNoise, Samplers.constant(1)), 0.5);
        invertedCracks = Samplers.mult(invertedCracks, crackNoise);

        invertedCracks = Samplers.mult(invertedCracks, cellsResampled);

        Sampler filter = new CellularFilter(cellSeed, fractal1);
        Sampler filterResampled = Samplers.resample(filter, 1/256d, 1, 1/256d);
        filterResampled = Samplers.offset(filterResampled, Samplers.scale(noiseJitter1, 3), Samplers.constant(0), Samplers.scale(noiseJitter2, 3));

        // The plateau crater weights are 200, 50 and -40, the same as createDefaultOlder.
        cracked = Samplers.add(new Sampler[] {
                               Samplers.scale(cellsResampled, 200),
                               Samplers.scale(filterResampled, 50),
                               Samplers.scale(invertedCracks, -40)});

        fractal1 = new FractalSum(noise1);
        fractal1.setFrequencyIterations(3);
        // Continents use a three-iteration fractal over 8096 units plus three times the shifted
        // 40096-unit raise, scaled by 0.25.
        Sampler resampled = Samplers.resample(fractal1, 1/8096d, 1, 1/8096d);

        double raiseWidth = 40096;
        double raiseHeight = 40096;
        Sampler raise = Samplers.resample(noise1, 1/raiseWidth, 1, 1/raiseHeight);
        raise = Samplers.subtract(raise, Samplers.constant(0.1));
        resampled = Samplers.add(resampled, Samplers.scale(raise, 3));

        resampled = Samplers.scale(resampled, 0.25);
        // clip with -1 and 1 is applied before the 600 scale. unscaledContinents keeps this
        // pre-scale value for the masks and valley weight below.
        resampled = Samplers.clip(resampled, -1, 1);
        Sampler unscaledContinents = resampled;
        resampled = Samplers.scale(resampled, 600);
        Sampler continents = resampled;

        fractal1 = new FractalSum(noise1);
        fractal1.setFrequencyIterations(2);
        FractalSum fractal2 = new FractalSum(noise2);
        fractal2.setFrequencyIterations(2);
        FractalSum fractal3 = new FractalSum(noise3);
        fractal3.setFrequencyIterations(2);
        // The product of two two-iteration fractals drives the mountain mask, as in the
        // hand-written terrain.
        Sampler combined = Samplers.mult(fractal1, fractal2);

        Sampler mix1 = Samplers.smoothStep(-0.005, 0.005, Samplers.resample(combined, 1/8192d, 1, 1/8192d));
        mix1 = Samplers.smoothStep(-0.005, 0.1, Samplers.resample(combined, 1/8192d, 1, 1/8192d));
        Samplers.scale(mix1, 400);

        Sampler sparse = new CellularNoise(cellSeed);
        Sampler sparse2 = new InvertedCellularNoise(cellSeed, true);
        sparse = Samplers.subtract(Samplers.constant(1), sparse);
        sparse2 = Samplers.smoothStep(0.0, 0.1, sparse2);
        // This filter wraps the two-iteration fractal1 assigned just above, read at a quarter of
        // the coordinates and multiplied by 8.
        filter = new CellularFilter(cellSeed, Samplers.scale(Samplers.resample(fractal1, 0.25, 1, 0.25), 8));
        sparse = Samplers.add(sparse, filter);
        // The sparse stage adds the inverted cellular noise and the filter, cuts the sum at 4, and
        // multiplies by the sparse2 mask.
        sparse = Samplers.step(4, sparse);

        boolean oldWay = false;

        if( !oldWay ) {
            sparse = Samplers.mult(sparse, sparse2);
        }

        // Plateau sites are laid out at a 2000-unit scale, and the jitter offset is then applied
        // to the resampled sampler.
        resampled = Samplers.resample(sparse, 1/2000d, 1, 1/2000d);
        Sampler mix2 = resampled;
        boolean mixJitter = true;
        if( mixJitter ) {
            mix2 = Samplers.offset(mix2, Samplers.scale(noiseJitter1, 5), Samplers.constant(0), Samplers.scale(noiseJitter2, 5));
        }

        fractal1 = new FractalSum(noise1);
        fractal1.setFrequencyIterations(6);
        resampled = Samplers.resample(fractal1, 1/2048d, 1, 1/2048d);
        // Mountains are the six-iteration fractal over 2048 units scaled by 600; they are
        // multiplied by mix1 further down.
        Sampler mountains = Samplers.scale(resampled, 600);

        Sampler continentsSquared = Samplers.reslope(unscaledContinents, 2, 0.005, 0.8);
        continentsSquared = Samplers.scale(continentsSquared, 600);
        Sampler unscaledContinentsCut = Samplers.smoothStep(-0.11, -0.10, unscaledContinents);
        // mix1 is cut by the continent value, so mountains fade out below -0.11.
        mix1 = Samplers.mult(mix1, unscaledContinentsCut);

        fractal1 = new FractalSum(noise1);
        fractal1.setFrequencyIterations(4);
        resampled = Samplers.resample(fractal1, 1/512d, 1, 1/512d);
        Sampler unscaledRollingHills = resampled;
        Sampler rollingHills = Samplers.scale(unscaledRollingHills, 50);
        // Scaling by 1 leaves the hill values unchanged, and the clamp keeps only dips down to
        // -600. These are then weighted by the squared continent value and 500.
        Sampler negativeRollingHills = Samplers.clamp(Samplers.scale(unscaledRollingHills, 1), -600, 0);

        Sampler noiseScale = Samplers.pow(Samplers.clamp(unscaledContinents, 0, 1), 2);
        negativeRollingHills = Samplers.mult(noiseScale, negativeRollingHills);
        negativeRollingHills = Samplers.scale(negativeRollingHills, 500);

        mountains = Samplers.mult(mix1, mountains);

        cracked = Samplers.mult(mix2, cracked);
        // The taller of masked mountains and masked craters is taken, then compared with the
        // hills, and the valleys are added. The elevation is the continent base plus this.
        Sampler rocks = Samplers.max(mountains, cracked);

        rocks = Samplers.max(rollingHills, rocks);
        rocks = Samplers.add(rocks, negativeRollingHills);
        Sampler test3 = Samplers.add(continentsSquared, rocks);
        Sampler elevation = test3;

        Sampler estimated = elevation;

        double temperatureWidth = 1024 * 32;
        double temperatureHeight = 1024 * 16;
        resampled = Samplers.resample(noise1, 1/temperatureWidth, 0, 1/temperatureHeight);
        Sampler temperature = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        double weatherWidth = 1024 * 16;
        double weatherHeight = 1024 * 32;
        resampled = Samplers.resample(noise2, 1/weatherWidth, 0, 1/weatherHeight);
        Sampler unnormalizedWetness = resampled;
        Sampler weather = Samplers.scale(Samplers.add(resampled, Samplers.constant(1)), 0.5);

        resampled = Samplers.resample(new PerlinNoise(seed), 1/16d, 1, 1/16d);
        Sampler veg1 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/128d, 1, 1/128d);
        Sampler veg2 = resampled;
        resampled = Samplers.resample(new PerlinNoise(seed), 1/1024d, 1, 1/1024d);
        Sampler veg3 = resampled;
        // Vegetation is the average of the 16- and 128-unit layers, with no wetness term.
        Sampler veg = Samplers.scale(Samplers.add(veg1, veg2), 0.5);
        Sampler vegBase = veg;
        double snowLine = 500;
        double treeLine = 500;
        double deepWater = -100;
        veg = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // The vegetation should be 0 out in
                    // the snow and in deep water.
                    double height = y;
                    if( height > snowLine ) {
                        return 0;
                    }
                    if( height < deepWater ) {
                        return 0;
                    }
                    double result = vegBase.getSample(x, 0, z);
                    if( height < 0 ) {
                        result *= 0.5;
                    }
                    return result;
                }
                public String toString() {
                    return "VegRemapping[" + snowLine + ", " + deepWater + "]";
                }
            };
        veg = Samplers.clamp(veg, 0, 1);

        Sampler waterLevel = Samplers.constant(128);

        estimated = Samplers.add(estimated, waterLevel);
        estimated = Samplers.clamp(estimated, 0, 640);
        // Only the estimate is clamped to 0..640; the exact elevation is shifted by 128 with no
        // clamp or fold, so it can fall outside that range.
        elevation = Samplers.add(elevation, waterLevel);

        estimated = Samplers.clamp(estimated, 0, 640);

        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, veg, null);
    }



}
