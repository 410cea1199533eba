/*
 * Tests for the encounter system. One test runs a full game server and adds a player beside a tree
 * near the spawn. It checks that zones appear around the player and that ambient sound entities
 * appear one at a time on leaf or grass cells, with more than one showing up over the run. It also
 * checks that zones and sounds are gone once the player leaves and after a restart. The other test
 * builds a zone by hand over a leaf holding three grass cells and checks that random grass
 * locations pick each cell about equally often.
 */
package zenratia.sim.encounter;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.tree.Tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.GameConstants;
import zenratia.GameServer;
import zenratia.es.SoundInfo;
import zenratia.world.WorldLibrary;

public class EncountersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zonesAroundPlayersPlayAmbientSounds() throws Exception {
        WorldLibrary library = new WorldLibrary(tmp.getRoot());
        GameServer server = new GameServer(library.createWorldInfo("sounds", "default", 42));
        server.start();
        EntityData ed = server.getSystems().get(EntityData.class);
        World world = server.getSystems().get(World.class);
        EncounterSystem encounters = server.getSystems().get(EncounterSystem.class);

        // A player by a tree near the spawn, made as the session host makes one
        Vec3d spawn = server.getSystems().get(zenratia.world.WorldManager.class).getWorldInfo().getSpawnPoint();
        TileId tileId = TileId.fromWorld(spawn);
        List<Tree> trees = world.getTrees(tileId, null).getTrees();
        // The middle tree of the spawn tile's list is chosen; an empty list makes get(0) throw, so
        // the test needs at least one tree on that tile.
        Tree tree = trees.get(trees.size() / 2);
        // Tree coordinates are added to the tile's world corner, and the 1.5 and 0.5 offsets move
        // the player off the tree's own cell.
        spawn = tileId.getWorld(null).add(tree.x, tree.y, tree.z).toVec3d().add(1.5, 0, 0.5);
        EntityId player = ed.createEntity();
        ed.setComponents(player, new ShapeInfo(ed.getStrings().getStringId("player.rig", true)),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, spawn.add(0, 1, 0)));
        // The sleeps give the server time to act on the new entity and then on the join event; the
        // test rests on this timing rather than on any signal.
        Thread.sleep(500);
        EventBus.publish(PlayerEntityEvent.playerEntityJoined, new PlayerEntityEvent(player));
        Thread.sleep(1000);

        // The key is the leaf holding the player's position; false is only a lookup, while the
        // second test passes true to have a zone made.
        LeafId center = LeafId.fromWorld(spawn.add(0, 1, 0));
        Zone zone = encounters.getZone(center, false);
        assertNotNull(zone);
        assertNotNull(zone.get(CellStats.class));
        // A leaf one step away in both x and z also has a zone, so zones reach past the player's
        // own leaf.
        assertNotNull(encounters.getZone(LeafId.fromWorld(spawn.add(32, 1, -32)), false));

        EntitySet sounds = ed.getEntities(null, SoundInfo.class, SpawnPosition.class);
        Set<EntityId> seen = new HashSet<>();
        // Fifty polls half a second apart span about 25 seconds, time for at least two ten-second
        // sounds to come and go.
        for( int i = 0; i < 50; i++ ) {
            Thread.sleep(500);
            sounds.applyChanges();
            // The zones are all within each other's influence, so one plays at a time
            assertTrue(sounds.size() <= 1);
            for( Entity e : sounds ) {
                seen.add(e.getId());
                // The sound position is floored to a block, and floorMod maps it into the leaf's 0
                // to 31 range even for negative coordinates, for example x = -5 gives cell 27.
                Vec3i spot = e.get(SpawnPosition.class).getLocation().floor();
                LeafData leaf = world.getLeaf(LeafId.fromWorld(spot.x, spot.y, spot.z));
                int type = MaskUtils.getType(leaf.getCell(Math.floorMod(spot.x, 32), Math.floorMod(spot.y, 32), Math.floorMod(spot.z, 32)));
                assertTrue(CellStatsInitializer.isLeafBlock(type) || CellStatsInitializer.isGrassBlock(type));
            }
        }
        // Each plays for ten seconds, then goes
        assertTrue(seen.size() >= 2);

        // After leaving, half a second is allowed for the zones and their sounds to be removed.
        EventBus.publish(PlayerEntityEvent.playerEntityLeft, new PlayerEntityEvent(player));
        Thread.sleep(500);
        assertNull(encounters.getZone(center, false));
        sounds.applyChanges();
        assertTrue(sounds.isEmpty());
        sounds.release();

        // A sound still playing at a stop does not outlive the server
        EntityId stale = ed.createEntity();
        // A sound entity made directly, with no player present, so it is still there when the
        // server closes.
        ed.setComponents(stale, SoundInfo.create("Sounds/birds.ogg", SoundInfo.TYPE_AMBIENT, 0, 1.0, false, ed));
        server.close();
        // The world is reopened from its saved directory, and the old entity id is looked up in
        // the new server's data.
        server = new GameServer(library.loadWorldInfo("sounds.world"));
        server.start();
        assertNull(server.getSystems().get(EntityData.class).getComponent(stale, SoundInfo.class));
        server.close();
    }

    @Test
    public void randomLocationsPickEachSpotAlike() {
        World world = new World();
        new CellStatsInitializer(world);
        // A fresh encounter system with true creates the zone for the leaf below the world.
        Zone zone = new EncounterSystem().getZone(LeafId.fromWorld(0, -32, 0), true);
        // A leaf below the world is empty, to be filled here
        LeafData leaf = world.getLeaf(zone.getZoneId());
        int grass = BlockTypeIndex.findType(new BlockName("grass", "cube"));
        leaf.setCell(1, 2, 3, grass);
        leaf.setCell(4, 5, 6, grass);
        leaf.setCell(7, 8, 9, grass);
        CellStats stats = new CellStats();
        // The count is set by hand to match the three grass cells placed above.
        stats.grassBlocks = 3;
        zone.set(CellStats.class, stats);
        zone.set(LeafData.class, leaf);

        Map<Vec3i, Integer> counts = new HashMap<>();
        // Over 3000 draws each of the three cells should get about 1000; the bounds 800 to 1200
        // allow for chance.
        for( int i = 0; i < 3000; i++ ) {
            counts.merge(RandomLocations.grass().findLocation(zone), 1, Integer::sum);
        }
        assertEquals(3, counts.size());
        for( int count : counts.values() ) {
            assertTrue(counts.toString(), count > 800 && count < 1200);
        }
    }
}
