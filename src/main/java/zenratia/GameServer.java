/*
 * Builds the server's game systems around an entity store kept in the world's entities file, and
 * opens a session host only when a port is set. The constructor only registers systems. start()
 * must follow it: it initializes them, after which the WorldFractal and World that WorldManager
 * registers can be looked up. It then loads the columns around the spawn point, seeds agents and
 * ambient-sound encounters, and only then starts the loop and host. close() stops the host and
 * loop and always closes the entity data. main picks or creates a world from a library directory
 * and runs the server until the process ends.
 */
package zenratia;

import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import java.io.File;
import java.util.Random;

import zenratia.es.AgentType;
import zenratia.es.SoundInfo;
import zenratia.net.AccountSession;
import zenratia.net.host.GameSessionHost;
import zenratia.sim.WorldTimeService;
import zenratia.sim.ai.AgentSystem;
import zenratia.sim.encounter.CellStats;
import zenratia.sim.encounter.CellStatsInitializer;
import zenratia.sim.encounter.DefaultEncounterGenerator;
import zenratia.sim.encounter.EncounterSystem;
import zenratia.sim.encounter.RandomLocation;
import zenratia.sim.encounter.RandomLocations;
import zenratia.sim.encounter.SoundEncounter;
import zenratia.sim.encounter.Zone;
import zenratia.sim.time.ScheduledSupplier;
import zenratia.sim.time.TimeInterval;
import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.BioInfo;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;
import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Starts the game server on a world of a world library: loads or
 *  creates the world, builds the game systems and runs them until
 *  stopped.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    /**
     * Resolved inside the world's directory by info.getFile, so each world keeps its own entity
     * data.
     */
    public static final String ENTITY_FILE = "entities.json";

    /**
     * The setting (a system property) for the port of the client services; 0 turns them off.
     */
    public static final String PORT_SETTING = "zenratia.port";

    private WorldInfo info;
    private EntityData ed;
    private GameSystemManager systems;
    private GameLoop loop;
    /**
     * Stays null when the port setting is zero or negative, which is why start() and close() check
     * it before use.
     */
    private GameSessionHost host;

    public GameServer( WorldInfo info ) {
        this.info = info;
        this.ed = new DefaultEntityData(info.getFile(ENTITY_FILE));
        this.systems = new GameSystemManager();
        systems.register(EntityData.class, ed);
        systems.register(WorldManager.class, new WorldManager(info));
        // Bodies fall at DEFAULT_GRAVITY, (0, -20, 0), unless another system changes it.
        systems.register(MPhysSystem.class, new MPhysSystem<MBlockShape>(GameConstants.DEFAULT_GRAVITY));
        systems.register(AgentSystem.class, new AgentSystem());
        systems.register(WorldTimeService.class, new WorldTimeService());
        systems.register(WorldTimeSettingsSystem.class, new WorldTimeSettingsSystem());
        systems.register(EncounterSystem.class, new EncounterSystem());
        this.loop = new GameLoop(systems);
        // Integer.getInteger reads the system property and falls back to
        // AccountSession.DEFAULT_PORT when it is missing or not a number. For example,
        // -Dzenratia.port=0 leaves host null, so the game runs without client services.
        int port = Integer.getInteger(PORT_SETTING, AccountSession.DEFAULT_PORT);
        if( port > 0 ) {
            this.host = new GameSessionHost(systems, port);
        }
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public void start() {
        log.info("Running world:" + info.getName() + " fractal:" + info.getFractalName() + " seed:" + info.getSeed());
        // Must come before the lookups below, since WorldFractal and World are only registered
        // while WorldManager initializes.
        systems.initialize();

        WorldFractal fractal = systems.get(WorldFractal.class);
        Vec3d spawn = info.getSpawnPoint();
        log.info("Spawn point:" + spawn + " elevation:" + fractal.getElevation(spawn.x, spawn.z)
                 + " " + fractal.getBioInfo(spawn.x, spawn.y, spawn.z, new BioInfo()));
        World world = systems.get(World.class);
        // spawn.floor() turns the spawn point into the integer cell whose column is read and
        // logged.
        logSpawnColumn(world, spawn.floor());
        // The columns around it too, so that bodies near the spawn need not wait for them
        for( int x = -1; x <= 1; x++ ) {
            for( int z = -1; z <= 1; z++ ) {
                world.getColumn(ColumnId.fromWorld(spawn.floor().add(x * 32, 0, z * 32)));
            }
        }
        // Agents and sound encounters are set up before loop.start() below, so they exist on the
        // loop's first update.
        createAgents(fractal, spawn);
        addAmbientSounds(systems.get(EncounterSystem.class), systems.get(WorldTime.class));

        loop.start();
        if( host != null ) {
            host.start();
            // Reads the property again and prints the same port the constructor used, as long as
            // nothing changed the property in between.
            log.info("Client services on port:" + Integer.getInteger(PORT_SETTING, AccountSession.DEFAULT_PORT));
        }
    }

    /**
     * Has the encounter zones around players count their cells, and gives
     * each zone with leaves or grass an ambient sound that plays for ten
     * seconds at a spot of them, more often by day than by night.  A zone
     * within two zones of one that plays waits for it to end.
     */
    protected void addAmbientSounds( EncounterSystem encounters, WorldTime time ) {
        // Sounds still playing when the server last stopped have ended
        EntitySet sounds = ed.getEntities(null, SoundInfo.class);
        // A new set is empty until applyChanges fills it with the entities that currently carry
        // SoundInfo. Without this call the loop would remove nothing.
        sounds.applyChanges();
        for( Entity sound : sounds ) {
            ed.removeEntity(sound.getId());
        }
        // Releasing the set stops it from tracking later SoundInfo changes.
        sounds.release();

        // Added before the ambient initializer, whose valid check and trigger both read the zone's
        // CellStats.
        encounters.addZoneInitializer(new CellStatsInitializer(systems.get(World.class)));
        // One schedule is shared by every zone. Over each 24 hour interval the chance is set to
        // 0.1 at midnight, 0.3 at 6:00, 0.6 at noon and 0.3 at 18:00.
        ScheduledSupplier daylight = new ScheduledSupplier(time, TimeInterval.parseInterval("24:00"))
                .at("0:00", 0.1).at("6:00", 0.3).at("12:00", 0.6).at("18:00", 0.3);
        encounters.addZoneInitializer(zone -> {
            DefaultEncounterGenerator ambient = new DefaultEncounterGenerator(zone, "ambient");
            ambient.setProbability(daylight);
            // A zone whose counts are 0 leaves and 0 grass fails this check, so isValid() below
            // keeps the generator off that zone.
            ambient.setValidCheck(z -> z.get(CellStats.class).leafBlocks + z.get(CellStats.class).grassBlocks > 0);
            ambient.setOnTrigger(this::playAmbientSound);
            if( ambient.isValid() ) {
                zone.addGenerator(ambient);
            }
        });
    }

    protected SoundEncounter playAmbientSound( Zone zone, SimTime time ) {
        // Leaves win over grass: a zone with any leaf block plays birds at a leaf spot, and only a
        // zone without leaves plays crickets at a grass spot.
        boolean leaves = zone.get(CellStats.class).leafBlocks > 0;
        RandomLocation spots = leaves ? RandomLocations.leaves() : RandomLocations.grass();
        Vec3i spot = spots.findLocation(zone);
        if( spot == null ) {
            // Returning null when no spot is found means no sound entity is created for this
            // trigger.
            return null;
        }
        EntityId sound = ed.createEntity();
        // The SpawnPosition puts the sound entity at the chosen cell in the physics grid, and the
        // SoundInfo records the current sim time as its start.
        ed.setComponents(sound, SoundInfo.create(leaves ? "Sounds/birds.ogg" : "Sounds/crickets.ogg",
                                                 SoundInfo.TYPE_AMBIENT, time.getTime(), 1.0, false, ed),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, spot.toVec3d()));
        // The ten seconds of play are counted from this trigger's sim time.
        long end = time.getFutureTime(10);
        return new SoundEncounter(ed, sound, end) {
            @Override
            public boolean update( SimTime now ) {
                // Once sim time reaches end, only the SoundInfo component is taken off the entity;
                // the result still comes from SoundEncounter.update.
                if( now.getTime() >= end ) {
                    // The one-shot sound has played
                    ed.removeComponent(sound, SoundInfo.class);
                }
                return super.update(now);
            }
        };
    }

    /**
     * Gives a new world a few agents near its spawn point, five cells apart.
     */
    protected void createAgents( WorldFractal fractal, Vec3d spawn ) {
        // With a null filter this finds any entity that has AgentType, so a world that already has
        // agents gets no new ones on restart.
        if( ed.findEntity(null, AgentType.class) != null ) {
            return;
        }
        for( int i = 0; i < 3; i++ ) {
            // For spawn (100, y, 50) the three agents go to x 112, 117 and 122, all at z 62.
            double x = spawn.x + 12 + i * 5;
            double z = spawn.z + 12;
            EntityId agent = ed.createEntity();
            // getStringId with true adds "cow.rig" to the string index if it is not there yet. The
            // spawn height is the fractal's elevation plus one.
            ed.setComponents(agent, AgentType.create("cow", AgentType.LEVEL_HIGH, ed),
                             new ShapeInfo(ed.getStrings().getStringId("cow.rig", true)),
                             new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(x, fractal.getElevation(x, z) + 1, z)));
        }
    }

    /**
     * Reads the column at the spawn point, which generates its tile, and
     * logs the ground height there and the trees of the tile.
     */
    protected void logSpawnColumn( World world, Vec3i spawn ) {
        ColumnData column = world.getColumn(ColumnId.fromWorld(spawn));
        // floorMod keeps negative coordinates in 0..31, so x -5 maps to 27 rather than -5.
        int x = Math.floorMod(spawn.x, 32);
        int z = Math.floorMod(spawn.z, 32);
        int ground = -1;
        // Every level up to getMaxY is checked, and a later match overwrites ground, so the
        // highest Terrain cell wins. ground stays -1 when the column has none.
        for( int y = 0; y < world.getMaxY(); y++ ) {
            // y % 32 is the row inside the 32 high leaf that getLeafData(y) returns.
            if( CellGenType.getTypeBits(column.getLeafData(y).getCell(x, y % 32, z)) == CellGenType.Terrain.getBits() ) {
                ground = y;
            }
        }
        int trees = world.getTrees(TileId.fromWorld(spawn), null).getTrees().size();
        log.info("Spawn column:" + column.getColumnId() + " ground height:" + ground + " trees in tile:" + trees);
    }

    /**
     * Stops and terminates the systems, then saves the entity data.
     */
    public void close() {
        // The finally block makes sure the entity data is closed even if closing the host or
        // stopping the loop throws. The log line below runs only when neither throws.
        try {
            if( host != null ) {
                host.close();
            }
            loop.stop();
        } finally {
            ed.close();
        }
        log.info("Stopped world:" + info.getName());
    }

    /**
     * Arguments: library directory, world name, and for a new world its
     * fractal name and seed.  Without a world name, lists the library's worlds.
     */
    public static void main( String... args ) throws Exception {
        // With no arguments the library is the "worlds" directory.
        WorldLibrary library = new WorldLibrary(new File(args.length > 0 ? args[0] : "worlds"));
        if( args.length < 2 ) {
            for( WorldInfo world : library.getWorlds() ) {
                System.out.println(world.getName() + "  fractal:" + world.getFractalName()
                                   + "  seed:" + world.getSeed() + "  created:" + world.getCreatedDate());
            }
            return;
        }
        // A null result means the library has no such world, so one is created from the remaining
        // arguments.
        WorldInfo info = library.loadWorldInfo(args[1] + WorldInfo.DIR_EXTENSION);
        if( info == null ) {
            String fractal = args.length > 2 ? args[2] : "default";
            if( !WorldFractalFactory.getFractalTypes().contains(fractal) ) {
                System.out.println("Unknown fractal:" + fractal + ", one of:" + WorldFractalFactory.getFractalTypes());
                return;
            }
            // A seed that is not a number makes parseLong throw. With no seed given, each new
            // world gets a random one.
            long seed = args.length > 3 ? Long.parseLong(args[3]) : new Random().nextLong();
            info = library.createWorldInfo(args[1], fractal, seed);
        }

        GameServer server = new GameServer(info);
        server.start();
        // The hook is added after start(), so close() runs when the JVM shuts down. The loop below
        // never returns on its own.
        Runtime.getRuntime().addShutdownHook(new Thread(server::close, "shutdown"));

        WorldTime time = server.getSystems().get(WorldTime.class);
        while( true ) {
            Thread.sleep(10000);
            log.info("World time:" + time.asFullString());
        }
    }
}
