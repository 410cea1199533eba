/*
 * Tests world features read from JSON files and their binary protocols. The first test writes a
 * road, river and lake sample placed relative to a flat world's spawn and starts a server. It
 * checks terrain height, paving and water there, and checks that the tile's morphology list reads
 * back the same after a restart. Other tests run a road morph on a column directly, compare a
 * lake's height steps across a tile seam with the steps inside each tile, and write each feature
 * type through its protocol to compare every instance field of the result.
 */
package zenratia.world;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.io.ObjectProtocol;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import zenratia.GameServer;
import zenratia.world.cave.LineInfluencer;
import zenratia.world.cave.LineInfluencerProtocol;
import zenratia.world.cave.PointInfluencer;
import zenratia.world.cave.PointInfluencerProtocol;
import zenratia.world.cave.WallInfluencer;
import zenratia.world.cave.WallInfluencerProtocol;
import zenratia.world.path.RoadSection;
import zenratia.world.path.RoadSectionProtocol;
import zenratia.world.river.RiverSection;
import zenratia.world.river.RiverSectionProtocol;
import zenratia.world.river.WaterBody;
import zenratia.world.river.WaterBodyProtocol;

public class FilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The samples use single quotes, which write swaps for double quotes; their x and z values are
     * offsets from the spawn, while y is an absolute height.
     */
    private static final String ROAD = "{'start':{'x':100,'y':201,'z':100},'end':{'x':180,'y':201,'z':100},'width':5,'type':0}";
    private static final String RIVER = "{'start':{'x':100,'y':199,'z':200},'end':{'x':250,'y':199,'z':200},'depth':4,'influence':20,'width':9}";
    private static final String LAKE = "{'type':0,'center':{'x':250,'y':200,'z':350},'depth':6,'radius':30,'influence':45,"
                                     + "'carveElevation':20,'carveRadius':40,'carveInfluence':60,'variation':8}";

    /**
     * Puts the sample's x and z relative to the origin and writes it as a one-entry file.
     */
    private static void write( File file, String json, Vec3i origin ) throws Exception {
        // The first pass tags each x and z number, so 'x':100 becomes 'x':100+X; y values are left
        // as they are.
        String placed = json.replaceAll("'x':(\\d+)", "'x':$1+X").replaceAll("'z':(\\d+)", "'z':$1+Z");
        StringBuilder sb = new StringBuilder();
        // The second pass replaces each tagged number with its sum, for example 100+X with an
        // origin x of 50 becomes 150.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\+([XZ])").matcher(placed);
        while( m.find() ) {
            int v = Integer.parseInt(m.group(1)) + (m.group(2).equals("X") ? origin.x : origin.z);
            m.appendReplacement(sb, String.valueOf(v));
        }
        m.appendTail(sb);
        // The sample is wrapped in brackets, so each file holds a one-element JSON array.
        Files.asCharSink(file, StandardCharsets.UTF_8).write("[" + sb.toString().replace('\'', '"') + "]");
    }

    private static List<String> morphologies( GameServer server, Vec3i loc ) {
        Tile tile = server.getSystems().get(World.class).getTileManager().getTile(TileId.fromWorld(loc));
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        // Morphologies are compared by their strings, both by class name prefix and as whole
        // lists.
        return layer.getMorphologies().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    public void roadsRiversAndLakesFromFiles() throws Exception {
        WorldLibrary library = new WorldLibrary(tmp.getRoot());
        WorldInfo info = library.createWorldInfo("files", "flat", 200);
        // The spawn is computed from the fractal alone, so the features can be placed before the
        // server first starts.
        Vec3i origin = WorldUtils.findSpawn(WorldFractalFactory.create(info)).floor();
        write(info.getFile("roads.json"), ROAD, origin);
        write(info.getFile("rivers.json"), RIVER, origin);
        write(info.getFile("water.json"), LAKE, origin);

        GameServer server = new GameServer(info);
        server.start();
        World world = server.getSystems().get(World.class);
        Tile tile = world.getTileManager().getTile(TileId.fromWorld(origin));
        Vec3i tileOrigin = tile.getTileId().getWorld(null);
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        // The road is raised to its level and paved
        Vec3i road = origin.add(140, 0, 100);
        // Terrain images are indexed by x and z relative to the tile origin.
        assertEquals(201, terrain.getElevation(road.x - tileOrigin.x, road.z - tileOrigin.z));
        assertTrue(cells(world, road).contains("cobble"));

        // The river digs its bed and fills it
        Vec3i river = origin.add(175, 0, 200);
        assertTrue(terrain.getElevation(river.x - tileOrigin.x, river.z - tileOrigin.z) < 200);
        // -1 in the fluid image is the value seamSteps uses for no fluid.
        assertNotEquals(-1, fluid.getType(river.x - tileOrigin.x, river.z - tileOrigin.z));
        assertTrue(hasWater(world, river));

        // The lake is carved and filled
        Vec3i lake = origin.add(250, 0, 350);
        assertTrue(terrain.getElevation(lake.x - tileOrigin.x, lake.z - tileOrigin.z) < 200);
        assertTrue(hasWater(world, lake));

        List<String> before = morphologies(server, origin);
        // Each feature is expected exactly once in the origin's tile.
        for( String type : new String[] { "RoadSection", "RiverSection", "WaterBody" } ) {
            assertEquals(1, before.stream().filter(m -> m.startsWith(type)).count());
        }
        server.close();

        server = new GameServer(library.loadWorldInfo("files.world"));
        server.start();
        Tile again = server.getSystems().get(World.class).getTileManager().getTile(TileId.fromWorld(origin));
        // The test expects a load version of 0 or more after the restart, unlike the -1 given to
        // the layer built in seamSteps.
        assertTrue(again.get(MorphologyLayer.class).getVersion().getLoadVersion() >= 0);
        assertEquals(before, morphologies(server, origin));
        server.close();
    }

    private static List<String> cells( World world, Vec3i loc ) {
        ColumnData column = world.getColumn(ColumnId.fromWorld(loc));
        // One type per y from 0 to the world's top; y % 32 is enough for the cell because y is
        // never negative, while x and z need floorMod.
        return java.util.stream.IntStream.range(0, world.getMaxY())
                   .map(y -> MaskUtils.getType(column.getLeafData(y).getCell(Math.floorMod(loc.x, 32), y % 32, Math.floorMod(loc.z, 32))))
                   .mapToObj(t -> t == 0 ? "air" : BlockTypeIndex.getTypes()[t].getName().getBase())
                   .collect(Collectors.toList());
    }

    private static boolean hasWater( World world, Vec3i loc ) {
        ColumnData column = world.getColumn(ColumnId.fromWorld(loc));
        // Only heights 100 to 219 are scanned, a range that covers the river at 199 and the lake
        // centred at 200.
        for( int y = 100; y < 220; y++ ) {
            if( FluidUtils.getType(column.getFluidData(y).getCell(Math.floorMod(loc.x, 32), y % 32, Math.floorMod(loc.z, 32))) != 0 ) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void roadColumnMorphReportsItsCells() {
        World world = new World();
        // Every tile made from here on gets a BuildTypes object before the road morph runs against
        // it.
        world.getTileManager().addTileFunction(tile -> tile.put(BuildTypes.class, new BuildTypes()));
        Tile tile = world.getTileManager().getTile(TileId.fromWorld(0, 0, 0));
        ColumnData column = world.getColumn(ColumnId.fromWorld(new Vec3i(0, 0, 0)));
        // The road runs from x 4 to 28 at z 16, so it lies within the 32-wide column at the
        // origin.
        RoadSection road = new RoadSection(new Vec3i(4, 201, 16), new Vec3i(28, 201, 16), 5, 0);
        // A fixed seed keeps the random choices the same each run; the test expects true for this
        // column.
        assertTrue(road.morph(column, tile, new Random(0)));
    }

    /**
     * Puts the lake on flat ground and returns, over the rows within rows of z = 512, the largest
     * height step in x across the seam at x = 4096 and the largest one among the eight columns on
     * either side of it.
     */
    private static int[] seamSteps( WaterBody lake, int ground, int rows ) {
        World world = new World();
        // Each tile gets flat ground, no fluid, and a morphology layer holding only the lake.
        world.getTileManager().addTileFunction(tile -> {
            Arrays.fill(tile.get(TerrainImageType.Terrain, TerrainImage.class).getElevations(), (short)ground);
            Arrays.fill(tile.get(TerrainImageType.Fluid, TerrainImage.class).getTypes(), (byte)-1);
            MorphologyLayer layer = new MorphologyLayer(tile.getTileId(), new DataVersion(0, -1));
            layer.addMorphology(lake);
            tile.put(MorphologyLayer.class, layer);
        });
        // x 4095 and 4096 lie in adjacent tiles; the indices below treat tiles as 1024 wide, so
        // 1023 and 0 are the columns meeting at the seam.
        TerrainImage west = world.getTileManager().getTile(TileId.fromWorld(4095, 0, 0)).get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage east = world.getTileManager().getTile(TileId.fromWorld(4096, 0, 0)).get(TerrainImageType.Terrain, TerrainImage.class);
        int[] steps = new int[2];
        // The rows are centred on z 512, the lake's centre.
        for( int z = 512 - rows; z <= 512 + rows; z++ ) {
            steps[0] = Math.max(steps[0], Math.abs(west.getElevation(1023, z) - east.getElevation(0, z)));
            for( int x = 0; x < 8; x++ ) {
                // The eight steps inside each tile run from 1015 to 1023 in the west tile and from
                // 0 to 8 in the east tile.
                steps[1] = Math.max(steps[1], Math.abs(west.getElevation(1015 + x, z) - west.getElevation(1016 + x, z)));
                steps[1] = Math.max(steps[1], Math.abs(east.getElevation(x, z) - east.getElevation(x + 1, z)));
            }
        }
        return steps;
    }

    @Test
    public void lakeMeetsAcrossTileSeam() {
        // The shore of a lake with a wobbling shore line, and the floor of a round one dug deep
        // into higher ground
        int[] shore = seamSteps(new WaterBody(new Vec3i(4096, 150, 512), 6, 30, 45, 100, 40, 60, 8), 160, 60);
        // The seam step may not exceed the largest nearby step, so the seam forms no cliff of its
        // own.
        assertTrue(Arrays.toString(shore), shore[0] <= shore[1]);
        // This case puts the ground at 200 and looks at only 15 rows each way.
        int[] floor = seamSteps(new WaterBody(new Vec3i(4096, 150, 512), 2, 30, 45, 100, 40, 60, 0), 200, 15);
        assertTrue(Arrays.toString(floor), floor[0] <= floor[1]);
    }

    @SuppressWarnings("unchecked")
    private static <T> void roundTrip( ObjectProtocol<T> protocol, T value ) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BitOutputStream out = new BitOutputStream(bytes);
        protocol.write(value, out);
        // The stream is closed before the bytes are taken, so the read sees everything written.
        out.close();
        T result = protocol.read(new BitInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for( Class c = value.getClass(); c != Object.class; c = c.getSuperclass() ) {
            for( Field f : c.getDeclaredFields() ) {
                if( java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getName().equals("special") ) {
                    continue;
                }
                f.setAccessible(true);
                assertEquals(value.getClass().getSimpleName() + "." + f.getName(), f.get(value), f.get(result));
            }
        }
    }

    @Test
    public void protocolsRoundTrip() throws Exception {
        Gson gson = new Gson();
        // Only the start x is followed by "100,", so this gives the road a start x of -1000 and
        // tests a negative coordinate.
        roundTrip(new RoadSectionProtocol(), gson.fromJson(ROAD.replace("100,", "-1000,"), RoadSection.class));
        roundTrip(new RiverSectionProtocol(), gson.fromJson(RIVER, RiverSection.class));
        WaterBody lake = gson.fromJson(LAKE, WaterBody.class);
        lake.getCarveElevation();
        roundTrip(new WaterBodyProtocol(), lake);
        // The influencers also start at a negative x to cover signed values.
        roundTrip(new PointInfluencerProtocol(), new PointInfluencer(new Vec3i(-5, 60, 7), 3, 5, 1, 128, 1));
        roundTrip(new LineInfluencerProtocol(), new LineInfluencer(new Vec3i(-5, 60, 7), new Vec3i(20, 50, -30), 3, 5, 0, 128, -1));
        roundTrip(new WallInfluencerProtocol(), new WallInfluencer(new Vec3i(-5, 60, 7), new Vec3i(20, 50, -30), 20, 3, 5, 0, 128, 1));
    }
}
