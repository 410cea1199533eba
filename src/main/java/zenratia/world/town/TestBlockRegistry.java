/*
 * Loads building block templates from resource files under one folder and hands out numeric ids
 * for them, resolving ids back to their cell data through apply or get. The constructor reads
 * every entry of the three static BuildingFactory arrays and stores each template under its file
 * name. Entries from the first two arrays are stored together with seven rotated or mirrored
 * copies. Ids come from add, which numbers BlockData in insertion order, while nameIndex groups
 * the ids per file name so callers can pick the first or a random orientation. getRandomBuilding
 * and getRandomOrientation both draw from a caller-supplied Random, so a seeded generator gives
 * repeatable picks.
 */
package zenratia.world.town;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellUtils;
import com.simsilica.mblock.io.BlockObject;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing Function lets this registry be passed wherever a BlockDataId-to-BlockData lookup
 * function is expected; apply and get give the same answer.
 */
public class TestBlockRegistry implements Function<BlockDataId, BlockData> {

    static Logger log = LoggerFactory.getLogger(TestBlockRegistry.class);

    /**
     * Prefixed to every file name before reading, so "graves1.blocks" is read from
     * "/Models/pois/graves1.blocks".
     */
    private static String BASE_PATH = "/Models/pois/";

    /**
     * Each entry is read once in the constructor and stored as eight orientations; its factory is
     * also what getFactory returns for that name.
     */
    private static BuildingFactory[] allBuildings = {
            new BuildingFactory("a-frame-proto.blocks", 1, true),
            new BuildingFactory("corn-rows.blocks", 1, true),
            new BuildingFactory("domed-temple.blocks", 1, true),
            new BuildingFactory("dungeon-stairs.blocks", 10, 9, true),
            new BuildingFactory("fence-low.blocks", 1, true),
            new BuildingFactory("fence-tall.blocks", 1, true),
            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("giant-skull-insides.blocks", 6, true),
            new BuildingFactory("graves1.blocks", 1, true),
            new BuildingFactory("graves2.blocks", 2, true),
            new BuildingFactory("graves3.blocks", 1, true),
            new BuildingFactory("graves4.blocks", 1, true),
            new BuildingFactory("keep1.blocks", 1, true),
            new BuildingFactory("lg-farmhouse.blocks", 1, true),
            new BuildingFactory("plowed-rows.blocks", 1, true),
            new BuildingFactory("roman-temple2.blocks", 1, true),
            new BuildingFactory("ruined-altar.blocks", 2, 2, true),
            new BuildingFactory("ruined-altar2.blocks", 2, 2, true),
            new BuildingFactory("single-tower.blocks", 1, true),
            new BuildingFactory("small-airport.blocks", 1, true),
            new BuildingFactory("spawn-tower.blocks", 1, true),
            new BuildingFactory("stone-canopy.blocks", 1, true),
            new BuildingFactory("tall-dungeon.blocks", 12, 12, true),
            new BuildingFactory("test-bldg1.blocks", 1, true),
            new BuildingFactory("test-bldg2.blocks", 1, true),
            new BuildingFactory("test-bldg3.blocks", 1, true),
            new BuildingFactory("test-bldg4.blocks", 1, true),
            new BuildingFactory("test-bldg5.blocks", 1, true),
            new BuildingFactory("test-bldg6.blocks", 1, true),
            new BuildingFactory("test-bldg7.blocks", 1, true),
            new BuildingFactory("test-bldg8-b.blocks", 2, true),
            new BuildingFactory("test-bldg8.blocks", 2, true),
            new BuildingFactory("test-path1.blocks", 1, true),
            new BuildingFactory("test-path2.blocks", 1, true),
            new BuildingFactory("thatch-cottage.blocks", 1, true),
            new BuildingFactory("tower2.blocks", 1, true),
            new BuildingFactory("ruined-cobble-hut.blocks", 1, true),
            new BuildingFactory("small-stone-ruin.blocks", 1, true),
            new BuildingFactory("stone-cairn.blocks", 1, true),
            new BuildingFactory("tree-stump.blocks", 1, true),
            new BuildingFactory("tree-stump2.blocks", 1, true),
            new BuildingFactory("sm-well1.blocks", 3, true),
            new BuildingFactory("sm-well2.blocks", 3, true)
    };

