/*
 * Integration tests that start one game server on a fresh world with seed 42 in a temporary folder
 * and check generated tiles against each other. Each test reads the shared world through the tile
 * manager and column data: terrain and fluid images, trees, the local environment and point types.
 * The server is started once before all tests and closed after them, so the tests share its
 * generated state and must not change it. Some tests build their own bare World or a second server
 * and close it themselves.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.tree.AbstractTreeType;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.Tree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.GameServer;
import zenratia.world.tree.SmallScrubTreeType;

public class TilesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test; set once in startServer and only read afterwards.
     */
    private static WorldLibrary library;
    private static GameServer server;
    private static World world;
    /**
     * The spawn point rounded down to whole cells, used as the base location of most lookups.
     */
    private static Vec3i spawn;

    @BeforeClass
    public static void startServer() throws Exception {
        library = new WorldLibrary(tmp.getRoot());
        // The second server in treesStandOnLandAndRepeatBySeed reuses this library and seed, which
        // is what makes its trees comparable.
        WorldInfo info = library.createWorldInfo("tiles", "default", 42);
        server = new GameServer(info);
        server.start();
        // The World is pulled from the running server's systems, so it generates lazily through
        // that server's tile functions.
        world = server.getSystems().get(World.class);
        spawn = info.getSpawnPoint().floor();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static Tile tile( World world, Vec3i loc ) {
        // Converts the world location to the id of the tile containing it and returns that tile,
        // generating it on first request.
        return world.getTileManager().getTile(TileId.fromWorld(loc));
    }

    private static String name( int cell ) {
        // Only the type bits of the cell pick the block type, and only the base part of its name
        // is returned, so variants of one block share a name.
        return BlockTypeIndex.getTypes()[MaskUtils.getType(cell)].getName().getBase();
    }

    /**
     * Returns the highest terrain cell of the column at x, z, or -1.
     */
    private static int ground( ColumnData column, int x, int z ) {
        // Stays -1 when no layer of the column is tagged as terrain.
        int result = -1;
        // Scans every layer bottom-up and keeps overwriting the result, so the last terrain cell
        // found, the highest, wins even if air or other gen types sit between terrain layers.
        for( int y = 0; y < world.getMaxY(); y++ ) {
            // floorMod keeps the local x and z in 0..31 for negative world coordinates (x = -1
            // gives 31), while y % 32 is enough because y is never negative; for y = 100 the cell
            // is local row 4.
            int cell = column.getLeafData(y).getCell(Math.floorMod(x, 32), y % 32, Math.floorMod(z, 32));
            if( CellGenType.getTypeBits(cell) == CellGenType.Terrain.getBits() ) {
                result = y;
            }
        }
        return result;
    }

    /**
     * Returns a point of the sea near the spawn.
     */
    private static Vec3i findSea() {
        WorldFractal fractal = server.getSystems().get(WorldFractal.class);
        // Searches a 192 by 192 grid of points 256 units apart around the spawn, i.e. up to 36864
        // samples spanning about 24576 units each way, and returns the first in i-major order.
        for( int i = -96; i < 96; i++ ) {
            for( int j = -96; j < 96; j++ ) {
                if( fractal.getElevation(spawn.x + i * 256, spawn.z + j * 256) < 110 ) {
                    // Only x and z matter to callers; y is left at 0.
                    return new Vec3i(spawn.x + i * 256, 0, spawn.z + j * 256);
                }
            }
        }
        throw new AssertionError("No sea near the spawn");
    }

    @Test
    public void columnsFollowTerrainImageWithWater() {
        Vec3i sea = findSea();
        Set<String> surfaces = new HashSet<>();
        int water = 0;
        // The same checks run on the spawn's tile and on a sea tile so both land and water columns
        // are covered.
        for( Vec3i base : new Vec3i[] { spawn, sea } ) {
            Tile tile = tile(world, base);
            TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
            // Tile-local image coordinates x, z are turned into world locations by adding this
            // origin.
            Vec3i origin = tile.getTileId().getWorld(null);
            // Samples an 8 by 8 grid per tile at local offsets 16, 144, ..., 912, so 64 columns
            // per tile and 128 in all.
            for( int x = 16; x < 1024; x += 128 ) {
                for( int z = 16; z < 1024; z += 128 ) {
                    Vec3i loc = origin.add(x, 0, z);
                    ColumnData column = world.getColumn(ColumnId.fromWorld(loc));
                    int top = ground(column, loc.x, loc.z);
                    // The image elevation is one above the highest terrain cell: an elevation of
                    // 90 means the top terrain cell is at y 89.
                    assertEquals(terrain.getElevation(x, z) - 1, top);
                    // x % 32 works on the tile-local offset, which is never negative; x = 144
                    // gives local 16.
                    surfaces.add(name(column.getLeafData(top).getCell(x % 32, top % 32, z % 32)));
                    // A column whose ground is below 126 counts as water: it must hold fluid of
                    // type 1 at y 127 while its own ground cell holds no fluid.
                    if( top < 126 ) {
                        water++;
                        int fluid = column.getFluidData(127).getCell(x % 32, 127 % 32, z % 32);
                        assertEquals(1, FluidUtils.getType(fluid));
                        assertEquals(0, column.getFluidData(top).getCell(x % 32, top % 32, z % 32));
                    }
                }
            }
        }
        assertTrue(water > 0);
        // Every surface block must come from this list, and the message prints the set seen when
        // it fails.
        assertTrue(surfaces.toString(), Set.of("grass", "dirt", "dry-grass", "sand", "stone", "snow", "ice",
                                               "sandstone", "dark-granite", "bmarble", "wmarble").containsAll(surfaces));
        // Requiring at least three distinct surfaces keeps a uniform world from passing.
        assertTrue(surfaces.toString(), surfaces.size() >= 3);
    }

    @Test
    public void treesStandOnLandAndRepeatBySeed() {
        Tile tile = tile(world, spawn);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        // Tree x, y, z are tile-local; they are added to the tile origin below to reach world
        // cells.
        List<Tree> trees = world.getTrees(tile.getTileId(), null).getTrees();
        assertFalse(trees.isEmpty());
        for( Tree tree : trees ) {
            // The fluid image reports -1 under every tree, so no tree was placed on a fluid cell.
            assertEquals(-1, fluid.getType(tree.x, tree.z));
        }
        // The middle tree is picked as a sample, e.g. index 4 of 9 trees.
        Tree tree = trees.get(trees.size() / 2);
        Vec3i trunk = tile.getTileId().getWorld(null).add(tree.x, tree.y, tree.z);
        int cell = world.getColumn(ColumnId.fromWorld(trunk)).getLeafData(trunk.y)
                        .getCell(Math.floorMod(trunk.x, 32), trunk.y % 32, Math.floorMod(trunk.z, 32));
        assertTrue((cell & AbstractTreeType.TREE_BITS) != 0);

        // A second world with another name but the same seed and type must give the same trees for
        // the same tile id.
        GameServer again = new GameServer(library.createWorldInfo("again", "default", 42));
        again.start();
        List<Tree> same = again.getSystems().get(World.class).getTrees(tile.getTileId(), null).getTrees();
        // Closed before the comparison so the second server is shut down even when the assertion
        // fails.
        again.close();
        // Trees are compared as ordered lists of strings, so both count, order and every listed
        // field must match.
        assertEquals(describe(trees), describe(same));
    }

    private static List<String> describe( List<Tree> trees ) {
        // Each tree becomes "x,y,z,height,type", the type through its toString.
        return trees.stream().map(t -> t.x + "," + t.y + "," + t.z + "," + t.height + "," + t.type)
                    .collect(Collectors.toList());
    }

    @Test
    public void localEnvironmentSeesLightWaterAndForest() {
        Tile tile = tile(world, spawn);
        // The first tree of the spawn tile marks a point that is inside a forest.
        Tree tree = world.getTrees(tile.getTileId(), null).getTrees().get(0);
        Vec3i base = tile.getTileId().getWorld(null).add(tree.x, tree.y, tree.z);

        LocalEnvironment env = new LocalEnvironment(world);
        // High above the tree at y 640.5 the full sun value 15 is expected and nothing counts as
        // water.
        env.setPosition(new Vec3d(base.x + 0.5, 640.5, base.z + 0.5));
        env.update();
        assertEquals(15, env.getSun());
        assertEquals(0, env.getUnderwaterFactor(), 0);

        // One cell above the trunk base, centred in the cell, the forest factor must be positive.
        env.setPosition(new Vec3d(base.x + 0.5, base.y + 1.5, base.z + 0.5));
        env.update();
        assertTrue(env.getForestFactor() > 0);

        Vec3i sea = findSea();
        // At y 120.5 over the sea point the environment must report some underwater factor.
        env.setPosition(new Vec3d(sea.x + 0.5, 120.5, sea.z + 0.5));
        env.update();
        assertTrue(env.getUnderwaterFactor() > 0);
        env.release();
    }

    @Test
    public void pointTypesFollowBlocks() {
        PointTypeMapping mapping = new PointTypeMapping();
        int wood = BlockTypeIndex.findType(new BlockName("wood", "cube"));
        // The same wood block reads differently by its gen-type tag: tagged as terrain it has no
        // point index, tagged as flora an index with no point type, and untagged the point type 0
        // with value 8.
        assertNull(mapping.getPointIndex(CellGenType.Terrain.apply(wood), wood, null));
        assertEquals("PointIndex[null, 0]", mapping.getPointIndex(CellGenType.Flora.apply(wood), wood, null).toString());
        assertEquals("PointIndex[PointType[0], 8]", mapping.getPointIndex(wood, wood, null).toString());
    }

    @Test
    public void underwaterGroundHasNoFoliage() {
        Tile tile = tile(world, findSea());
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        int underwater = 0;
        // Samples 16384 image points, every 8 units of the 1024 by 1024 tile.
        for( int x = 0; x < 1024; x += 8 ) {
            for( int z = 0; z < 1024; z += 8 ) {
                // Only points whose fluid type is 1 count as underwater, and each must have
                // foliage level 0.
                if( fluid.getType(x, z) == 1 ) {
                    underwater++;
                    assertEquals(0, TerrainTypes.getFoliageLevel(terrain.getType(x, z)));
                }
            }
        }
        assertTrue(underwater > 0);
    }

    @Test
    public void fractalImageGeneratorSetsTypes() {
        // A bare World with only the fractal image generator added, so the terrain image comes
        // from that generator alone and none of the server's other tile functions.
        World plain = new World();
        plain.getTileManager().addTileFunction(new FractalTerrainImageGenerator(server.getSystems().get(WorldFractal.class)));
        TerrainImage terrain = tile(plain, spawn).get(TerrainImageType.Terrain, TerrainImage.class);
        Set<Integer> bases = new HashSet<>();
        int foliage = 0;
        for( int x = 0; x < 1024; x += 8 ) {
            for( int z = 0; z < 1024; z += 8 ) {
                bases.add(TerrainTypes.getBaseType(terrain.getType(x, z)));
                foliage += TerrainTypes.getFoliageLevel(terrain.getType(x, z));
            }
        }
        // Closed before the assertions; the sums collected above are all they need.
        plain.close();
        // The base type is a byte constant, cast to int so it matches the boxed Integer values in
        // the set.
        assertTrue(bases.toString(), bases.contains((int)TerrainTypes.TYPE_DIRT));
        assertTrue(foliage > 0);
    }

    @Test
    public void smallScrubShadesTheGroundAndKeepsItsTrunk() {
        SmallScrubTreeType type = new SmallScrubTreeType("smallScrub", new AtlasCell("test", 0));
        // The type must be initialized before its blocks and inserts are queried.
        type.initialize(null);
        Tree tree = new Tree((short)10, (short)100, (short)10, (byte)5, (byte)2, type);

        // The trunk reaches up to the layer below the top leaf
        int trunk = BlockTypeIndex.findType(new BlockName("trunk", "vcyl25"));
        // With height 5 the trunk check is at layer 3, one below the top leaf layer 4.
        assertTrue(type.isBlock(tree, 0, tree.height - 2, 0, trunk));

        // A terrain image from a fresh World's tile at the origin, so every light value starts
        // from that tile's own defaults.
        TerrainImage terrain = new World().getTileManager().getTile(TileId.fromWorld(0, 0, 0))
                                   .get(TerrainImageType.Terrain, TerrainImage.class);
        type.insertTree(tree, terrain);
        // The tree's own cell at 10, 10 gets the full shade -15, and the neighbouring cell 11, 10
        // a lighter -6.
        assertEquals(-15, terrain.getLight(10, 10));
        assertEquals(-6, terrain.getLight(11, 10));

        // A tree two cells from the tile's edge, as the tree generator places them
        type.insertTree(new Tree((short)20, (short)100, (short)2, (byte)5, (byte)2, type), terrain);
        // The tree at z 2 must still shade its own cell fully.
        assertEquals(-15, terrain.getLight(20, 2));
    }
}
