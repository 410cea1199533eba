/*
 * Integration tests for sedectiles and the world features they hold: saving and reloading, points
 * of interest, caves, farms from a marker file, region merging and the feature workspace. The
 * class setup writes a marker file, runs a server on a fresh world once and closes it, then starts
 * it again from the saved world; the tests read this second server. The sedectile files seen after
 * each start are kept so a test can check that the restart loaded them instead of writing them
 * again. Several tests instead build their own bare World, TileManager or in-memory database and
 * need no server.
 */
package zenratia.world.tile;

import com.google.common.io.Files;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.ProgressTrackers;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.db.ObjectDb;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.morph.Morphology;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.GameConstants;
import zenratia.GameServer;
import zenratia.es.MapMarker;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldUtils;
import zenratia.world.cave.CaveNetwork;
import zenratia.world.cave.Influencer;
import zenratia.world.cave.LineInfluencer;
import zenratia.world.cave.PointInfluencer;
import zenratia.world.cave.WallInfluencer;
import zenratia.world.town.InsertInfo;
import zenratia.world.town.MarkerFileTownFunction;
import zenratia.world.town.PointOfInterest;
import zenratia.world.town.TestBlockRegistry;

public class SedectilesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GameServer server;
    private static World world;
    private static EntityData ed;
    private static Vec3i spawn;
    /**
     * Farm marker location 200 units east and south of the spawn, with y set to the fractal's
     * ground height.
     */
    private static Vec3i farm;
    /**
     * Sedectile file paths mapped to their modification times after the first run and after the
     * restart.
     */
    private static Map<File, Long> written = new HashMap<>();
    private static Map<File, Long> restarted = new HashMap<>();

    private static void listSedectiles( File dir, Map<File, Long> files ) {
        // Recurses through subfolders and records only files ending in ".sedectile", with their
        // last-modified time.
        for( File f : dir.listFiles() ) {
            if( f.isDirectory() ) {
                listSedectiles(f, files);
            } else if( f.getName().endsWith(".sedectile") ) {
                files.put(f, f.lastModified());
            }
        }
    }

    @BeforeClass
    public static void startTwice() throws Exception {
        WorldLibrary library = new WorldLibrary(tmp.getRoot());
        WorldInfo info = library.createWorldInfo("sed", "default", 42);
        // A fractal built from the world info alone finds the spawn and the farm height before any
        // server exists.
        WorldFractal fractal = WorldFractalFactory.create(info);
        spawn = WorldUtils.findSpawn(fractal).floor();
        farm = spawn.add(200, 0, 200);
        farm.y = (int)fractal.getElevation(farm.x, farm.z);
        // Writes one marker of type 99 at the farm into the world's markers.json before the first
        // start.
        Files.asCharSink(info.getFile("markers.json"), StandardCharsets.UTF_8)
             .write("[{\"location\":{\"x\":" + farm.x + ",\"y\":" + farm.y + ",\"z\":" + farm.z + "},\"type\":99}]");

        server = new GameServer(info);
        server.start();
        // Closing the first server leaves the generated sedectiles on disk.
        server.close();
        listSedectiles(info.getFile("sedectiles"), written);
        // Waits over a second so any file written again by the restart gets a different
        // modification time even on file systems with one-second timestamps.
        Thread.sleep(1100);

        // Loads the world saved under "sed" again rather than creating it, so the second server
        // starts from the files written above.
        server = new GameServer(library.loadWorldInfo("sed.world"));
        server.start();
        listSedectiles(info.getFile("sedectiles"), restarted);
        world = server.getSystems().get(World.class);
        ed = server.getSystems().get(EntityData.class);
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    private static Tile tile( Vec3i loc ) {
        return world.getTileManager().getTile(TileId.fromWorld(loc));
    }

    private static List<String> cellNames( ColumnData column, Vec3i loc ) {
        List<String> result = new ArrayList<>();
        for( int y = 0; y < world.getMaxY(); y++ ) {
            int type = MaskUtils.getType(column.getLeafData(y).getCell(Math.floorMod(loc.x, 32), y % 32, Math.floorMod(loc.z, 32)));
            result.add(type == 0 ? "air" : BlockTypeIndex.getTypes()[type].getName().getBase());
        }
        return result;
    }

    @Test
    public void spawnSedectilesAreWrittenOnceAndLoaded() {
        // The first run wrote 25 sedectile files.
        assertEquals(25, written.size());
        // Equal maps mean the same files with unchanged times, so the restart read the sedectiles
        // and wrote none.
        assertEquals(written, restarted);
        SedectileManager sedectiles = server.getSystems().get(SedectileManager.class);
        // The spawn's sedectile id is found through the tile that holds the spawn.
        assertTrue(sedectiles.getSedectile(TileId.fromWorld(spawn).getSedectileId()).isComplete());
    }

    @Test
    public void pointsOfInterestGetMarkersAndBuildings() {
        EntitySet set = ed.getEntities(null, MapMarker.class, SpawnPosition.class, Name.class);
        // The set is empty until changes are applied, so this must come before iterating.
        set.applyChanges();
        boolean towns = false, farms = false, ruins = false;
        for( Entity e : set ) {
            String name = e.get(Name.class).getName();
            // Any one of the three name prefixes counts as a town.
            towns |= name.startsWith("Town:") || name.startsWith("Village:") || name.startsWith("Settlement:");
            farms |= name.contains("Farm:");
            ruins |= name.contains("POI");
        }
        // Released before the assertion.
        set.release();
        assertTrue(towns && farms && ruins);

        List<BlockInsert> inserts = tile(spawn).get(InsertLayer.class).getInserts();
        assertFalse(inserts.isEmpty());
        // Somewhere in the spawn column, at any height, a cobble block must be present.
        assertTrue(cellNames(world.getColumn(ColumnId.fromWorld(spawn)), spawn).contains("cobble"));
    }

    @Test
    public void cavesCarveImagesAndColumns() {
        SedectileManager sedectiles = server.getSystems().get(SedectileManager.class);
        Sedectile sedectile = sedectiles.getSedectile(TileId.fromWorld(spawn).getSedectileId());
        Vec3i origin = sedectile.getSedectileId().getWorld(null);
        TileId caveTile = null;
        // Scans the 16 by 16 tiles of the sedectile, 1024 units apart, row by row (i = 17 is the
        // tile at 1024, 1024), and stops at the first with a cave network.
        for( int i = 0; caveTile == null && i < 16 * 16; i++ ) {
            TileId id = TileId.fromWorld(origin.add((i % 16) * 1024, 0, (i / 16) * 1024));
            if( !sedectile.getFeatureIds(id, CaveNetwork.class).isEmpty() ) {
                caveTile = id;
            }
        }
        assertNotNull(caveTile);
        // Each cave node makes one point influencer
        for( FeatureId<CaveNetwork> id : sedectile.getFeatureIds(caveTile, CaveNetwork.class) ) {
            List<Vec3d> points = new ArrayList<>();
            for( Influencer influencer : sedectiles.getFeatures().getFeature(id, CaveNetwork.class).getInfluencers() ) {
                if( influencer instanceof PointInfluencer ) {
                    points.add(influencer.getCenter());
                }
            }
            // Duplicate centres would shrink the set, so equal sizes mean every point influencer
            // has its own centre.
            assertEquals(points.size(), new HashSet<>(points).size());
        }

        Tile tile = world.getTileManager().getTile(caveTile);
        List<Morphology> caves = tile.get(MorphologyLayer.class).getMorphologies();
        assertFalse(caves.isEmpty());

        // Tunnels: air under the terrain image's surface
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        Vec3i tileOrigin = caveTile.getWorld(null);
        int tunnels = 0;
        // Tries at most eight cave morphologies and stops after the first one that yields any
        // tunnel.
        for( int i = 0; i < caves.size() && tunnels == 0 && i < 8; i++ ) {
            for( short index : caves.get(i).getAffectedColumns(caveTile) ) {
                // A column index counts 32 columns per row of the tile: index 33 is column 1, 1,
                // tested at its centre offset 48, 48.
                Vec3i loc = tileOrigin.add((index % 32) * 32 + 16, 0, (index / 32) * 32 + 16);
                List<String> cells = cellNames(world.getColumn(ColumnId.fromWorld(loc)), loc);
                int top = terrain.getElevation(loc.x - tileOrigin.x, loc.z - tileOrigin.z);
                // The sublist covers y 1 up to top - 2, so air right at the surface or at y 0 does
                // not count; with top 80 it checks y 1 to 78.
                tunnels += cells.subList(1, top - 1).indexOf("air") >= 0 ? 1 : 0;
            }
        }
        assertTrue(tunnels > 0);

        // Openings: image cells carved below the fractal's ground
        WorldFractal fractal = server.getSystems().get(WorldFractal.class);
        int carved = 0;
        for( int x = 0; x < 1024; x += 4 ) {
            for( int z = 0; z < 1024; z += 4 ) {
                // Samples every 4 units and counts points where the image lies more than 2 below
                // the fractal's own elevation, i.e. where a cave opened the surface.
                carved += terrain.getElevation(x, z) < fractal.getElevation(tileOrigin.x + x, tileOrigin.z + z) - 2 ? 1 : 0;
            }
        }
        assertTrue(carved > 0);

        EntitySet set = ed.getEntities(null, MapMarker.class, Name.class);
        set.applyChanges();
        // The cave system must also have added a map marker of type "cave-system".
        assertTrue(set.stream().anyMatch(e -> e.get(MapMarker.class).getTypeName(ed).equals("cave-system")));
        set.release();
    }

    @Test
    public void markerFileAddsFarms() {
        boolean found = false;
        for( BlockInsert insert : tile(farm).get(InsertLayer.class).getInserts() ) {
            // The farm's insert sits 7 back in x and z and one below the marker location.
            found |= insert.getLocation().equals(farm.subtract(7, 1, 7));
        }
        assertTrue(found);
    }

    @Test
    public void cavesCarveShellsAndUprightWalls() {
        World plain = new World();
        Vec3i point = new Vec3i(16, 100, 16);
        ColumnData column = plain.getColumn(ColumnId.fromWorld(point));
        // Fills a solid block of cell value 1 spanning x and z 8 to 24 and y 90 to 109, so carving
        // shows up as 0.
        for( int y = 90; y < 110; y++ ) {
            for( int x = 8; x < 25; x++ ) {
                for( int z = 8; z < 25; z++ ) {
                    column.getLeafData(y).setCell(x, y % 32, z, 1);
                }
            }
        }
        Tile tile = plain.getTileManager().getTile(column.getColumnId().getTileId());
        // Each influencer gets a Random seeded with 1, so the cells it carves are the same on
        // every run.
        new PointInfluencer(point, 3, 5).morph(column, tile, new Random(1));
        // Cells 3 east and 3 below the point's centre are cleared.
        assertEquals(0, column.getLeafData(100).getCell(19, 100 % 32, 16));
        assertEquals(0, column.getLeafData(97).getCell(16, 97 % 32, 16));
        new LineInfluencer(new Vec3i(12, 93, 12), new Vec3i(12, 93, 20), 2, 4).morph(column, tile, new Random(1));
        // Halfway along the line and 2 above it the cell is cleared.
        assertEquals(0, column.getLeafData(95).getCell(12, 95 % 32, 16));

        // A wall whose ends differ only in y carves around its start, not the bottom of the world
        for( int x = 8; x < 25; x++ ) {
            for( int z = 8; z < 25; z++ ) {
                // Fills the layer at y 1 so carving near the bottom of the world would be seen.
                column.getLeafData(1).setCell(x, 1, z, 1);
            }
        }
        new WallInfluencer(new Vec3i(20, 100, 20), new Vec3i(20, 105, 20), 4, 2, 3).morph(column, tile, new Random(1));
        assertEquals(0, column.getLeafData(102).getCell(20, 102 % 32, 20));
        // The bottom layer under the wall keeps its value 1.
        assertEquals(1, column.getLeafData(1).getCell(20, 1, 20));
        plain.close();
    }

    @Test
    public void farmCropsLeaveTheFarmhouseFree() throws Exception {
        File markers = tmp.newFile();
        // A marker file of its own holding a single type-99 marker at 512, 0, 512.
        Files.asCharSink(markers, StandardCharsets.UTF_8).write("[{\"location\":{\"x\":512,\"y\":0,\"z\":512},\"type\":99}]");
        TestBlockRegistry blocks = new TestBlockRegistry();
        TileManager tiles = new TileManager();
        tiles.setBlockDataResolver(blocks);
        tiles.addTileFunction(new MarkerFileTownFunction(markers, blocks, new Vec3d(-5000, 0, -5000), null));

        // Flat ground, so crops fill the farm square
        List<BlockInsert> inserts = tiles.getTile(TileId.fromWorld(new Vec3i(512, 0, 512))).get(InsertLayer.class).getInserts();
        // More than 900 inserts means crops were placed over the farm.
        assertTrue(inserts.size() > 900);
        for( BlockInsert insert : inserts ) {
            Vec3i loc = insert.getLocation();
            // An 8-wide insert at loc.x covers loc.x to loc.x + 7, so it overlaps the square 505
            // to 518 when loc.x is between 498 and 518, likewise in z; no such insert may exist.
            assertFalse(insert.toString(), insert.getSizeX() == 8 && loc.x + 8 > 505 && loc.x < 519
                        && loc.z + 8 > 505 && loc.z < 519);
        }
    }

    @Test
    public void mergingRegionsJoinsTheirWholeWorldRegions() {
        WorldRegionIndex index = new WorldRegionIndex();
        SedectileId id = SedectileId.fromWorld(new Vec3i(0, 0, 0));
        LocalRegion[] regions = new LocalRegion[5];
        for( int i = 0; i < regions.length; i++ ) {
            regions[i] = new LocalRegion(id, i, 0);
        }
        // The three world regions are created in turn, with ids 0, 1 and 2 as the later checks
        // rely on: region 0 holds local region 0, region 1 holds 1 and 2, region 2 holds 3 and 4.
        index.createRegion().addChildRegion(regions[0]);
        WorldRegion world1 = index.createRegion();
        world1.addChildRegion(regions[1]);
        world1.addChildRegion(regions[2]);
        WorldRegion world2 = index.createRegion();
        world2.addChildRegion(regions[3]);
        world2.addChildRegion(regions[4]);

        // Merging only local regions 0 and 1 must still carry 2 along with its world region, and
        // merging 3 with 0 carries 4.
        index.merge(regions[0], regions[1]);
        index.merge(regions[3], regions[0]);
        for( LocalRegion region : regions ) {
            assertEquals(0, region.getWorldRegionId());
        }
        // The merged world regions 1 and 2 are gone from the index.
        assertNull(index.getRegion(1));
        assertNull(index.getRegion(2));
    }

    @Test
    public void workspaceWithMissingNeighboursAddsFeaturesAndCloses() throws Exception {
        Map<SedectileId, Sedectile> stored = new HashMap<>();
        // An in-memory database that returns null for unknown ids, so every neighbour of the
        // centre is missing.
        ObjectDb<SedectileId, Sedectile> db = new ObjectDb<SedectileId, Sedectile>() {
            public Sedectile get( SedectileId key ) {
                return stored.get(key);
            }
            public void update( SedectileId key, Sedectile value ) {
                stored.put(key, value);
            }
        };
        Sedectile center = new Sedectile(SedectileId.fromWorld(new Vec3i(0, 0, 0)));
        Workspace workspace = new Workspace(center, 2, new FeatureRegistry(tmp.newFolder()), db);
        PointOfInterest poi = new PointOfInterest(7, "test", new InsertInfo("spawn", new Vec3i(10, 0, 10), new Vec3i(9, 0, 9)));

        // Adding the point of interest succeeds, and the centre sedectile indexes it under the
        // tile containing 10, 0, 10.
        assertTrue(workspace.addFeature(poi));
        assertEquals(1, center.getFeatureIds(TileId.fromWorld(new Vec3i(10, 0, 10)), PointOfInterest.class).size());
        workspace.close();
        // Closing stores the centre sedectile itself back into the database.
        assertSame(center, stored.get(center.getSedectileId()));
    }

    @Test
    public void poiClimateIsSampledAcrossTheSedectile() throws Exception {
        WorldFractal real = server.getSystems().get(WorldFractal.class);
        // Starting at opposite extremes lets the first sample set both the minimum and the
        // maximum.
        double[] xs = { Double.MAX_VALUE, -Double.MAX_VALUE };
        WorldFractal fractal = (WorldFractal)Proxy.newProxyInstance(WorldFractal.class.getClassLoader(),
                new Class<?>[] { WorldFractal.class }, (proxy, method, args) -> {
                    if( method.getName().equals("getClimate") ) {
                        xs[0] = Math.min(xs[0], (Double)args[0]);
                        xs[1] = Math.max(xs[1], (Double)args[0]);
                    }
                    return method.invoke(real, args);
                });
        EntityId spawnEntity = ed.createEntity();
        ed.setComponents(spawnEntity, new SpawnPosition(GameConstants.PHYSICS_GRID, spawn.toVec3d()));
        TestPoiGenerator generator = new TestPoiGenerator(42, spawnEntity, fractal, spawnEntity, ed);

        Map<SedectileId, Sedectile> stored = new HashMap<>();
        ObjectDb<SedectileId, Sedectile> db = new ObjectDb<SedectileId, Sedectile>() {
            public Sedectile get( SedectileId key ) {
                // Unknown sedectiles are created empty on first request and updates are dropped,
                // so the generator never meets a missing neighbour.
                return stored.computeIfAbsent(key, Sedectile::new);
            }
            public void update( SedectileId key, Sedectile value ) {
            }
        };
        Workspace workspace = new Workspace(db.get(SedectileId.fromWorld(new Vec3i(0, 0, 0))), 2,
                                            new FeatureRegistry(tmp.newFolder()), db);
        generator.generatePois(workspace.getOrigin(null), workspace, 0, 0, ProgressTrackers.openTracker("test"));
        // 128 cells 128 units apart, and the kernel reaches two cells past each edge
        assertEquals(-2 * 128, xs[0], 0);
        // Cell indexes run from -2 to 129, so the largest x sampled is 129 * 128 = 16512.
        assertEquals(129 * 128, xs[1], 0);
    }
}
