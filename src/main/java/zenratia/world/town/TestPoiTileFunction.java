/*
 * For high-resolution tiles whose insert layer was not loaded, this places one block insert for
 * each child of every point of interest that the sedectile manager lists for the tile. Before
 * placing, it removes trees that fall inside each point of interest's child range. Spawn children
 * use the registry's spawn tower. Other children look up the biome at their location, pick one of
 * three static climate tables, and draw a block file from the list for their generic type. A
 * Random seeded with the feature id drives every pick, so a point of interest gets the same
 * choices each time its children are processed in the same order.
 */
package zenratia.world.town;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;

import java.util.List;
import java.util.Random;

import zenratia.world.BioInfo;
import zenratia.world.WorldFractal;
import zenratia.world.tile.FeatureId;
import zenratia.world.tile.Sedectile;
import zenratia.world.tile.SedectileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Actually does dumb things based on points of interest laid
 *  out already.
 */
public class TestPoiTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(TestPoiTileFunction.class);

    /**
     * These values index typeIndexes, and MAX_TYPE sets the array length, so a new climate needs a
     * new constant below MAX_TYPE and a filled entry in the static block.
     */
    private static int TYPE_SNOW = 0;
    private static int TYPE_MODERATE = 1;
    private static int TYPE_DESERT = 2;
    private static int MAX_TYPE = 3;

    /**
     * This file name is the fallback in two places: when a type has no list in the chosen table,
     * and when the registry has no factory for the drawn name.
     */
    private static String DEFAULT_BLOCKS = "spawn-tower.blocks";

    /**
     * Each climate has its own table, filled once in the static initializer before any instance
     * exists.
     */
    private static BuildingTypeIndex[] typeIndexes = new BuildingTypeIndex[MAX_TYPE];

    static {
        // Repeated names in a list weight the uniform draw in getRandom. For example,
        // "ruined-altar.blocks" appears in 4 of the 8 entries for cliff2 here, so it is chosen
        // half the time.
        BuildingTypeIndex index = typeIndexes[TYPE_SNOW] = new BuildingTypeIndex();
        index.map("cliff1", "ruined-cobble-hut.blocks", "small-stone-ruin.blocks", "stone-cairn.blocks");
        index.map("cliff2", "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks");
        index.map("cliff3", "domed-temple.blocks", "keep1.blocks",
                "single-tower.blocks", "tall-dungeon.blocks", "tower2.blocks",
                "giant-skull-insides.blocks");
        index.map("isolated1", "small-stone-ruin.blocks", "test-path1.blocks", "test-path2.blocks");
        index.map("isolated2", "stone-cairn.blocks",  "ruined-altar.blocks", "ruined-altar2.blocks");
        index.map("isolated3", "domed-temple.blocks", "dungeon-stairs.blocks", "roman-temple2.blocks",
                "stone-canopy.blocks", "keep1.blocks",
                "single-tower.blocks", "tall-dungeon.blocks", "tower2.blocks");
        index.map("well", "sm-well1.blocks", "sm-well2.blocks");
        index.map("building1", "test-bldg8.blocks", "test-bldg8-b.blocks");
        // Here "a-frame-proto.blocks" fills 3 of the 7 entries, so it is drawn with probability
        // 3/7.
        index.map("building2", "a-frame-proto.blocks", "a-frame-proto.blocks", "a-frame-proto.blocks",
                                "lg-farmhouse.blocks", "test-bldg1.blocks", "test-bldg2.blocks", "test-bldg7.blocks");
        index.map("building3", "test-bldg5.blocks", "test-bldg6.blocks");
        index.map("garden", "plowed-rows.blocks");
        index.map("corn", "plowed-rows.blocks");
        index.map("gallows", "gallows1.blocks");
        index.map("graves", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("tower1", "keep1.blocks", "single-tower.blocks", "tower2.blocks");
        index.map("airport1", "small-airport.blocks");
        index.map("temple1", "stone-canopy.blocks");
        index.map("temple2", "roman-temple2.blocks", "domed-temple.blocks");
        index.map("farm1", "thatch-cottage.blocks");
        index.map("farm2", "test-bldg3.blocks", "test-bldg4.blocks");
        index.map("farm3", "lg-farmhouse.blocks");

        index = typeIndexes[TYPE_MODERATE] = new BuildingTypeIndex();
        index.map("cliff1", "ruined-cobble-hut.blocks", "small-stone-ruin.blocks", "stone-cairn.blocks");
        index.map("cliff2", "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("cliff3", "domed-temple.blocks", "keep1.blocks",
                "single-tower.blocks", "tall-dungeon.blocks", "tower2.blocks",
                "giant-skull-insides.blocks");
        index.map("isolated1", "fence-low.blocks", "fence-tall.blocks",
                        "small-stone-ruin.blocks", "tree-stump.blocks", "tree-stump2.blocks",
                        "sm-well1.blocks", "sm-well2.blocks",
                        "test-path1.blocks", "test-path2.blocks");
        index.map("isolated2", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks",
                        "stone-cairn.blocks",
                        "ruined-altar.blocks", "ruined-altar2.blocks");
        index.map("isolated3", "domed-temple.blocks", "dungeon-stairs.blocks",
                        "roman-temple2.blocks", "stone-canopy.blocks",
                        "keep1.blocks", "single-tower.blocks", "tall-dungeon.blocks",
                        "tower2.blocks");
        index.map("well", "sm-well1.blocks", "sm-well2.blocks");
        index.map("building1", "test-bldg3.blocks", "test-bldg4.blocks", "test-bldg7.blocks", "lg-farmhouse.blocks");
        index.map("building2", "test-bldg1.blocks", "test-bldg2.blocks");
        index.map("building3", "test-bldg5.blocks", "test-bldg6.blocks");
        index.map("garden", "corn-rows.blocks");
        index.map("corn", "corn-rows.blocks");
        index.map("gallows", "gallows1.blocks");
        index.map("graves", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("tower1", "keep1.blocks", "single-tower.blocks", "tower2.blocks");
        index.map("airport1", "small-airport.blocks");
        index.map("temple1", "stone-canopy.blocks");
        index.map("temple2", "roman-temple2.blocks", "domed-temple.blocks");
        index.map("farm1", "thatch-cottage.blocks");
        index.map("farm2", "test-bldg3.blocks", "test-bldg4.blocks");
        index.map("farm3", "lg-farmhouse.blocks");

        index = typeIndexes[TYPE_DESERT] = new BuildingTypeIndex();
        index.map("cliff1", "ruined-cobble-hut.blocks", "small-stone-ruin.blocks", "stone-cairn.blocks");
        index.map("cliff2", "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "ruined-altar.blocks", "ruined-altar2.blocks",
                "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("cliff3", "domed-temple.blocks", "keep1.blocks",
                "single-tower.blocks", "tall-dungeon.blocks", "tower2.blocks",
                "giant-skull-insides.blocks");
        index.map("isolated1", "fence-low.blocks", "fence-tall.blocks",
                        "small-stone-ruin.blocks", "sm-well1.blocks", "sm-well2.blocks",
                        "test-path1.blocks", "test-path2.blocks");
        index.map("isolated2", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks",
                        "stone-cairn.blocks",
                        "ruined-altar.blocks", "ruined-altar2.blocks");
        index.map("isolated3", "domed-temple.blocks", "dungeon-stairs.blocks",
                        "roman-temple2.blocks", "stone-canopy.blocks",
                        "keep1.blocks", "single-tower.blocks", "tall-dungeon.blocks",
                        "tower2.blocks");
        index.map("well", "sm-well1.blocks", "sm-well2.blocks");
        index.map("building1", "test-bldg8.blocks", "test-bldg8-b.blocks");
        index.map("building2", "lg-farmhouse.blocks", "test-bldg1.blocks", "test-bldg2.blocks");
        index.map("building3", "test-bldg5.blocks", "test-bldg6.blocks");
        index.map("garden", "plowed-rows.blocks");
        index.map("corn", "plowed-rows.blocks");
        index.map("gallows", "gallows1.blocks");
        index.map("graves", "graves1.blocks", "graves2.blocks", "graves3.blocks", "graves4.blocks");
        index.map("tower1", "keep1.blocks", "single-tower.blocks", "tower2.blocks");
        index.map("airport1", "small-airport.blocks");
        index.map("temple1", "stone-canopy.blocks");
        index.map("temple2", "roman-temple2.blocks", "domed-temple.blocks");
        index.map("farm1", "test-bldg8.blocks", "test-bldg8-b.blocks");
        index.map("farm2", "test-bldg3.blocks", "test-bldg4.blocks");
        index.map("farm3", "lg-farmhouse.blocks");
    }

    private SedectileManager sedectileManager;
    private WorldFractal fractal;

    private Vec3d spawnLoc;
    private TileId spawnTileId;

    private TestBlockRegistry blocksRegistry;

    public TestPoiTileFunction( SedectileManager sedectileManager, TestBlockRegistry blocksRegistry,
                                    Vec3d spawnLoc, WorldFractal fractal ) {
        this.sedectileManager = sedectileManager;
        this.blocksRegistry = blocksRegistry;

        this.spawnLoc = spawnLoc;
        this.spawnTileId = TileId.fromWorld(spawnLoc.x, spawnLoc.y, spawnLoc.z);

        this.fractal = fractal;
    }

    public void accept(Tile tile) {

        TileId tileId = tile.getTileId();

        // Lower-resolution tiles get no inserts or tree removal. The sedectile is still requested
        // from the manager, with the result discarded.
        if( tile.getResolution() != Resolution.High ) {

            // We may at some point do some huge objects that get spread out?
            // If not then we can return.
            sedectileManager.getSedectile(tileId.getSedectileId());
            return;
        }

        InsertLayer inserts = tile.get(InsertLayer.class);

        // Do not create inserts if we've got a real one
        if( inserts.getVersion().getLoadVersion() >= 0 )
            return;

        TreeLayer trees = tile.get(TreeLayer.class);
        // Without a tree layer, only the tree clearing is skipped, and inserts are still created
        // below.
        if( trees == null )
            log.warn("Trees have not been generated yet?");

        // The tile's world corner is subtracted from the point of interest's range so that the
        // range can be compared with tree x/z coordinates.
        Vec3i origin = tileId.getWorld(null);
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        Sedectile sedectile = sedectileManager.getSedectile(tileId.getSedectileId());

        for( FeatureId<PointOfInterest> id : sedectile.getFeatureIds(tileId, PointOfInterest.class) ) {
            PointOfInterest poi = sedectileManager.getFeatures().getFeature(id, PointOfInterest.class);
            // This feature id only triggers an extra log line and changes nothing that is
            // generated.
            if( 1295 == id.getId() ) {
                log.info("Kilroy-rendering " + poi + "  from tile:" + tileId.getWorld(null) + "  sedectile:" + sedectile.getSedectileId().getWorld(null));
            }

            // A shared generator for all children of this point of interest means each child's
            // draws depend on how many draws earlier children consumed.
            Random rand = new Random(id.getId());

            if( trees != null ) {
                Vec3i min = new Vec3i();
                Vec3i max = new Vec3i();
                // For example, with origin.x 2048 and a child range of x 2100..2120, the
                // tile-relative range becomes 52..72.
                PointOfInterest.calculateRange(poi.getChildren(), min, max);
                min.subtractLocal(origin);
                max.subtractLocal(origin);

                List<Tree> list = trees.getTrees();
                for( int i = 0; i < list.size(); i++ ) {
                    Tree tree = list.get(i);
                    // The test is an inclusive box on x and z only, so a tree's height never
                    // matters.
                    if( tree.x >= min.x && tree.z >= min.z && tree.x <= max.x && tree.z <= max.z ) {
                        // Remove it
                        if( trees.removeTree(tree) )
                            i--;
                    }
                }
            }

            // One BioInfo is reused for every child, passed into getBioInfo and replaced by its
            // return value.
            BioInfo bio = new BioInfo();
            for( InsertInfo info : poi.getChildren() ) {

                String type = info.getType();

                TestBlockRegistry.BuildingFactory factory = null;
                // Spawn children skip the biome lookup and draw nothing from rand for their
                // factory.
                if( "spawn".equals(type) ) {
                    factory = blocksRegistry.getSpawnTower();
                } else {

                    Vec3i loc = info.getLocation();
                    bio = fractal.getBioInfo(loc.x, loc.y, loc.z, bio);

                    // Choose a specific type of a generic type based on the
                    // PoI's location and its bio
                    int indexType = TYPE_MODERATE;
                    // Desert needs vegetation at most 0.1 and temperature above 0.5. Otherwise
                    // snow needs temperature at most 0.2857 and precipitation above 0.167, and
                    // anything else is moderate. For example, vegetation 0.05 with temperature 0.7
                    // gives desert. Vegetation 0.5, temperature 0.2 and precipitation 0.3 gives
                    // snow. The same values with precipitation 0.1 give moderate.
                    if( bio.vegetationLevel <= 0.1 && bio.temperature > 0.50 )
                        indexType = TYPE_DESERT;
                    else if( bio.temperature <= 0.2857 && bio.precipitation > 0.167 )
                        indexType = TYPE_SNOW;

                    BuildingTypeIndex types = typeIndexes[indexType];

                    // This consumes one nextInt from rand. A type missing from the chosen table
                    // yields DEFAULT_BLOCKS.
                    String factoryId = types.getRandom(type, rand);
                    factory = blocksRegistry.getFactory(factoryId);
                    if( factory == null ) {
                        log.error("No factory defined for:" + factoryId + " from:" + type);
                        // A drawn name with no registered factory falls back to the default
                        // tower's factory, so factory is non-null below as long as that one is
                        // registered.
                        factory = blocksRegistry.getFactory(DEFAULT_BLOCKS);
                    }
                }

                BlockDataId blockDataId;
                // A facing of -1 lets the registry choose any orientation with rand. Any other
                // value fixes the facing and randomizes only among that facing's variants.
                if( info.getFacing() != -1 ) {
                    blockDataId = blocksRegistry.getRandomFixedFacing(factory.name, info.getFacing(), rand);
                } else {
                    blockDataId = blocksRegistry.getRandomOrientation(factory.name, rand);
                }

                int carveFlags = 2;
                // Resolving the id gives the block data whose cell dimensions become the insert's
                // size.
                BlockData data = blocksRegistry.apply(blockDataId);

                Vec3i loc = null;
                int xSize = data.getCells().getSizeX();
                int ySize = data.getCells().getSizeY();
                int zSize = data.getCells().getSizeZ();

                log.info("size:" + xSize + ", " + ySize + ", " + zSize);

                if( "spawn".equals(type) ) {
                    loc = info.getLocation();
                } else {
                    loc = info.getLocation();
                }

                // The factory's yOffset sinks the insert. For example, a location y of 70 with a
                // yOffset of 2 puts the insert at y 68.
                loc = loc.add(0, -factory.yOffset, 0);

                log.info("Create BlockInsert at:" + loc);
                inserts.addInsert(new BlockInsert(loc, blockDataId, carveFlags, xSize, ySize, zSize,
                                                    factory.aboveGround, factory.groundLevel, -1));
            }
        }

    }

    /**
     *  Keeps track of specific buildings of a given type
     *  mapped to some generic name.
     */
    private static class BuildingTypeIndex {
        /**
         * A list multimap keeps every value in insertion order, including repeats, which is what
         * lets duplicate names weight the draw.
         */
        private ListMultimap<String, String> index = MultimapBuilder.hashKeys().arrayListValues().build();

        public void map( String type, String... blocks ) {
            for( String b : blocks ) {
                index.put(type, b);
            }
        }

        /**
         * A key with no entries falls back to DEFAULT_BLOCKS with an error log, and no random
         * number is consumed in that case.
         */
        public String getRandom( String type, Random rand ) {
            List<String> list = index.get(type);
            if( list == null || list.isEmpty() ) {
                log.error("Unmapped type:" + type);
                return DEFAULT_BLOCKS;
            }
            // Each list entry is equally likely, so a name's chance is its number of copies
            // divided by the list size.
            int i = rand.nextInt(list.size());
            return list.get(i);
        }
    }

}
