/*
 * Runs a scripted walk through the client API against a running server. After connecting with RPC,
 * RMI and entity-data services, it waits for the server's shared AccountSession and only then adds
 * the account and game-session services. Every listener callback turns its answer into a line in
 * the answers queue. After each request the main thread blocks in printAnswer for the next line,
 * so requests and answers are paired by order. Movement is checked by reading the avatar's
 * BodyPosition from the entity data that EntityDataClientService mirrors.
 */
package zenratia.net.client;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import zenratia.es.MovementInput;
import zenratia.net.AccountSession;
import zenratia.net.BlueprintData;
import zenratia.net.DefaultAccountListener;
import zenratia.net.GameSessionListener;

/**
 *  A short example client: creates an account and logs in, enters the
 *  world with a new character, walks, runs and jumps while printing the
 *  avatar's position, runs commands and saves a blueprint, printing each
 *  result.  Arguments: host and port, by default localhost and
 *  AccountSession.DEFAULT_PORT.
 */
public class ExampleClient {

    /**
     * Filled by the listener callbacks and drained by the main thread. LinkedBlockingQueue lets
     * those threads share it without extra locking.
     */
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    public static void main( String... args ) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A port that is not a number makes parseInt throw before any connection is tried.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : AccountSession.DEFAULT_PORT;

        Client client = Network.connectToServer(host, port);
        client.getServices().addServices(new RpcClientService(), new RmiClientService(), new EntityDataClientService());
        client.start();

        // The server shares its sessions only after the connection reply that
        // starts the services above, and AccountClientService knocks as soon as
        // it starts: so the two session services are added once the shares are here.
        RmiClientService rmi = client.getServices().getService(RmiClientService.class);
        // waitFor polls every 20 ms and gives up with an exception after 251 failed checks, about
        // five seconds.
        waitFor(() -> rmi.getRemoteObject(AccountSession.class) != null);

        AccountClientService accounts = new AccountClientService();
        // accountStatus is not overridden, because each createAccount call below passes its own
        // callback for that answer.
        accounts.addAccountListener(new DefaultAccountListener() {
            @Override
            public void challenge( String challenge, List<String> names ) {
                answers.add("challenge:" + challenge + " accounts:" + names);
            }

            @Override
            public void loginStatus( boolean success, String message ) {
                answers.add("login " + (success ? "succeeded" : "failed") + ": " + message);
            }
        });
        GameSessionClientService game = new GameSessionClientService();
        game.addGameSessionListener(new GameSessionListener() {
            public void setAvatar( EntityId avatar ) {
                answers.add("avatar set:" + avatar);
            }

            public void newConsoleMessage( String message ) {
                answers.add("console: " + message);
            }

            public void showPrompt( EntityId target, PromptType type, String prompt ) {
                answers.add("prompt:" + prompt);
            }

            public void showOptions( EntityId subject, List<Option<EntityId>> options ) {
                answers.add("options:" + options);
            }
        });
        client.getServices().addServices(accounts, game);
        // Adding the services starts the account service's knock, so this first answer is the
        // challenge.
        printAnswer();

        Map<String, Object> parms = new HashMap<>();
        accounts.createAccount("ann", parms, (ok, message) -> answers.add("create account " + ok + ": " + message));
        printAnswer();
        // The second call repeats the same user id, so the printed answer shows how the server
        // handles a duplicate account.
        accounts.createAccount("ann", parms, (ok, message) -> answers.add("create account " + ok + ": " + message));
        printAnswer();
        // "bob" was never created by this client, so this shows the login answer for an unknown
        // account. "ann" is logged in next.
        accounts.login("bob", parms);
        printAnswer();
        accounts.login("ann", parms);
        printAnswer();
        // A second knock after login, printing the challenge and account names as they stand now.
        accounts.knock();
        printAnswer();
        System.out.println("user entity:" + accounts.getUserEntity() + " world entity:" + accounts.getWorldEntity());

        accounts.createCharacter("aria", new Name("Aria"));
        EntityId character = game.getCharacter();
        // enterWorld is not one-way, and setAvatar is sent before it returns, so the next
        // printAnswer finds the avatar line.
        accounts.enterWorld(character);
        printAnswer();
        EntityId avatar = game.getAvatar();
        System.out.println("character:" + character + " avatar:" + avatar);

