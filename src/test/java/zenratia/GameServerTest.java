/*
 * Tests a GameServer against a library in a throwaway folder. One test checks that a new world's
 * name, fractal, seed and world entity can be loaded back after a start and close, and that main,
 * given only the library path, prints a line for each world. The other checks that a restarted
 * server picks up the saved world age so its clock resumes instead of starting over.
 */
package zenratia;

import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.EntityId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;

public class GameServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newWorldIsStoredAndListed() throws Exception {
        WorldLibrary library = new WorldLibrary(tmp.getRoot());
        GameServer server = new GameServer(library.createWorldInfo("alpha", "flat", 42));
        server.start();
        server.close();

        WorldInfo info = library.loadWorldInfo("alpha.world");
        assertEquals("alpha", info.getName());
        assertEquals("flat", info.getFractalName());
        assertEquals(42, info.getSeed());
        assertNotNull(info.getWorldEntity());

        // Without a world name the server lists the library's worlds
        PrintStream out = System.out;
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        // main prints to System.out, so its output is captured here; finally puts the original
        // stream back even if main throws.
        System.setOut(new PrintStream(listing, true));
        try {
            GameServer.main(tmp.getRoot().getPath());
        } finally {
            System.setOut(out);
        }
        assertTrue(listing.toString(), listing.toString().startsWith("alpha  fractal:flat  seed:42  created:"));
    }

    @Test
    public void restartKeepsWorldEntityAndResumesClock() throws Exception {
        WorldLibrary library = new WorldLibrary(tmp.getRoot());
        GameServer server = new GameServer(library.createWorldInfo("beta", "flat", 7));
        server.start();
        Thread.sleep(1500);
        server.close();

        WorldInfo info = library.loadWorldInfo("beta.world");
        File entities = info.getFile(GameServer.ENTITY_FILE);
        // After close, the stored WorldAge of entity -1 is read straight from the world's entity
        // file. After 1.5 s of running it must hold at least 1,000,000,000 ns.
        long saved = new DefaultEntityData(entities).getComponent(new EntityId(-1), WorldAge.class).getAge();
        assertTrue(saved >= 1000000000L);

        server = new GameServer(info);
        server.start();
        Thread.sleep(200);
        WorldTime time = server.getSystems().get(WorldTime.class);
        // The restarted clock must begin at the saved age, so after 200 ms more it is at or past
        // that value.
        assertTrue(time.getRealTimeNanos() >= saved);
        server.close();
        // The world entity must be the same after the second run as it was before.
        assertEquals(info.getWorldEntity(), library.loadWorldInfo("beta.world").getWorldEntity());
    }
}
