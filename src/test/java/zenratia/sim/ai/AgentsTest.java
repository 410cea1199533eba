package zenratia.sim.ai;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;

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
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;

public class AgentsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static WorldLibrary library;
    private static Vec3d spawn;
    private static EntityId roomAgent;
    private static Map<EntityId, List<Vec3d>> paths = new HashMap<>();
    private static Map<EntityId, Vec3d> saved = new HashMap<>();
    private static Map<EntityId, Vec3d> restored = new HashMap<>();
    private static Set<String> names = new HashSet<>();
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
        ed.setComponents(roomAgent, AgentType.create("cow", AgentType.LEVEL_HIGH, ed),
                         new ShapeInfo(ed.getStrings().getStringId("cow.rig", true)),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, spawn.add(0, 1, 2)));

        EntitySet agents = ed.getEntities(null, AgentType.class);
        for( int i = 0; i < 80; i++ ) {
            Thread.sleep(500);
            agents.applyChanges();
            for( Entity e : agents ) {
                BodyPosition pos = ed.getComponent(e.getId(), BodyPosition.class);
                if( pos != null && pos.getLastLocation() != null ) {
                    paths.computeIfAbsent(e.getId(), k -> new ArrayList<>()).add(pos.getLastLocation().clone());
                }
                String name = ed.getComponent(e.getId(), Name.class).getName();
                names.add(name.replaceAll(":H:.*", ""));
                lonely = Math.max(lonely, Double.parseDouble(name.replaceAll(".*L:", "")));
            }
        }
        for( EntityId id : paths.keySet() ) {
            EntitySet configs = ed.getEntities(Filters.fieldEquals(AnimationConfig.class, "target", id), AnimationConfig.class);
            configs.applyChanges();
            animations.put(id, configs.size());
            configs.release();
        }
        agents.release();
        server.close();

        for( EntityId id : paths.keySet() ) {
            saved.put(id, ed.getComponent(id, SpawnPosition.class).getLocation());
        }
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
        assertEquals(4, paths.size());
        for( EntityId id : paths.keySet() ) {
            List<Vec3d> path = paths.get(id);
            // On the ground at 200, but for a short fall from a ledge now and then
            int standing = 0;
            for( Vec3d v : path.subList(4, path.size()) ) {
                assertTrue(v.toString(), v.y > 195 && v.y < 201);
                standing += Math.abs(v.y - 200) < 0.05 ? 1 : 0;
            }
            assertTrue(standing > 0.9 * (path.size() - 4));
            double walked = 0;
            for( int i = 5; i < path.size(); i++ ) {
                walked += Math.sqrt(path.get(i - 1).distanceSq(path.get(i)));
            }
            assertTrue(walked > 3);
            assertEquals(1, (int)animations.get(id));
            assertEquals(saved.get(id).x, restored.get(id).x, 0.5);
            assertEquals(saved.get(id).z, restored.get(id).z, 0.5);
        }
    }

    @Test
    public void brainsEatIdleAndGetLonely() {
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
                for( int k = 8; k < Math.min(a.size(), b.size()); k++ ) {
                    assertTrue(a.get(k).distanceSq(b.get(k)) > 0.6 * 0.6);
                }
            }
        }
        // The agent in the tower's room keeps inside its walls
        for( Vec3d v : paths.get(roomAgent) ) {
            assertTrue(v.toString(), Math.abs(v.x - spawn.x) < 4 && Math.abs(v.z - spawn.z) < 4);
        }
    }
}