    /**
     * getRandomBuilding picks uniformly by array slot, so repeats weight the draw: gallows1.blocks
     * fills 9 of the 81 slots and comes up one time in nine. The constructor also reads each slot
     * again, so every repeat appends eight more ids under that name.
     */
    private static BuildingFactory[] testBuildings = {
            new BuildingFactory("small-airport.blocks", 1, true),
            new BuildingFactory("ruined-altar2.blocks", 2, 2, true),
            new BuildingFactory("tower2.blocks", 1, true),
            new BuildingFactory("dungeon-stairs.blocks", 10, 9, true),
            new BuildingFactory("test-bldg1.blocks", 1, true),
            new BuildingFactory("test-bldg2.blocks", 1, true),
            new BuildingFactory("test-bldg3.blocks", 1, true),
            new BuildingFactory("test-bldg4.blocks", 1, true),
            new BuildingFactory("test-bldg5.blocks", 1, true),
            new BuildingFactory("test-bldg6.blocks", 1, true),
            new BuildingFactory("test-bldg7.blocks", 1, true),
            new BuildingFactory("tall-dungeon.blocks", 12, 12, true),
            new BuildingFactory("roman-temple2.blocks", 1, true),
            new BuildingFactory("test-bldg8-b.blocks", 2, true),
            new BuildingFactory("lg-farmhouse.blocks", 1, true),

            new BuildingFactory("ruined-altar2.blocks", 2, 2, true),
            new BuildingFactory("tower2.blocks", 1, true),
            new BuildingFactory("dungeon-stairs.blocks", 10, 9, true),
            new BuildingFactory("test-bldg1.blocks", 1, true),
            new BuildingFactory("test-bldg2.blocks", 1, true),
            new BuildingFactory("test-bldg3.blocks", 1, true),
            new BuildingFactory("test-bldg4.blocks", 1, true),
            new BuildingFactory("test-bldg5.blocks", 1, true),
            new BuildingFactory("test-bldg6.blocks", 1, true),
            new BuildingFactory("test-bldg7.blocks", 1, true),
            new BuildingFactory("tall-dungeon.blocks", 12, 12, true),
            new BuildingFactory("roman-temple2.blocks", 1, true),
            new BuildingFactory("test-bldg8-b.blocks", 2, true),
            new BuildingFactory("ruined-altar2.blocks", 2, 2, true),

            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("graves1.blocks", 1, true),
            new BuildingFactory("graves2.blocks", 2, true),
            new BuildingFactory("graves3.blocks", 1, true),
            new BuildingFactory("graves4.blocks", 1, true),
            new BuildingFactory("test-bldg1.blocks", 1, true),
            new BuildingFactory("test-bldg2.blocks", 1, true),
            new BuildingFactory("test-bldg3.blocks", 1, true),
            new BuildingFactory("test-bldg4.blocks", 1, true),
            new BuildingFactory("test-bldg5.blocks", 1, true),
            new BuildingFactory("test-bldg6.blocks", 1, true),
            new BuildingFactory("test-bldg8-b.blocks", 2, true),
            new BuildingFactory("ruined-altar2.blocks", 2, 2, true),

            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("graves1.blocks", 1, true),
            new BuildingFactory("graves2.blocks", 2, true),
            new BuildingFactory("graves3.blocks", 1, true),
            new BuildingFactory("graves4.blocks", 1, true),
            new BuildingFactory("test-bldg1.blocks", 1, true),
            new BuildingFactory("test-bldg2.blocks", 1, true),
            new BuildingFactory("test-bldg3.blocks", 1, true),
            new BuildingFactory("test-bldg4.blocks", 1, true),
            new BuildingFactory("test-bldg5.blocks", 1, true),
            new BuildingFactory("test-bldg6.blocks", 1, true),
            new BuildingFactory("test-bldg8-b.blocks", 2, true),
            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("graves1.blocks", 1, true),
            new BuildingFactory("graves2.blocks", 2, true),
            new BuildingFactory("graves3.blocks", 1, true),
            new BuildingFactory("graves4.blocks", 1, true),
            new BuildingFactory("graves1.blocks", 1, true),
            new BuildingFactory("graves2.blocks", 2, true),
            new BuildingFactory("graves3.blocks", 1, true),
            new BuildingFactory("graves4.blocks", 1, true),
            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("ruined-altar2.blocks", 2, 2, true),

            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("graves1.blocks", 1, true),
            new BuildingFactory("graves2.blocks", 2, true),
            new BuildingFactory("graves3.blocks", 1, true),
            new BuildingFactory("graves4.blocks", 1, true),
            new BuildingFactory("gallows1.blocks", 1, true),
            new BuildingFactory("graves1.blocks", 1, true),
            new BuildingFactory("graves2.blocks", 2, true),
            new BuildingFactory("graves3.blocks", 1, true),
            new BuildingFactory("graves4.blocks", 1, true),

            new BuildingFactory("test-bldg6.blocks", 1, true),
            new BuildingFactory("small-airport.blocks", 1, true),
            new BuildingFactory("giant-skull-insides.blocks", 6, true),
    };

