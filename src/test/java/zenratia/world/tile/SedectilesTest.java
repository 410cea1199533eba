package zenratia.world.tile;

import com.google.common.io.Files;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.morph.Morphology;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.io.File;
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

public class SedectilesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GameServer server;
    private static World world;
    private static EntityData ed;
    private static Vec3i spawn;
    private static Vec3i farm;
    private static Map<File, Long> written = new HashMap<>();
    private static Map<File, Long> restarted = new HashMap<>();

    private static void listSedectiles( File dir, Map<File, Long> files ) {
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
        WorldFractal fractal = WorldFractalFactory.create(info);
        spawn = WorldUtils.findSpawn(fractal).floor();
        farm = spawn.add(200, 0, 200);
        farm.y = (int)fractal.getElevation(farm.x, farm.z);
        Files.asCharSink(info.getFile("markers.json"), StandardCharsets.UTF_8)
             .write("[{\"location\":{\"x\":" + farm.x + ",\"y\":" + farm.y + ",\"z\":" + farm.z + "},\"type\":99}]");

        server = new GameServer(info);
        server.start();
        server.close();
        listSedectiles(info.getFile("sedectiles"), written);
        Thread.sleep(1100);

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
        assertEquals(25, written.size());
        assertEquals(written, restarted);
        SedectileManager sedectiles = server.getSystems().get(SedectileManager.class);
        assertTrue(sedectiles.getSedectile(TileId.fromWorld(spawn).getSedectileId()).isComplete());
    }

    @Test
    public void pointsOfInterestGetMarkersAndBuildings() {
        EntitySet set = ed.getEntities(null, MapMarker.class, SpawnPosition.class, Name.class);
        set.applyChanges();
        boolean towns = false, farms = false, ruins = false;
        for( Entity e : set ) {
            String name = e.get(Name.class).getName();
            towns |= name.startsWith("Town:") || name.startsWith("Village:") || name.startsWith("Settlement:");
            farms |= name.contains("Farm:");
            ruins |= name.contains("POI");
        }
        set.release();
        assertTrue(towns && farms && ruins);

        List<BlockInsert> inserts = tile(spawn).get(InsertLayer.class).getInserts();
        assertFalse(inserts.isEmpty());
        assertTrue(cellNames(world.getColumn(ColumnId.fromWorld(spawn)), spawn).contains("cobble"));
    }

    @Test
    public void cavesCarveImagesAndColumns() {
        SedectileManager sedectiles = server.getSystems().get(SedectileManager.class);
        Sedectile sedectile = sedectiles.getSedectile(TileId.fromWorld(spawn).getSedectileId());
        Vec3i origin = sedectile.getSedectileId().getWorld(null);
        TileId caveTile = null;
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
            assertEquals(points.size(), new HashSet<>(points).size());
        }

        Tile tile = world.getTileManager().getTile(caveTile);
        List<Morphology> caves = tile.get(MorphologyLayer.class).getMorphologies();
        assertFalse(caves.isEmpty());

        // Tunnels: air under the terrain image's surface
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        Vec3i tileOrigin = caveTile.getWorld(null);
        int tunnels = 0;
        for( int i = 0; i < caves.size() && tunnels == 0 && i < 8; i++ ) {
            for( short index : caves.get(i).getAffectedColumns(caveTile) ) {
                Vec3i loc = tileOrigin.add((index % 32) * 32 + 16, 0, (index / 32) * 32 + 16);
                List<String> cells = cellNames(world.getColumn(ColumnId.fromWorld(loc)), loc);
                int top = terrain.getElevation(loc.x - tileOrigin.x, loc.z - tileOrigin.z);
                tunnels += cells.subList(1, top - 1).indexOf("air") >= 0 ? 1 : 0;
            }
        }
        assertTrue(tunnels > 0);

        // Openings: image cells carved below the fractal's ground
        WorldFractal fractal = server.getSystems().get(WorldFractal.class);
        int carved = 0;
        for( int x = 0; x < 1024; x += 4 ) {
            for( int z = 0; z < 1024; z += 4 ) {
                carved += terrain.getElevation(x, z) < fractal.getElevation(tileOrigin.x + x, tileOrigin.z + z) - 2 ? 1 : 0;
            }
        }
        assertTrue(carved > 0);

        EntitySet set = ed.getEntities(null, MapMarker.class, Name.class);
        set.applyChanges();
        assertTrue(set.stream().anyMatch(e -> e.get(MapMarker.class).getTypeName(ed).equals("cave-system")));
        set.release();
    }

    @Test
    public void markerFileAddsFarms() {
        boolean found = false;
        for( BlockInsert insert : tile(farm).get(InsertLayer.class).getInserts() ) {
            found |= insert.getLocation().equals(farm.subtract(7, 1, 7));
        }
        assertTrue(found);
    }

    @Test
    public void cavesCarveShellsAndUprightWalls() {
        World plain = new World();
        Vec3i point = new Vec3i(16, 100, 16);
        ColumnData column = plain.getColumn(ColumnId.fromWorld(point));
        for( int y = 90; y < 110; y++ ) {
            for( int x = 8; x < 25; x++ ) {
                for( int z = 8; z < 25; z++ ) {
                    column.getLeafData(y).setCell(x, y % 32, z, 1);
                }
            }
        }
        Tile tile = plain.getTileManager().getTile(column.getColumnId().getTileId());
        new PointInfluencer(point, 3, 5).morph(column, tile, new Random(1));
        assertEquals(0, column.getLeafData(100).getCell(19, 100 % 32, 16));
        assertEquals(0, column.getLeafData(97).getCell(16, 97 % 32, 16));
        new LineInfluencer(new Vec3i(12, 93, 12), new Vec3i(12, 93, 20), 2, 4).morph(column, tile, new Random(1));
        assertEquals(0, column.getLeafData(95).getCell(12, 95 % 32, 16));

        // A wall whose ends differ only in y carves around its start, not the bottom of the world
        for( int x = 8; x < 25; x++ ) {
            for( int z = 8; z < 25; z++ ) {
                column.getLeafData(1).setCell(x, 1, z, 1);
            }
        }
        new WallInfluencer(new Vec3i(20, 100, 20), new Vec3i(20, 105, 20), 4, 2, 3).morph(column, tile, new Random(1));
        assertEquals(0, column.getLeafData(102).getCell(20, 102 % 32, 20));
        assertEquals(1, column.getLeafData(1).getCell(20, 1, 20));
        plain.close();
    }
}
