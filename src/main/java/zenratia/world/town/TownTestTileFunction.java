/*
 * For tiles whose insert layer was not loaded, this places test buildings as block inserts. If the
 * tile holds the spawn location, a spawn tower is placed there at the rounded mean ground height
 * under its footprint. Then every cell of the 1024x1024 tile gets a roughness value: the elevation
 * range in an 11x11 window. Flat, dry cells above sea level become candidates. A Random seeded
 * with the tile id picks a few candidates and random building factories, rejects most picks in
 * rare biomes, shifts each footprint inside the tile, sets its height to the mean ground height,
 * and skips any insert that overlaps one already placed.
 */
package zenratia.world.town;

import com.google.common.collect.Iterables;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import zenratia.world.TerrainTypes;
import zenratia.world.WorldFractal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  When we need to do some simple test buildings in high
 *  resolution.
 */
public class TownTestTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(TownTestTileFunction.class);

    /**
     * Candidate cells must have an elevation strictly above this value.
     */
    private int seaLevel = 128;

    private int woodType;
    private int waddleType;

    private WorldFractal fractal;

    private Vec3d spawnLoc;
    private TileId spawnTileId;

    private TestBlockRegistry blocksRegistry;

    public TownTestTileFunction( TestBlockRegistry blocksRegistry, Vec3d spawnLoc, WorldFractal fractal ) {
        int badType = BlockTypeIndex.getBadTypeIndex();
        this.woodType = BlockTypeIndex.findType(new BlockName("wood", "cube"), badType);
        this.waddleType = BlockTypeIndex.findType(new BlockName("W&D", "cube"), badType);
        this.blocksRegistry = blocksRegistry;

        this.spawnLoc = spawnLoc;
        // The spawn tile id is computed once here so that accept can find the spawn tile by
        // comparing ids.
        this.spawnTileId = TileId.fromWorld(spawnLoc.x, spawnLoc.y, spawnLoc.z);

        this.fractal = fractal;
    }

    public void accept(Tile tile) {

        InsertLayer inserts = tile.get(InsertLayer.class);

        // Do not create inserts if we've got a real one
        if( inserts.getVersion().getLoadVersion() >= 0 )
            return;

        Vec3i origin = tile.getTileId().getWorld(null);
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        if( tile.getTileId().getId() == spawnTileId.getId() ) {

            // The x and z here are relative to the tile, while y stays the world height of the
            // spawn location.
            Vec3i pos = new Vec3i((int)spawnLoc.x - origin.x,
                                  (int)spawnLoc.y,
                                  (int)spawnLoc.z - origin.z);

            // We want to put a specific spawn area in it's
            // own tile
            TestBlockRegistry.BuildingFactory factory = blocksRegistry.getSpawnTower();
            // The spawn tower always uses the registry's first variant, with no random
            // orientation.
            BlockDataId blockDataId = blocksRegistry.findFirst(factory.name);

            int carveFlags = 2;
            BlockData data = blocksRegistry.apply(blockDataId);

            int xSize = data.getCells().getSizeX();
            int ySize = data.getCells().getSizeY();
            int zSize = data.getCells().getSizeZ();

            // The footprint starts 4 cells before the spawn point on x and z. The y from this line
            // is replaced by the sampled ground height below.
            Vec3i loc = pos.add(origin).subtractLocal(4, 1, 4);

            int xBase = pos.x - 4;
            int zBase = pos.z - 4;

            int total = 0;
            int samples = 0;
            for( int x = 0; x < xSize; x++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    // Only footprint cells inside the tile are sampled. For example, a spawn point
                    // at x 2 gives xBase -2, so columns -2 and -1 are skipped.
                    if( xBase + x < 0 || xBase + x > 1023 || zBase + z < 0 || zBase + z > 1023 )
                        continue;
                    total += terrain.getElevation(xBase + x, zBase + z);
                    samples++;
                }
            }
            // The mean is rounded here. For example, a total of 655 over 10 samples gives 65.5,
            // which rounds to 66.
            loc.y = (int)Math.round((double)total/samples);

            loc.y -= factory.yOffset;

            inserts.addInsert(new BlockInsert(loc, blockDataId, carveFlags, xSize, ySize, zSize,
                                                factory.aboveGround, factory.groundLevel, -1));
        }

        // Roughness is the elevation range within the kernel around
        // each cell of the tile.
        int[][] roughness = new int[1024][1024];
        // A radius of 5 gives an 11x11 window, which is clipped at the tile edges, so border cells
        // take their range from fewer neighbours.
        int kernelRadius = 5;
        int kernelSize = kernelRadius * 2 + 1;
        for( int x = 0; x < 1024; x++ ) {
            for( int z = 0; z < 1024; z++ ) {
                // Just the min and max for now, center will determine
                // if it's good for the height or not
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for( int i = 0; i < kernelSize; i++ ) {
                    for( int j = 0; j < kernelSize; j++ ) {
                        int x1 = x - kernelRadius + i;
                        if( x1 < 0 || x1 >= 1024 )
                            continue;
                        int z1 = z - kernelRadius + j;
                        if( z1 < 0 || z1 >= 1024 )
                            continue;
                        int e = terrain.getElevation(x1, z1);
                        min = Math.min(e, min);
                        max = Math.max(e, max);
                    }
                }
                // For example, window elevations from 64 to 65 give a roughness of 1.
                roughness[x][z] = max - min;
            }
        }

        // Now find every location in this tile that is smooth enough for the kernel
        int count = 0;
        // With a threshold of 2, only ranges of 0 or 1 pass. Passing cells also need elevation
        // above sea level and a fluid type of 0 or less.
        int threshold = 2;
        Set<Vec3i> candidates = new HashSet<Vec3i>();
        for( int x = 0; x < 1024; x++ ) {
            for( int z = 0; z < 1024; z++ ) {
                int r = roughness[x][z];
                int e = terrain.getElevation(x, z);
                int f = fluid.getType(x, z);
                if( Math.abs(r) < threshold && e > seaLevel && f <= 0 ) {
                    count++;
                    candidates.add(new Vec3i(x, e, z));
                    // After this loop, the array holds the elevation for candidate cells and -1
                    // for all others.
                    roughness[x][z] = e;
                } else {
                    roughness[x][z] = -1;
                }
            }
        }
        log.info("Smooth count:" + count);

        // Pick a place to put a few buildings
        Random rand = new Random(tile.getTileId().getId());
        // For example, 5500 smooth cells give nextInt(5), for 1 to 5 buildings. Fewer than 2000
        // smooth cells give exactly 1.
        int buildingCount = 1 + rand.nextInt(Math.max(1, count/1000));
        log.info("Building count:" + buildingCount);

        int grass = 9;

        for( int i = 0; i < buildingCount; i++ ) {
            if( candidates.isEmpty() ) {
                log.warn("Ran out of candidates");
                break;
            }

            int index = rand.nextInt(candidates.size());

            // Iterables.get walks the hash set up to the index, so the pick follows the set's
            // iteration order.
            Vec3i pos = Iterables.get(candidates, index);

            // Lower the probability of the rare biomes
            boolean rare = false;
            int type = terrain.getType(pos.x, pos.z);
            int baseType = TerrainTypes.getBaseType(type);
            double temp = 0.0;
            // Base type 0 is always rare. Other cells are rare when the adjusted temperature is
            // below 1/7 or above 13/14.
            if( baseType == 0 ) {
                rare = true;
            } else {
                // Test temperature
                double temperature = fractal.getAdjustedTemperature(origin.x + pos.x, pos.y, origin.z + pos.z);
                temp = temperature;
                if( temperature < 1/7.0 )
                    rare = true;
                else if( temperature > 13/14.0 )
                    rare = true;
            }
            if( rare ) {
                // A rare pick survives with a 1% chance. A rejected pick is removed but still uses
                // up one of the buildingCount attempts.
                if( rand.nextDouble() > 0.01 ) {
                    // Reject it
                    candidates.remove(pos);
                    continue;
                }
            }

            log.info("Building:" + pos + "   rare:" + rare + "  baseType:" + baseType + "  temperature:" + temp);

            int xSize = (2 + rand.nextInt(2)) * 4 + 2;
            int ySize = 0;

            TestBlockRegistry.BuildingFactory factory = blocksRegistry.getRandomBuilding(rand);

            BlockDataId blockDataId = blocksRegistry.getRandomOrientation(factory, rand);

            int carveFlags = 2;
            BlockData data = blocksRegistry.apply(blockDataId);

            xSize = data.getCells().getSizeX();
            ySize = data.getCells().getSizeY();
            int zSize = data.getCells().getSizeZ();

            // This centres the footprint on the candidate cell and sets it one cell lower. The y
            // is replaced by the ground average below.
            Vec3i loc = pos.add(origin).subtractLocal(xSize/2, 1, zSize/2);

            int xBase = pos.x - xSize/2;
            int zBase = pos.z - zSize/2;

            // Adjust the location so that the thing will fall within
            // the bounds of the tile

            // origin should itself actually put us at the near-to-corner
            // of this column of tiles

            if( xBase < 0 ) {
                loc.x -= xBase;
                xBase = 0;
            } else if( xBase + xSize > 1024 ) {
                loc.x -= xBase + xSize - 1024;
                xBase = 1024 - xSize;
            }

            if( zBase < 0 ) {
                loc.z -= zBase;
                zBase = 0;
            } else if( zBase + zSize > 1024 ) {
                loc.z -= zBase + zSize - 1024;
                zBase = 1024 - zSize;
            }

            int total = 0;
            int samples = 0;
            for( int x = 0; x < xSize; x++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    if( xBase + x < 0 || xBase + x > 1023 || zBase + z < 0 || zBase + z > 1023 )
                        continue;
                    total += terrain.getElevation(xBase + x, zBase + z);
                    samples++;
                }
            }
            // This mean truncates rather than rounds. For example, a total of 655 over 10 samples
            // gives 65.
            loc.y = total/samples;
            loc.y -= factory.yOffset;

            BlockInsert insert = new BlockInsert(loc, blockDataId, carveFlags, xSize, ySize, zSize,
                                                    factory.aboveGround, factory.groundLevel, -1);
            // An overlapping insert is dropped and its candidate stays in the set, but the attempt
            // still counts against buildingCount.
            if( !inserts.intersectsExisting(insert) ) {
                inserts.addInsert(insert);
                candidates.remove(pos);
            }

        }
    }

}