    /**
     * Read last in the constructor without extra orientations; slot 0 is what getSpawnTower
     * returns.
     */
    private static BuildingFactory[] other = {
            new BuildingFactory("spawn-tower.blocks", 1, true)
    };

    /**
     * Owns every stored BlockData keyed by its id; it is only added to, which keeps index.size()
     * usable as the next free id.
     */
    private Map<BlockDataId, BlockData> index = new HashMap<>();
    /**
     * Keeps, per file name, its ids in insertion order and allows repeats, so the first id for a
     * name is the untransformed one added first.
     */
    private ListMultimap<String, BlockDataId> nameIndex = MultimapBuilder.hashKeys().arrayListValues().build();
    /**
     * A later put for the same name replaces the earlier factory; the repeated entries here carry
     * equal values.
     */
    private Map<String, BuildingFactory> factoryIndex = new HashMap<>();

    /**
     * The three loops run in array order, so ids for allBuildings come first, then testBuildings,
     * then other; that order fixes which numbers each template gets.
     */
    public TestBlockRegistry() {

        for (BuildingFactory b : allBuildings) {
            // A failure is caught per entry, so one unreadable file is logged and skipped while
            // the rest still load; that name then maps to no ids and no factory.
            try {
                BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH + b.name, true);

                BlockData blocks = new BlockData(bo.cells, null, new Vec3i[0]);

                addAllOrientations(b.name, blocks);

                factoryIndex.put(b.name, b);

            } catch (Exception e) {
                log.error("Error reading blocks:" + b.name, e);
            }
        }

