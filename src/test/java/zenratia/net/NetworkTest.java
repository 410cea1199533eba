/*
 * Runs the example client twice in the class setup, each time against its own server on its own
 * port: once on a flat world of seed 200 and once on one of seed 100. The client's console output
 * is kept as two strings. The tests only search those strings for account, login, avatar,
 * movement, jump, command and chat lines, so they depend on runClients having finished.
 */
package zenratia.net;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.GameServer;
import zenratia.net.client.ExampleClient;
import zenratia.world.WorldLibrary;

public class NetworkTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String onLand;
    private static String inWater;

    /**
     * Runs the example client against a server on a world of the given
     * fractal and seed, and returns what the client printed.
     */
    private static String runClient( String name, String fractal, long seed, int port ) throws Exception {
        // The port is passed as a system property around the GameServer constructor and set back
        // to 0 in finally, so it only holds while that server is being built.
        System.setProperty(GameServer.PORT_SETTING, String.valueOf(port));
        GameServer server;
        try {
            server = new GameServer(new WorldLibrary(tmp.getRoot()).createWorldInfo(name, fractal, seed));
        } finally {
            System.setProperty(GameServer.PORT_SETTING, "0");
        }
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            server.start();
            // Output is redirected only after server.start, so the capture begins with the client.
            // finally restores System.out and closes the server even if the client throws.
            System.setOut(new PrintStream(bytes, true));
            ExampleClient.main("localhost", String.valueOf(port));
        } finally {
            System.setOut(out);
            server.close();
        }
        return bytes.toString();
    }

    @BeforeClass
    public static void runClients() throws Exception {
        onLand = runClient("land", "flat", 200, 4291);
        // The flat world of seed 100 lies under 28 cells of water
        inWater = runClient("water", "flat", 100, 4292);
    }

    /**
     * Parses group 1 of the first match as a double. The assert message is the regex, so a missing
     * line names the pattern that failed.
     */
    private static double number( String text, String regex ) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void accountFlowEntersTheWorld() {
        assertTrue(onLand, onLand.contains("create account true: Created account:ann"));
        assertTrue(onLand, onLand.contains("create account false: Account already exists:ann"));
        assertTrue(onLand.contains("login failed: No account named:bob"));
        assertTrue(onLand.contains("login succeeded: Logged in as:ann"));
        assertTrue(onLand.contains("avatar set:EntityId"));
        assertTrue(onLand.contains("character:EntityId"));
    }

    @Test
    public void gameSessionMovesAvatarAndAnswers() {
        // Walking north must cover more than one unit, and running south must cover more than
        // walking north.
        assertTrue(onLand, number(onLand, "walk north: .* moved ([0-9.]+)") > 1);
        assertTrue(number(onLand, "run south: .* moved ([0-9.]+)") > number(onLand, "walk north: .* moved ([0-9.]+)"));
        // On the seed 200 world the client's y reading is compared with 200, so subtracting gives
        // how high the jump went; it must exceed 0.5.
        double landJump = number(onLand, "jump: from y [0-9.]+ up to ([0-9.]+)") - 200;
        assertTrue(landJump > 0.5);
        // In water a jump swims up, higher than it jumps on land
        assertTrue(inWater, number(inWater, "jump: from y [0-9.]+ up to ([0-9.]+)") - number(inWater, "jump: from y ([0-9.]+)") > landJump);

        assertTrue(onLand.contains("command look: aria is at"));
        assertTrue(onLand.contains("aria says: hello world"));
        // The command the client sends that is not known must come back as an
        // IllegalArgumentException in its output.
        assertTrue(onLand.contains("unknown command: java.lang.IllegalArgumentException"));
        assertTrue(onLand.contains("same cells:true"));
    }
}
