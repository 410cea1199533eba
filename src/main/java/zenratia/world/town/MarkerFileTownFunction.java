package zenratia.world.town;

import com.google.common.base.Charsets;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zenratia.world.WorldFractal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds ground buildings to areas marked from a special
 *  editor marker file.
 *
 */
public class MarkerFileTownFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(MarkerFileTownFunction.class);

    private List<Marker> markers;
    /**
     * Tile to marker index; it is declared but never filled here, so accept() scans every marker.
     */
    private Multimap<TileId, Marker> markerIndex = MultimapBuilder.hashKeys().arrayListValues().build();
    private TestBlockRegistry blocksRegistry;
    private Vec3i spawnLoc;

    /**
     * A second hard-coded spawn location that gets the same spawn tower as the real one.
     */
    private Vec3i fakeSpawnLoc = new Vec3i(61695, 552, -15518);

    private WorldFractal fractal;
    private BlockDataId cropsBlocks;
    private BlockDataId houseBlocks;
    private BlockDataId canopyBlocks;
    private BlockDataId towerBlocks;
    private Vec3i spawnSize;

    public MarkerFileTownFunction( File file, TestBlockRegistry blocksRegistry, Vec3d spawnLoc,
                              WorldFractal fractal ) {
        this.blocksRegistry = blocksRegistry;
        // Floored to whole block coordinates before any placement math.
        this.spawnLoc = spawnLoc.floor();
        this.fractal = fractal;

        try {
            // Any read, parse or lookup failure below becomes a RuntimeException, so construction
            // either fully loads or fails.
            String json = Files.toString(file, Charsets.UTF_8);

            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();

            TypeToken<List<Marker>> collectionType = new TypeToken<List<Marker>>(){};
            // Gson yields null for an empty file, which makes the size() call below throw and
            // abort construction.
            markers = gson.fromJson(json, collectionType.getType());
            log.info("Loaded " + markers.size() + " markers");

            // Now we want to find out what blocks we want to add
            cropsBlocks = blocksRegistry.getBlockDataId("corn-rows.blocks");
            houseBlocks = blocksRegistry.getBlockDataId("lg-farmhouse.blocks");
            canopyBlocks = blocksRegistry.getBlockDataId("stone-canopy.blocks");
            towerBlocks = blocksRegistry.getBlockDataId("single-tower.blocks");

        } catch( Exception e ) {
            throw new RuntimeException( "Error reading file:" + file, e );
        }
    }

    /**
     *  Answers true if the specified location/size properly intersects
     *  with the specified tile.
     */
    protected boolean intersects( TileId tileId, Vec3i world, int xSize, int zSize ) {

        Vec3i origin = tileId.getWorld(null);

        int xMin = world.x - origin.x;
        int zMin = world.z - origin.z;

        int xMax = xMin + xSize;
        int zMax = zMin + zSize;

        if( xMax < 0 || zMax < 0 )
            return false;
        if( xMin >= 1024 || zMin >= 1024 )
            return false;

        return true;
    }

    /**
     * Lays crop inserts in 8-block steps over the 256x256 farm square clipped to this tile. Each
     * 8x8 cell is claimed in UsedSpaces before the slope test, so a cell rejected for slope is
     * never retried.
     */
    protected List<BlockInsert> getFarmInserts( Marker m, Vec3i origin, Tile tile,
                                                TerrainImage terrain,
                                                UsedSpaces used,
                                                boolean debug ) {
        List<BlockInsert> results = new ArrayList<>();

        int carveFlags = 2;

        Vec3i size = blocksRegistry.getSize(cropsBlocks);

        Vec3i houseSize = blocksRegistry.getSize(houseBlocks);
        // The farmhouse's corner, as accept() places it
        Vec3i house = m.getLocation().subtract(7, 0, 7);

        // How big is one 'pixel' for this terrain?
        int spread = 1024/tile.getResolution().getSamples();
        Vec3i farmLoc = m.getLocation().subtract(128, 0, 128);
        log.info("farmLoc:" + farmLoc);
        int xMin = Math.max(origin.x, farmLoc.x);
        int zMin = Math.max(origin.z, farmLoc.z);
        // Short of the tile's edge by the +7 probes below
        int xMax = Math.min(origin.x + 1024 - 7, farmLoc.x + 256);
        int zMax = Math.min(origin.z + 1024 - 7, farmLoc.z + 256);

        if( debug ) {
            log.info("min:" + xMin + ", " + zMin + "  max:" + xMax + ", "
                        + zMax + "  in tile:" + origin );
        }
        for( int x = xMin; x < xMax; x+= 8 ) {
            for( int z = zMin; z < zMax; z+= 8 ) {
                // i and j index samples while ui and uj index 8-block cells; the probes below
                // look 7 blocks further, to the cell's far side.
                int i = (x - origin.x) / spread;
                int j = (z - origin.z) / spread;
                int i7 = (x - origin.x + 7) / spread;
                int j7 = (z - origin.z + 7) / spread;

                int ui = (x - origin.x) / 8;
                // Cell indices range from 0 to 127 because x and z stay inside the tile.
                int uj = (z - origin.z) / 8;

                if( used.used[ui][uj] )
                    continue;

                used.used[ui][uj] = true;

                // No crops over the farmhouse
                if( x + size.x > house.x && x < house.x + houseSize.x
                    && z + size.z > house.z && z < house.z + houseSize.z )
                    continue;

                // Make sure the elevation 7 blocks on is within 1
                int y = terrain.getElevation(i, j);
                int yn = terrain.getElevation(i7, j7);
                // Each corner must be level with, or exactly one above, the base sample.
                if( yn < y || yn > y+1 )
                    continue;

                yn = terrain.getElevation(i, j7);
                if( yn < y || yn > y+1 )
                    continue;

                yn = terrain.getElevation(i7, j);
                if( yn < y || yn > y+1 )
                    continue;

                Vec3i loc = origin.add(i*spread, 0, j*spread);
                loc.y = y;
                // Sunk one block so the insert's floor sits in the ground.
                loc.y--;

                results.add(new BlockInsert(loc, cropsBlocks,
                                     carveFlags, size.x, size.y, size.z,
                                     true, 1, -1 ));
            }
        }

        return results;
    }

    @Override
    public void accept(Tile tile) {
        InsertLayer inserts = tile.get(InsertLayer.class);
        if( inserts == null ) {
            // Load version -1 marks the layer as not yet generated; the early return below relies
            // on it.
            inserts = new InsertLayer(tile.getTileId(), new DataVersion(0, -1));
            tile.put(InsertLayer.class, inserts);
        } else {
            // It exists.  Have we been generated yet?  If
            // we have then leave it alone.
            if( inserts.getVersion().getLoadVersion() >= 0 )
                return;
        }

        Vec3i origin = tile.getTileId().getWorld(null);
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        UsedSpaces usedSpaces = tile.get(UsedSpaces.class);
        if( usedSpaces == null ) {
            log.info("Creating 'UsedSpaces' for tile:" + tile);
            usedSpaces = new UsedSpaces();
            tile.put(UsedSpaces.class, usedSpaces);
        }

        // The spawn inserts by hand
        checkSpawn(spawnLoc, tile, inserts, terrain);
        checkSpawn(fakeSpawnLoc, tile, inserts, terrain);

        log.info("accept(" + origin + ")");

        // Note: Markers are anchored at the center but must be
        //       converted to bottom corners for actual object placement.
        for( Marker m : markers ) {

            // First check the overlap... we want to narrow the search range
            // ahead of time because the ones we want to process are relatively
            // rare
            // We check with a large area, but this should be the largest possible
            // footprint size.
            if( !intersects(tile.getTileId(), m.getLocation().subtract(128,0,128), 256, 256) )
                continue;

            // Turns on verbose logging for one hard-coded marker only.
            boolean debug = m.getLocation().equals(new Vec3i(22400,134,-3968));

            // Types 99 and up are farms; everything lower is treated as a fishing area.
            if( m.getType() >= 99 ) {
                // Farm area.  Add crops and lay down a farmhouse
                if( !intersects(tile.getTileId(), m.getLocation().subtract(128,0,128), 256, 256) )
                    continue;

                // The farmhouse is located in the middle
                Vec3i loc = m.getLocation().subtract(7, 0, 7);

                // Check again using the size of the farmhouse
                if( intersects(tile.getTileId(), loc, 14, 14) ) {

                    int carveFlags = 2;

                    // Add the farmhouse
                    Vec3i size = blocksRegistry.getSize(houseBlocks);
                    // The house is lowered one block, the same way the crops are.
                    loc.y--;
                    inserts.addInsert(new BlockInsert(loc, houseBlocks,
                                         carveFlags, size.x, size.y, size.z,
                                         true, 1, -1 ));

                } // end if farmhouse size intersects tile

                for( BlockInsert insert : getFarmInserts(m, origin, tile, terrain, usedSpaces, debug) ) {
                    inserts.addInsert(insert);
                }
            } else {
                // Fishing area.

                // The canopy position itself is 4,0,4... i.e. the center of the marker
                Vec3i loc = m.getLocation().subtract(4, 0, 4);

                // Check again using the size of the canopy
                if( intersects(tile.getTileId(), loc, 9, 9) ) {

                    int carveFlags = 2;

                    // Add the canopy
                    Vec3i size = blocksRegistry.getSize(canopyBlocks);
                    inserts.addInsert(new BlockInsert(loc, canopyBlocks,
                                         carveFlags, size.x, size.y, size.z,
                                         true, 1, -1 ));
                }

                // The tower is offset from the marker and sits on the fractal elevation
                loc = m.getLocation().add(16, 0, 32);
                // The tower's height comes from the fractal rather than the marker's y.
                loc.y = (int)fractal.getElevation(loc.x, loc.z);
                if( intersects(tile.getTileId(), loc, 8, 8) ) {

                    int carveFlags = 2;

                    // Add the tower
                    Vec3i size = blocksRegistry.getSize(towerBlocks);
                    inserts.addInsert(new BlockInsert(loc, towerBlocks,
                                         carveFlags, size.x, size.y, size.z,
                                         true, 1, -2 ));
                }

                // If any of the eight surrounding docks are over water then
                // render them
                for( int x = -1; x <= 1; x++ ) {
                    for( int z = -1; z <= 1; z++ ) {
                        if( x == 0 && z == 0 )
                            continue;

                        // Candidate dock positions lie 128 blocks away in each of the eight
                        // directions.
                        Vec3i base = m.getLocation().add(x*128, 0, z*128);

                        // Slide back toward the marker while still over water
                        // and stop before reaching land.
                        Vec3i p = base.clone();
                        int y = (int)fractal.getElevation(p.x, p.z);
                        if( debug ) {
                            log.info("  p:" + p + "  y:" + y);
                        }
                        // An elevation of 124 or more counts as land, so that direction is
                        // skipped.
                        if( y >= 124 )
                            continue;
                        if( debug ) {
                            log.info("    port offset:" + x + ", " + z);
                        }
                        // Steps up to 15 times by 8 blocks toward the marker, keeping the last
                        // water point. For example, for x = 1, base.x - 120 is the closest probe.
                        for( int i = 0; i < 16; i++ ) {
                            Vec3i local = base.add(-x*i*8, 0, -z*i*8);
                            int check = (int)fractal.getElevation(local.x, local.z);
                            if( debug ) {
                                log.info("      base:" + base + ".add(" + (-x*i*8) + ", 0, " + (-z*i*8) + ")");
                                log.info("      check:" + local + " = " + check);
                            }
                            if( check >= 124 )
                                break;
                            p.x = local.x;
                            p.z = local.z;
                        }

                        // Position the dock over there
                        BlockDataId blockDataId = blocksRegistry.getBlockDataId("docks-t.blocks");

                        int carveFlags = 2;

                        Vec3i size = blocksRegistry.getSize(blockDataId);
                        p.subtractLocal(6, 0, 6);
                        // Docks are pinned to y 126, whatever the terrain height.
                        p.y = 126;

                        // Add the dock
                        if( intersects(tile.getTileId(), p, size.x, size.z) ) {
                            inserts.addInsert(new BlockInsert(p, blockDataId,
                                                 carveFlags, size.x, size.y, size.z,
                                                 true, 1, -1 ));
                        }
                    }
                }
            }
        }
    }

    protected void checkSpawn( Vec3i spawn, Tile tile, InsertLayer inserts,
                               TerrainImage terrain ) {

        Vec3i size = getSpawnSize();
        // The tower is placed 4 blocks west and north of the spawn and one block below it.
        Vec3i loc = spawn.subtract(4, 1, 4);
        if( !intersects(tile.getTileId(), loc, size.x, size.z) )
            return;

        Vec3i origin = tile.getTileId().getWorld(null);
        // The subtract result is discarded, so loc remains in world coordinates.
        loc.subtract(origin);

        TestBlockRegistry.BuildingFactory factory = blocksRegistry.getSpawnTower();
        BlockDataId blockDataId = blocksRegistry.findFirst(factory.name);

        int carveFlags = 2;

        BlockInsert spawnInsert
            = new BlockInsert(loc, blockDataId,
                              carveFlags,
                              size.x, size.y, size.z,
                              factory.aboveGround, factory.groundLevel, -1 );

        inserts.addInsert(spawnInsert);
    }

    /**
     * The result is never stored in spawnSize, so the block data is looked up again on every call.
     */
    protected Vec3i getSpawnSize() {
        if( spawnSize != null )
            return spawnSize;

        TestBlockRegistry.BuildingFactory factory = blocksRegistry.getSpawnTower();
        BlockDataId blockDataId = blocksRegistry.findFirst(factory.name);
        BlockData data = blocksRegistry.apply(blockDataId);
        int xSize = data.getCells().getSizeX();
        int ySize = data.getCells().getSizeY();
        int zSize = data.getCells().getSizeZ();

        return new Vec3i(xSize, ySize, zSize);
    }

    /**
     * Per-tile record of 8x8 cells that have already been claimed; it is stored on the tile so
     * that every marker touching the tile shares it.
     */
    private static class UsedSpaces {

        // These arrays really aren't too space hungry... size them for the
        // highest resolution.  8*128 tiles, 8 being the cell size
        // and 128 being the number of cells per axis in the tile.
        private boolean used[][] = new boolean[128][128];
        private int elevation[][] = new int[128][128];
    }
}