        // Names already loaded above are read and stored again here, adding eight more ids per
        // slot; for example, tower2.blocks ends with 8 + 2×8 = 24 ids.
        for (BuildingFactory b : testBuildings) {
            try {
                BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH + b.name, true);

                BlockData blocks = new BlockData(bo.cells, null, new Vec3i[0]);

                addAllOrientations(b.name, blocks);

                factoryIndex.put(b.name, b);

            } catch (Exception e) {
                log.error("Error reading blocks:" + b.name, e);
            }
        }

        // Uses add directly instead of addAllOrientations, so only one orientation is added here.
        for (BuildingFactory b : other) {
            try {
                BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH + b.name, true);

                BlockData blocks = new BlockData(bo.cells, null, new Vec3i[0]);

                // This adds only the untransformed orientation; spawn-tower.blocks also has the
                // eight from allBuildings, so getRandomOrientation on it draws from nine ids.
                nameIndex.put(b.name, add(blocks));

                factoryIndex.put(b.name, b);
            } catch (Exception e) {
                log.error("Error reading blocks:" + b.name, e);
            }
        }
    }

    /**
     * Returns null for a name that was never loaded or whose file failed to read.
     */
    public BuildingFactory getFactory(String name) {
        return factoryIndex.get(name);
    }

    /**
     * Returns the first id mapped to the name, which for constructor-loaded names is the
     * untransformed template; an unknown name is loaded on demand.
     */
    public BlockDataId getBlockDataId(String name) {
        BlockDataId existing = findFirst(name);

        if (existing != null) {
            return existing;
        }

        // A name loaded here gets a single untransformed id and no factory, so getFactory still
        // returns null for it afterwards.
        try {
            BlockObject bo = BlocksFileFormat.readBlocks(BASE_PATH + name, true);

            BlockData blocks = new BlockData(bo.cells, null, new Vec3i[0]);

            BlockDataId id = add(blocks);

            nameIndex.put(name, id);

            return id;
        } catch (Exception e) {

            // Unlike the constructor, a read failure here is rethrown unchecked with the name in
            // the message, and nothing is added for that name.
            throw new RuntimeException("Error reading blocks:" + name, e);
        }
    }

    /**
     * Returns null when the id was never issued by add.
     */
    public Vec3i getSize(BlockDataId dataId) {
        BlockData data = get(dataId);

        if (data == null) {
            return null;
        }

        return data.getCells().getSize();
    }

    public BuildingFactory getSpawnTower() {
        return other[0];
    }

    /**
     * Uniform over array slots, not over distinct names; see the weighting noted on testBuildings.
     */
    public BuildingFactory getRandomBuilding(Random rand) {
        int i = rand.nextInt(testBuildings.length);
        return testBuildings[i];
    }

    public BlockDataId getRandomOrientation(BuildingFactory factory, Random rand) {
        return getRandomOrientation(factory.name, rand);
    }

    /**
     * Picks uniformly among every id stored under the name, so a name loaded once through
     * addAllOrientations draws with nextInt(8).
     */
    public BlockDataId getRandomOrientation(String name, Random rand) {
        List<BlockDataId> list = find(name);

        // Guava returns an empty list rather than null for an unknown key, so this check is what
        // turns a missing name into an exception.
        if (list.isEmpty()) {
            throw new IllegalArgumentException("No orientations mapped for:" + name);
        }

        int i = rand.nextInt(list.size());

        return list.get(i);
    }

    /**
     * The call to nextInt(1) always yields 0 but still advances rand, so later draws from the same
     * generator shift as if one number had been used.
     */
    public BlockDataId getRandomFixedFacing(String name, int facing, Random rand) {

        List<BlockDataId> list = find(name);

        // The facing is not used yet; the first mapped orientation is returned
        rand.nextInt(1);

        // For a name with no ids this throws IndexOutOfBoundsException instead of the
        // IllegalArgumentException that getRandomOrientation gives.
        return list.get(0);
    }

    /**
     * Gives null, not an exception, for an unmapped name; getBlockDataId relies on that to decide
     * whether to load the file.
     */
    public BlockDataId findFirst(String name) {
        List<BlockDataId> values = nameIndex.get(name);

        if (values.isEmpty()) {
            return null;
        }

        return values.get(0);
    }

    /**
     * Guava's ListMultimap.get returns a live view of the ids for the key, so changes made through
     * the returned list change nameIndex.
     */
    public List<BlockDataId> find(String name) {
        return nameIndex.get(name);
    }

    /**
     * Counts every stored BlockData, with each orientation counted on its own, not distinct
     * building names.
     */
    public int size() {
        return index.size();
    }

    @Override
    public BlockData apply(BlockDataId id) {
        return index.get(id);
    }

    /**
     * Stores eight entries under the name in a fixed order: original, rotate by 1, 2 and 3,
     * mirrorX, mirrorZ, then rotate 1 followed by mirrorX and by mirrorZ.
     */
    protected void addAllOrientations(String name, BlockData blocks) {

        // The original goes in first so that findFirst and getBlockDataId resolve the name to the
        // untransformed template.
        nameIndex.put(name, add(blocks));

        // We rotate, flip and mirror blocks to fill them out
        CellArray cells = blocks.getCells();
        CellArray xformed = null;

        // Rotate 90 degrees three times
        xformed = CellUtils.rotate(cells, 1);
        // Each transform starts from the original cells, so the rotations are not chained onto
        // each other.
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        xformed = CellUtils.rotate(cells, 2);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        xformed = CellUtils.rotate(cells, 3);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        // Mirror along x and z
        xformed = CellUtils.mirrorX(cells);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        xformed = CellUtils.mirrorZ(cells);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        // Some rotated mirrors
        xformed = CellUtils.rotate(cells, 1);
        xformed = CellUtils.mirrorX(xformed);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        xformed = CellUtils.rotate(cells, 1);
        xformed = CellUtils.mirrorZ(xformed);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));
    }

    /**
     * The id is the current count, so ids run 0, 1, 2 and so on; the first building in
     * allBuildings takes 0 to 7 and the next starts at 8.
     */
    public BlockDataId add(BlockData blocks) {

        BlockDataId id = new BlockDataId(index.size());

        index.put(id, blocks);

        return id;
    }

    public BlockData get(BlockDataId id) {
        return index.get(id);
    }

    /**
     * Holds the placement values for one template file; the fields have package access and are
     * read directly by name.
     */
    public static class BuildingFactory {

        String name;
        int groundLevel;
        int yOffset;
        boolean aboveGround;

        /**
         * Sets yOffset equal to groundLevel, so ("graves2.blocks", 2, true) gives groundLevel 2
         * and yOffset 2.
         */
        public BuildingFactory(String name, int groundLevel, boolean aboveGround) {
            this(name, groundLevel, groundLevel, aboveGround);
        }

        /**
         * Use this form when the two differ, for example dungeon-stairs.blocks with groundLevel 10
         * and yOffset 9.
         */
        public BuildingFactory(String name, int groundLevel, int yOffset, boolean aboveGround) {
            this.name = name;
            this.groundLevel = groundLevel;
            this.yOffset = yOffset;
            this.aboveGround = aboveGround;
        }
    }
}
