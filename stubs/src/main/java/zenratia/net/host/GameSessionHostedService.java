// Stand-in for the game's server side of the client services: the game sessions behind GameSessionClientService.
package zenratia.net.host;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.mworld.io.CellArrayProtocol;
import com.simsilica.sim.GameSystemManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.GameConstants;
import zenratia.es.MovementInput;
import zenratia.net.BlueprintData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.sim.PlayerDriver;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shares a GameSession with each connection.  Entering the world makes
 *  an avatar entity at the world's spawn point with a "player.rig" body;
 *  when MPhysSystem creates that body, a PlayerDriver is attached to it
 *  and the session's movement input goes to that driver.  Leaving (or
 *  disconnecting) removes the avatar.  Commands ("look", "say") and
 *  actions ("wave") are named in the entity data's strings at start and
 *  answered through the client's console.  Saved blueprints keep their
 *  cell array bytes in memory under the blueprint's array id.
 *
 *  Needs RmiHostedService, and at start EntityData, WorldManager, World
 *  and MPhysSystem.
 */
public class GameSessionHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    private static final String ATTRIBUTE = "gameSession";

    private final GameSystemManager systems;
    private EntityData ed;
    private World world;
    private WorldManager worldManager;
    private final Map<EntityId, PlayerDriver> drivers = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> cellArrays = new ConcurrentHashMap<>();
    private final Map<Integer, Command> commands = new HashMap<>();
    private final Map<Integer, Command> actions = new HashMap<>();

    public GameSessionHostedService( GameSystemManager systems ) {
        this.systems = systems;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void start() {
        ed = systems.get(EntityData.class, true);
        worldManager = systems.get(WorldManager.class, true);
        world = systems.get(World.class, true);
        MPhysSystem<MBlockShape> physics = systems.get(MPhysSystem.class, true);
        physics.getBodyFactory().addDynamicInitializer(this::bodyCreated);

        commands.put(ed.getStrings().getStringId("look", true), this::look);
        commands.put(ed.getStrings().getStringId("say", true), this::say);
        actions.put(ed.getStrings().getStringId("wave", true), this::wave);
    }

    /**
     *  Avatars of players still connected when the server stops leave the world.
     */
    @Override
    public void stop() {
        for( HostedConnection conn : getServer().getConnections() ) {
            getSession(conn).leaveWorld();
        }
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        GameSessionImpl session = new GameSessionImpl(conn);
        conn.setAttribute(ATTRIBUTE, session);
        getService(RmiHostedService.class).getRmiRegistry(conn).share(session, GameSession.class);
    }

    @Override
    public void connectionRemoved( Server server, HostedConnection conn ) {
        getSession(conn).leaveWorld();
    }

    GameSessionImpl getSession( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE);
    }

    /**
     *  The body factory's dynamic initializer: attaches an avatar's driver
     *  to its new body.
     */
    protected Void bodyCreated( RigidBody<EntityId, MBlockShape> body ) {
        PlayerDriver driver = drivers.get(body.id);
        if( driver != null ) {
            body.setControlDriver(driver);
            log.info("Attached player driver to:" + body);
        }
        return null;
    }

    protected String look( GameSessionImpl session, EntityId subject, Object[] parms ) {
        BodyPosition pos = ed.getComponent(subject, BodyPosition.class);
        if( pos == null || pos.getLastLocation() == null ) {
            return subject + " has no position yet";
        }
        Vec3d loc = pos.getLastLocation();
        return String.format("%s is at %.2f, %.2f, %.2f", session.characterId, loc.x, loc.y, loc.z);
    }

    protected String say( GameSessionImpl session, EntityId subject, Object[] parms ) {
        StringBuilder sb = new StringBuilder();
        for( Object o : parms ) {
            sb.append(sb.length() > 0 ? " " : "").append(o);
        }
        return session.characterId + " says: " + sb;
    }

    protected String wave( GameSessionImpl session, EntityId actor, Object[] parms ) {
        return session.characterId + " waves" + (parms.length > 0 ? " at " + parms[0] : "");
    }

    /**
     *  A command or action: returns the text of what it did.
     */
    private interface Command {
        String run( GameSessionImpl session, EntityId subject, Object[] parms );
    }

    class GameSessionImpl implements GameSession {

        private final HostedConnection conn;
        private volatile EntityId character;
        private volatile String characterId;
        private volatile EntityId avatar;

        public GameSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        private GameSessionListener getListener() {
            return getService(RmiHostedService.class).getRmiRegistry(conn).getRemoteObject(GameSessionListener.class);
        }

        void setCharacter( EntityId character, String characterId ) {
            this.character = character;
            this.characterId = characterId;
        }

        /**
         *  Makes the avatar of the character at the spawn point; its body
         *  and driver follow on the next physics update.
         */
        synchronized void enterWorld( EntityId character, String characterId ) {
            leaveWorld();
            setCharacter(character, characterId);
            Vec3d spawn = worldManager.getWorldInfo().getSpawnPoint();
            EntityId created = ed.createEntity();
            drivers.put(created, new PlayerDriver(world, ed, created));
            ed.setComponents(created, new Name(characterId),
                             new ShapeInfo(ed.getStrings().getStringId("player.rig", true)),
                             new SpawnPosition(GameConstants.PHYSICS_GRID, spawn));
            this.avatar = created;
            log.info("Character:" + characterId + " " + character + " entered the world as:" + created + " at:" + spawn);
            getListener().setAvatar(created);
            EventBus.publish(PlayerEntityEvent.playerEntityJoined, new PlayerEntityEvent(created));
        }

        /**
         *  Removes the avatar, if any, and with it its body.
         */
        synchronized void leaveWorld() {
            if( avatar == null ) {
                return;
            }
            log.info("Character:" + characterId + " left the world, removing:" + avatar);
            EventBus.publish(PlayerEntityEvent.playerEntityLeft, new PlayerEntityEvent(avatar));
            drivers.remove(avatar);
            ed.removeEntity(avatar);
            avatar = null;
        }

        @Override
        public EntityId getCharacter() {
            return character;
        }

        @Override
        public EntityId getAvatar() {
            return avatar;
        }

        @Override
        public void setMovementInput( MovementInput input ) {
            EntityId current = avatar;
            PlayerDriver driver = current == null ? null : drivers.get(current);
            if( driver != null ) {
                driver.applyMovementInput(input);
            }
        }

        /**
         *  Runs the first word (without a leading '/') as a command on the
         *  avatar, else as an action of the avatar, with the other words as
         *  parameters.
         */
        @Override
        public void executeShell( String cmd ) {
            String[] words = cmd.trim().replaceFirst("^/", "").split("\\s+");
            Object[] parms = Arrays.copyOfRange(words, 1, words.length, Object[].class);
            int id = ed.getStrings().getStringId(words[0], false);
            String result;
            if( commands.containsKey(id) ) {
                result = "command " + words[0] + ": " + commands.get(id).run(this, avatar, parms);
            } else if( actions.containsKey(id) ) {
                result = "action " + words[0] + ": " + actions.get(id).run(this, avatar, parms);
            } else {
                result = "unknown command:" + words[0];
            }
            getListener().newConsoleMessage("shell '" + cmd + "' -> " + result);
        }

        @Override
        public void executeCommand( int commandId, EntityId subject, Object... parms ) {
            getListener().newConsoleMessage(dispatch("command", commands, commandId, subject, parms));
        }

        @Override
        public void executeCommand( String command, EntityId subject, Object... parms ) {
            executeCommand(ed.getStrings().getStringId(command, false), subject, parms);
        }

        @Override
        public void runAction( EntityId actor, int actionId, Object... parms ) {
            getListener().newConsoleMessage(dispatch("action", actions, actionId, actor, parms));
        }

        @Override
        public void runAction( EntityId actor, String action, Object... parms ) {
            runAction(actor, ed.getStrings().getStringId(action, false), parms);
        }

        private String dispatch( String kind, Map<Integer, Command> map, int id, EntityId subject, Object[] parms ) {
            String name = ed.getStrings().getString(id);
            Command c = map.get(id);
            String received = kind + " " + name + "(" + id + ") on " + subject + " " + Arrays.toString(parms);
            if( c == null ) {
                return received + " -> no such " + kind;
            }
            return received + " -> " + c.run(this, subject, parms);
        }

        @Override
        public byte[] getCellArrayBytes( long cellArrayId ) {
            return cellArrays.get(cellArrayId);
        }

        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return CellArrayProtocol.fromBytes(getCellArrayBytes(id.getId()));
        }

        @Override
        public void saveBlueprintData( BlueprintData bpData, byte[] bytes ) {
            CellArray array = CellArrayProtocol.fromBytes(bytes);
            cellArrays.put(bpData.arrayId.getId(), bytes);
            log.info("Saved blueprint:" + bpData.name + " " + bpData.arrayId + " " + array);
            getListener().newConsoleMessage("saved blueprint " + bpData.name + " as " + bpData.arrayId
                                            + ": " + array.getSizeX() + "x" + array.getSizeY() + "x" + array.getSizeZ()
                                            + " cells, " + bytes.length + " bytes");
        }

        @Override
        public void saveBlueprintData( BlueprintData bpData ) {
            saveBlueprintData(bpData, CellArrayProtocol.toBytes(bpData.array));
        }
    }
}
