/*
 * Tests world generation through WorldLibrary and GameServer. run opens or creates a world, starts
 * and closes a server once, and reloads the saved info, which should then hold a spawn point, a
 * fractal hash and a 256-wide preview. The tests check that previews differ between fractal types
 * and seeds, and that one seed gives identical worlds. They also check that fractal values stay in
 * range over a grid of sample points, that a sine world with seed zero still varies in height, and
 * that the preview draws sea beds below zero like water.
 */
package zenratia.world;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.simsilica.fractal.Sampler;
import com.simsilica.fractal.Samplers;
import com.simsilica.mathd.Vec3d;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.GameServer;

public class TerrainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WorldInfo run( WorldLibrary library, String name, String fractal, long seed ) {
        // An existing world is loaded instead of created, so a second call with the same name
        // ignores the fractal and seed passed in.
        WorldInfo info = library.loadWorldInfo(name + WorldInfo.DIR_EXTENSION);
        if( info == null ) {
            info = library.createWorldInfo(name, fractal, seed);
        }
        GameServer server = new GameServer(info);
        server.start();
        server.close();
        // The info is read again to see what the server saved.
        return library.loadWorldInfo(name + WorldInfo.DIR_EXTENSION);
    }

    private String hash( WorldInfo info ) throws Exception {
        // The SHA-256 of the preview file stands for the image when counting distinct previews.
        return Files.asByteSource(info.getFile("preview.png")).hash(Hashing.sha256()).toString();
    }

    @Test
    public void newWorldsGetSpawnAndPreview() throws Exception {
        WorldLibrary library = new WorldLibrary(tmp.getRoot());
        Set<String> previews = new HashSet<>();
        for( String fractal : WorldFractalFactory.getFractalTypes() ) {
            WorldInfo info = run(library, fractal, fractal, 3);
            assertNotNull(info.getSpawnPoint());
            assertEquals(256, info.getPreview().getWidth());
            if( !fractal.equals("sine") && !fractal.equals("flat") ) {
                // The sine and flat worlds have no coast, so their maps are blank.
                previews.add(hash(info));
            }
        }
        // Three distinct hashes are expected in all, across the fractal types with coasts and this
        // world of another seed.
        previews.add(hash(run(library, "other", "default", 4)));
        assertEquals(3, previews.size());
    }

    @Test
    public void sameSeedGivesSameWorld() throws Exception {
        WorldLibrary library = new WorldLibrary(tmp.getRoot());
        WorldInfo a = run(library, "a", "sample", 9);
        WorldInfo b = run(library, "b", "sample", 9);
        assertEquals(a.getFractalHash(), b.getFractalHash());
        assertEquals(a.getSpawnPoint(), b.getSpawnPoint());
        assertArrayEquals(Files.toByteArray(a.getFile("preview.png")), Files.toByteArray(b.getFile("preview.png")));

        // A null fractal and seed 0 are harmless here, because world "a" exists and is loaded
        // rather than created.
        WorldInfo reloaded = run(library, "a", null, 0);
        assertEquals(a.getSpawnPoint(), reloaded.getSpawnPoint());
        // The stored hash must equal one computed again from the reloaded info.
        assertEquals(reloaded.getFractalHash().longValue(), WorldFractalFactory.create(reloaded).getFractalHash());
    }

    @Test
    public void climateStaysInRange() {
        WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("c", "default", 5));
        BioInfo bio = new BioInfo();
        boolean land = false, water = false;
        for( int i = -20; i <= 20; i++ ) {
            for( int j = -20; j <= 20; j++ ) {
                // The grid steps of 1517 and 1283 span about 30340 either way in x and 25660 in z.
                double x = i * 1517.0, z = j * 1283.0;
                double y = fractal.getElevation(x, z);
                assertTrue(y >= 0 && y <= 640);
                // At least one sample must fall above the water level and one below it.
                land |= y > fractal.getWaterLevel(x, y, z);
                water |= y < fractal.getWaterLevel(x, y, z);
                for( double v : new double[] { fractal.getTemperature(x, y, z), fractal.getWeather(x, y, z),
                                               fractal.getSoilQuality(x, y, z), fractal.getClimate(x, y, z, 0.5, 0.5) } ) {
                    assertTrue(v >= 0 && v <= 1);
                }
                // Vegetation runs from half the climate up to 1.5.
                double veg = fractal.getVegetationLevel(x, y, z, 0.4);
                assertTrue(veg >= 0.2 && veg <= 1.5);
                fractal.getBioInfo(x, y, z, bio);
                assertTrue(bio.precipitation >= 0 && bio.precipitation <= 1);
            }
        }
        assertTrue(land && water);
    }

    @Test
    public void sineWorldOfSeedZeroHasElevations() {
        WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("z", "sine", 0));
        Set<Double> heights = new HashSet<>();
        for( int i = 0; i < 16; i++ ) {
            double y = fractal.getElevation(i * 97.0, i * 53.0);
            assertTrue(y >= 0 && y <= 640);
            heights.add(y);
        }
        assertTrue(heights.size() > 1);
    }

    @Test
    public void previewDrawsSeaBedsBelowZeroAsWater() {
        // Every input but the first two elevation samplers is a constant.
        Sampler none = Samplers.constant(0);
        // The fractal shifts x by 1000000, so this elevation is the world x: sea to the west of 0
        Sampler low = Samplers.subtract(Samplers.dot(Vec3d.UNIT_X), Samplers.constant(1000000));
        Sampler high = Samplers.add(low, Samplers.constant(100));
        WorldFractal belowZero = new DefaultWorldFractal(low, low, none, none, none, none, none);
        // The second world raises the ground by 100 and its third sampler is 100; the previews
        // must match, so ground below zero is drawn as water is over raised ground.
        WorldFractal aboveZero = new DefaultWorldFractal(high, high, Samplers.constant(100), none, none, none, none);
        assertArrayEquals(WorldUtils.createPreview(aboveZero, 64, -32, -32, 64),
                          WorldUtils.createPreview(belowZero, 64, -32, -32, 64));
    }
}