        EntityData ed = client.getServices().getService(EntityDataClientService.class).getEntityData();
        // Blocks until the avatar's BodyPosition has reached the client's mirrored entity data.
        // The sleep that follows gives the body a second before the first reading.
        waitFor(() -> ed.getComponent(avatar, BodyPosition.class) != null);
        Thread.sleep(1000);
        System.out.println("standing at:" + position(ed, avatar));
        Quatd north = new Quatd();
        // A half turn about the y axis, so south faces the other way from the identity rotation
        // used for north.
        Quatd south = new Quatd().fromAngles(0, Math.PI, 0);
        move(game, ed, avatar, "walk north", new Vec3d(0, 0, 1), north, MovementInput.NONE, 1000);
        move(game, ed, avatar, "run south", new Vec3d(0, 0, 2), south, MovementInput.NONE, 1000);
        // A zero move vector is what stops the avatar.
        move(game, ed, avatar, "stop", new Vec3d(), south, MovementInput.NONE, 500);
        double ground = position(ed, avatar).y;
        double top = ground;
        // The jump flag is sent once. The loop then samples y every 50 ms for one second (20
        // samples) and keeps the highest value.
        game.setMovementInput(new MovementInput(new Vec3d(), south, MovementInput.JUMP));
        for( int i = 0; i < 20; i++ ) {
            Thread.sleep(50);
            top = Math.max(top, position(ed, avatar).y);
        }
        move(game, ed, avatar, "land", new Vec3d(), south, MovementInput.NONE, 1000);
        System.out.printf("jump: from y %.2f up to %.2f, back to %.2f%n", ground, top, position(ed, avatar).y);

        game.executeShell("/look");
        printAnswer();
        game.executeCommand("say", avatar, "hello", "world");
        printAnswer();
        game.runAction(avatar, "wave", "the crowd");
        printAnswer();
        try {
            // An unknown command name is expected to throw IllegalArgumentException here, which
            // the catch prints.
            game.executeCommand("dance", avatar);
        } catch( IllegalArgumentException e ) {
            System.out.println("unknown command: " + e);
        }

        CellArray cells = new CellArray(4, 3, 5);
        // Fills all 4*3*5 = 60 cells with distinct values i*7+1. x is i % 4, y is i / 20 (20 cells
        // per layer) and z is (i / 4) % 5. For example, i = 23 gives cell (3, 1, 0) with value
        // 162.
        for( int i = 0; i < 4 * 3 * 5; i++ ) {
            cells.setCell(i % 4, i / 20, (i / 4) % 5, i * 7 + 1);
        }
        BlueprintData blueprint = new BlueprintData("hut", new CellArrayId(1001), cells);
        game.saveBlueprintData(blueprint);
        printAnswer();
        // The cells are read back by the same id they were saved under, and sameCells then checks
        // the round trip.
        CellArray back = game.getCellArray(blueprint.arrayId);
        System.out.println("blueprint read back:" + back + " same cells:" + sameCells(cells, back));

        client.close();
    }

    private static void printAnswer() throws InterruptedException {
        // After 30 seconds without an answer it prints "(no answer)" and goes on. A late answer
        // would then be paired with the next request.
        String answer = answers.poll(30, TimeUnit.SECONDS);
        System.out.println(answer == null ? "(no answer)" : answer);
    }

    private static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        for( int i = 0; !condition.getAsBoolean(); i++ ) {
            if( i > 250 ) {
                throw new IllegalStateException("Timed out waiting for the server");
            }
            Thread.sleep(20);
        }
    }

    /**
     *  Sends the input every 100 ms for the given time, then prints where the avatar is.
     */
    private static void move( GameSessionClientService game, EntityData ed, EntityId avatar, String name,
                              Vec3d move, Quatd facing, byte flags, long millis ) throws InterruptedException {
        Vec3d from = position(ed, avatar);
        // Sends one input every 100 ms until millis is reached, so 1000 ms sends ten inputs and
        // 500 ms sends five.
        for( long t = 0; t < millis; t += 100 ) {
            game.setMovementInput(new MovementInput(move, facing, flags));
            Thread.sleep(100);
        }
        Vec3d to = position(ed, avatar);
        System.out.printf("%s: now at %.2f, %.2f, %.2f, moved %.2f%n", name, to.x, to.y, to.z, to.subtract(from).length());
    }

    private static Vec3d position( EntityData ed, EntityId avatar ) {
        BodyPosition pos = ed.getComponent(avatar, BodyPosition.class);
        // Falls back to the SpawnPosition when no BodyPosition, or no last location, has arrived
        // yet.
        if( pos != null && pos.getLastLocation() != null ) {
            return pos.getLastLocation();
        }
        return ed.getComponent(avatar, SpawnPosition.class).getLocation();
    }

    private static boolean sameCells( CellArray a, CellArray b ) {
        // Sizes are compared first, so the cell loops never read past the end of the smaller
        // array.
        if( !a.getSize().equals(b.getSize()) ) {
            return false;
        }
        for( int y = 0; y < a.getSizeY(); y++ ) {
            for( int z = 0; z < a.getSizeZ(); z++ ) {
                for( int x = 0; x < a.getSizeX(); x++ ) {
                    if( a.getCell(x, y, z) != b.getCell(x, y, z) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
