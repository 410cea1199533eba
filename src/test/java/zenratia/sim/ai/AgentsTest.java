/*
 * Tests agents in two ways. A class setup drives a full GameServer, samples every agent's body
 * position and Name twice a second, counts the AnimationConfig entities aimed at each one, then
 * reloads the world in a second server and reads the positions back. Three tests check only those
 * recorded maps. Two more tests wire EntityData, a World and MPhysSystem into a bare
 * GameSystemManager, with no server, and drive an AgentDriver or PlayerDriver by hand.
 */
package zenratia.sim.ai;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.sim.GameSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.GameConstants;
import zenratia.GameServer;
import zenratia.es.AgentType;
import zenratia.es.MovementInput;
import zenratia.sim.PlayerDriver;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;

public class AgentsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static WorldLibrary library;
    private static Vec3d spawn;
    private static EntityId roomAgent;
    /**
     * For each agent, its sampled locations in sample order; an agent joins only once it has a
     * body position with a last location.
     */
    private static Map<EntityId, List<Vec3d>> paths = new HashMap<>();
    /**
     * saved holds each agent's SpawnPosition after the first server closes, and restored holds its
     * body location half a second into the second server, so the two can be compared.
     */
    private static Map<EntityId, Vec3d> saved = new HashMap<>();
    private static Map<EntityId, Vec3d> restored = new HashMap<>();
    /**
     * Each distinct name seen, cut before ':H:' so the hunger and loneliness figures fall away and
     * only the leading parts stay.
     */
    private static Set<String> names = new HashSet<>();
    /**
     * The largest number seen after the last 'L:' in any agent's name during the run.
     */
    private static double lonely;
    private static Map<EntityId, Integer> animations = new HashMap<>();

    /**
     * Runs a flat world for 40 seconds with its agents, plus one agent put
     * in the spawn tower's room, recording where they go and what they do.
     */
    @BeforeClass
    public static void run() throws Exception {
        library = new WorldLibrary(tmp.getRoot());
        WorldInfo info = library.createWorldInfo("agents", "flat", 200);
        GameServer server = new GameServer(info);
        EntityData ed = server.getSystems().get(EntityData.class);
        server.start();
        spawn = info.getSpawnPoint();
        roomAgent = ed.createEntity();
        // The extra agent is put one up and two along z from the spawn point;
        // agentsKeepApartAndOffWalls expects it to stay within 4 of spawn.
        ed.setComponents(roomAgent, AgentType.create("cow", AgentType.LEVEL_HIGH, ed),
                         new ShapeInfo(ed.getStrings().getStringId("cow.rig", true)),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, spawn.add(0, 1, 2)));

        EntitySet agents = ed.getEntities(null, AgentType.class);
        for( int i = 0; i < 80; i++ ) {
            Thread.sleep(500);
            // applyChanges brings in agents added since the last sample, so every agent is sampled
            // once it exists.
            agents.applyChanges();
            for( Entity e : agents ) {
                BodyPosition pos = ed.getComponent(e.getId(), BodyPosition.class);
                if( pos != null && pos.getLastLocation() != null ) {
                    // A clone is stored so each entry keeps the location as it was at that sample.
                    paths.computeIfAbsent(e.getId(), k -> new ArrayList<>()).add(pos.getLastLocation().clone());
                }
                String name = ed.getComponent(e.getId(), Name.class).getName();
                names.add(name.replaceAll(":H:.*", ""));
                // The greedy match deletes up to the last 'L:', so a name ending 'L:6.2' gives
                // 6.2.
                lonely = Math.max(lonely, Double.parseDouble(name.replaceAll(".*L:", "")));
            }
        }
        for( EntityId id : paths.keySet() ) {
            // Counts the AnimationConfig entities whose target is this agent. The set is released
            // once counted.
            EntitySet configs = ed.getEntities(Filters.fieldEquals(AnimationConfig.class, "target", id), AnimationConfig.class);
            configs.applyChanges();
            animations.put(id, configs.size());
            configs.release();
        }
        agents.release();
        server.close();

        for( EntityId id : paths.keySet() ) {
            // These come from the first server's entity data after close, giving the spot each
            // agent should come back at.
            saved.put(id, ed.getComponent(id, SpawnPosition.class).getLocation());
        }
        // A second server on the world loaded back from disk. After 500 ms each agent's body
        // location is read from its own entity data.
        server = new GameServer(library.loadWorldInfo("agents.world"));
        server.start();
        Thread.sleep(500);
        EntityData ed2 = server.getSystems().get(EntityData.class);
        for( EntityId id : paths.keySet() ) {
            restored.put(id, ed2.getComponent(id, BodyPosition.class).getLastLocation().clone());
        }
        server.close();
    }

    @Test
    public void agentsStandOnTheGroundAndWander() {
        // Four agents in all were sampled, the room agent among them.
        assertEquals(4, paths.size());
        for( EntityId id : paths.keySet() ) {
            List<Vec3d> path = paths.get(id);
            // On the ground at 200, but for a short fall from a ledge now and then
            int standing = 0;
            // The first four samples, about two seconds, are skipped. After that y must stay
            // between 195 and 201, and be within 0.05 of 200 in more than 90% of samples.
            for( Vec3d v : path.subList(4, path.size()) ) {
                assertTrue(v.toString(), v.y > 195 && v.y < 201);
                standing += Math.abs(v.y - 200) < 0.05 ? 1 : 0;
            }
            assertTrue(standing > 0.9 * (path.size() - 4));
            double walked = 0;
            // The walk is summed from sample 5 on and must exceed 3 units.
            for( int i = 5; i < path.size(); i++ ) {
                walked += Math.sqrt(path.get(i - 1).distanceSq(path.get(i)));
            }
            assertTrue(walked > 3);
            // Each agent must have exactly one animation config, and after the restart it must be
            // within 0.5 of its saved x and z; y is not compared.
            assertEquals(1, (int)animations.get(id));
            assertEquals(saved.get(id).x, restored.get(id).x, 0.5);
            assertEquals(saved.get(id).z, restored.get(id).z, 0.5);
        }
    }

    @Test
    public void brainsEatIdleAndGetLonely() {
        // 'Eat:Eat' and 'default:Idle' must each show up as a name prefix at some point during the
        // run.
        assertTrue(names.toString(), names.contains("Eat:Eat"));
        assertTrue(names.toString(), names.contains("default:Idle"));
        // The agent alone in the room gets lonely enough to look for a flock
        assertTrue(lonely > 5);
    }

    @Test
    public void agentsKeepApartAndOffWalls() {
        List<EntityId> ids = new ArrayList<>(paths.keySet());
        for( int i = 0; i < ids.size(); i++ ) {
            for( int j = i + 1; j < ids.size(); j++ ) {
                List<Vec3d> a = paths.get(ids.get(i));
                List<Vec3d> b = paths.get(ids.get(j));
                // From sample 8 on, every pair of agents must be more than 0.6 apart at the same
                // sample; squared distances are compared, so no root is needed.
                for( int k = 8; k < Math.min(a.size(), b.size()); k++ ) {
                    assertTrue(a.get(k).distanceSq(b.get(k)) > 0.6 * 0.6);
                }
            }
        }
        // The agent in the tower's room keeps inside its walls
        for( Vec3d v : paths.get(roomAgent) ) {
            // Every sample of the room agent must lie within 4 of spawn in both x and z.
            assertTrue(v.toString(), Math.abs(v.x - spawn.x) < 4 && Math.abs(v.z - spawn.z) < 4);
        }
    }

    @Test
    public void driversTakePlainShapes() throws Exception {
        // Entity data is built with null instead of a file, and the systems are registered by
        // hand, so no GameServer runs.
        EntityData ed = new DefaultEntityData(null);
        GameSystemManager systems = new GameSystemManager();
        systems.register(EntityData.class, ed);
        systems.register(World.class, new World());
        MPhysSystem<MBlockShape> physics = systems.register(MPhysSystem.class, new MPhysSystem<MBlockShape>(GameConstants.DEFAULT_GRAVITY));
        AgentSystem agentSystem = systems.register(AgentSystem.class, new AgentSystem());
        systems.initialize();
        systems.start();

        // An agent whose shape is not a rig still thinks and moves
        EntityId agent = ed.createEntity();
        ed.setComponents(agent, AgentType.create("cow", AgentType.LEVEL_HIGH, ed),
                         new ShapeInfo(ed.getStrings().getStringId("cow.block", true)),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(0, 100, 0)));
        for( int i = 0; i < 10; i++ ) {
            Thread.sleep(20);
            systems.update();
        }
        // A 'default:' name after ten updates shows that the agent with a block shape, not a rig,
        // got a brain and ran it.
        assertTrue(ed.getComponent(agent, Name.class).getName().startsWith("default:"));

        // A body made while the agent system is stopped gets no driver
        agentSystem.stop();
        EntityId box = ed.createEntity();
        ed.setComponents(box, new ShapeInfo(ed.getStrings().getStringId("box", true)),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(5, 100, 0)));
        // Physics is stepped by hand while the agent system is stopped; the box must still end up
        // as a rigid body in the physics space.
        physics.update(systems.getStepTime());
        assertNotNull(physics.getPhysicsSpace().getBinIndex().getRigidBody(box));
        agentSystem.start();
        systems.stop();

        // A player whose shape is not a rig can drag
        PlayerDriver player = new PlayerDriver(new World(), ed, box);
        RigidBody<EntityId, MBlockShape> body = new RigidBody<>(box, new MBlockShape("player.block", 0.5, 0.5), 100);
        body.setControlDriver(player);
        player.applyMovementInput(new MovementInput(new Vec3d(), new Quatd(), MovementInput.DRAG1));
        // Nothing is asserted: the test passes as long as a drag input and one update on a
        // block-shaped body do not throw.
        player.update(1, 1 / 60.0);
    }

    @Test
    public void lonelyBrainsFlockAndEatWhenVeryHungry() {
        EntityData ed = new DefaultEntityData(null);
        GameSystemManager systems = new GameSystemManager();
        systems.register(EntityData.class, ed);
        systems.register(World.class, new World());
        MPhysSystem<MBlockShape> physics = systems.register(MPhysSystem.class, new MPhysSystem<MBlockShape>(GameConstants.DEFAULT_GRAVITY));
        // The systems are initialized but not started; the driver is stepped directly below.
        systems.initialize();

        // A wide body hangs over the agent: too far for company, near enough to flock to
        EntityId other = ed.createEntity();
        ed.setComponent(other, new ShapeInfo(ed.getStrings().getStringId("box", true)));
        RigidBody<EntityId, MBlockShape> otherBody = new RigidBody<>(other, new MBlockShape("box", 2.5, 0.5), 100);
        // The wide box hangs 5 units above the agent at y 100.
        otherBody.position.set(0, 105, 0);
        physics.getPhysicsSpace().addBody(otherBody);

        EntityId agent = ed.createEntity();
        ed.setComponent(agent, new ShapeInfo(ed.getStrings().getStringId("cow.rig", true)));
        RigidBody<EntityId, MBlockShape> body = new RigidBody<>(agent, new RigShape("cow.rig", 0.4, 0.5), 100);
        body.position.set(0, 100, 0);
        AgentDriver driver = new AgentDriver(physics, agent);
        body.setControlDriver(driver);
        double flockHunger = 0;
        double eatHunger = 0;
        for( int i = 1; i <= 480; i++ ) {
            // Each step adds 250,000,000 ns and passes 0.25 s, so 480 steps cover 120 s.
            driver.update(i * 250_000_000L, 0.25);
            String name = ed.getComponent(agent, Name.class).getName();
            // The regex deletes everything up to 'H:' and everything from ' L:' on, so
            // 'Eat:Eat:H:12.5 L:3' gives 12.5.
            double hunger = Double.parseDouble(name.replaceAll(".*H:| L:.*", ""));
            // Keeps the highest hunger seen while flocking to the box and while eating.
            if( name.startsWith("flock:box:Idle:") ) {
                flockHunger = Math.max(flockHunger, hunger);
            } else if( name.startsWith("Eat:Eat:") ) {
                eatHunger = Math.max(eatHunger, hunger);
            }
        }
        // The flock goes on while hunger passes 10, and hunger of 60 makes it eat
        assertTrue(flockHunger > 20);
        // Flocking must be seen past hunger 20, and eating above 55.
        assertTrue(eatHunger > 55);
    }
}
