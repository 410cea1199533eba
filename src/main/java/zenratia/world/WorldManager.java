/*
 * initialize() builds the world in a fixed order. The fractal comes first, because the spawn
 * search, the preview, the sedectile generators and the tile functions all take it. Then the world
 * info is stored, the spawn marker entity is found or made, and the sedectile manager is started.
 * Last comes the World, whose TileManager gets the block resolver, merge and type functions,
 * morphology protocols and a chain of tile functions. The fractal, sedectiles and World are each
 * registered with the system manager for other systems to look up. terminate() closes the World
 * before the sedectiles.
 */
package zenratia.world;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.sim.AbstractGameSystem;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import zenratia.GameConstants;
import zenratia.world.cave.CaveNetworkGenerator;
import zenratia.world.cave.CaveTileFunction;
import zenratia.world.cave.LineInfluencer;
import zenratia.world.cave.LineInfluencerProtocol;
import zenratia.world.cave.PointInfluencer;
import zenratia.world.cave.PointInfluencerProtocol;
import zenratia.world.cave.WallInfluencer;
import zenratia.world.cave.WallInfluencerProtocol;
import zenratia.world.es.WorldAge;
import zenratia.world.path.RoadFileTileFunction;
import zenratia.world.path.RoadSection;
import zenratia.world.path.RoadSectionProtocol;
import zenratia.world.river.RiverFileTileFunction;
import zenratia.world.river.RiverSection;
import zenratia.world.river.RiverSectionProtocol;
import zenratia.world.river.WaterBody;
import zenratia.world.river.WaterBodyFileTileFunction;
import zenratia.world.river.WaterBodyProtocol;
import zenratia.world.tile.SedectileDataGenerator;
import zenratia.world.tile.SedectileManager;
import zenratia.world.tile.TestPoiGenerator;
import zenratia.world.town.MarkerFileTownFunction;
import zenratia.world.town.TestBlockRegistry;
import zenratia.world.town.TestPoiTileFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the loaded world: its WorldInfo, its world entity, which
 *  is created on the first start and kept in world.info, and its
 *  WorldFractal, which also gives a new world its spawn point and
 *  preview, its sedectiles and the tile World that generates its
 *  terrain, points of interest, caves, and the roads, rivers and lakes
 *  of its files.
 */
public class WorldManager extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    private WorldInfo info;
    private EntityData ed;
    private EntityId worldEntity;
    private WorldFractal fractal;
    private World world;
    private EntityId spawnEntity;
    private SedectileManager sedectiles;

    public WorldManager( WorldInfo info ) {
        this.info = info;
    }

    public WorldInfo getWorldInfo() {
        return info;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    public WorldFractal getWorldFractal() {
        return fractal;
    }

    public World getWorld() {
        return world;
    }

    public SedectileManager getSedectileManager() {
        return sedectiles;
    }

    @Override
    protected void initialize() {
        // The true flag marks EntityData as required, so it must be registered before this system
        // initializes.
        ed = getSystem(EntityData.class, true);

        fractal = WorldFractalFactory.create(info);
        getManager().register(WorldFractal.class, fractal);
        long hash = fractal.getFractalHash();

        // A world with no spawn point is treated as new: it gets the fractal hash, a spawn point
        // and a preview. For an existing world a missing or different hash is only logged, and
        // loading goes on.
        if( info.getSpawnPoint() == null ) {
            info.setFractalHash(hash);
            info.setSpawnPoint(WorldUtils.findSpawn(fractal));
            writePreview(info.getFile("preview.png"));
        } else if( info.getFractalHash() == null || info.getFractalHash() != hash ) {
            log.warn("Fractal hash:" + hash + " differs from the world's:" + info.getFractalHash());
        }

        // Only the long id is kept in world.info, so later starts rebuild the EntityId from it
        // instead of creating another world entity.
        if( info.getWorldEntity() == null ) {
            worldEntity = ed.createEntity();
            ed.setComponents(worldEntity, new Name(info.getName()), new WorldAge(0));
            info.setWorldEntity(worldEntity.getId());
            log.info("Created world entity:" + worldEntity + " for:" + info);
        } else {
            worldEntity = new EntityId(info.getWorldEntity());
        }
        // Stored after the spawn point, hash and world entity id may have changed, so all of them
        // persist.
        WorldLibrary.store(info);

        // The spawn entity marks the spawn point for the points of interest.
        spawnEntity = ed.findEntity(Filters.fieldEquals(Name.class, "name", "spawn"), Name.class, SpawnPosition.class);
        // Created only when no "spawn" entity with a SpawnPosition exists yet, so restarts reuse
        // the same marker.
        if( spawnEntity == null ) {
            spawnEntity = ed.createEntity();
            ed.setComponents(spawnEntity, new Name("spawn"), new SpawnPosition(GameConstants.PHYSICS_GRID, info.getSpawnPoint()));
        }
        // All three generators take the same seed and entity data, and the point-of-interest and
        // cave generators also take the world entity.
        sedectiles = new SedectileManager(info.getFile("sedectiles"),
                                          new SedectileDataGenerator(fractal, info.getSeed(), ed),
                                          new TestPoiGenerator(info.getSeed(), spawnEntity, fractal, worldEntity, ed),
                                          new CaveNetworkGenerator(fractal, worldEntity, info.getSeed(), ed));
        // The manager is initialized before it is registered and before the cave and
        // point-of-interest tile functions below receive it.
        sedectiles.initialize();
        getManager().register(SedectileManager.class, sedectiles);

        // One registry serves as the block data resolver and is also passed to the
        // point-of-interest and marker town functions.
        TestBlockRegistry blocks = new TestBlockRegistry();
        world = new World();
        TileManager tiles = world.getTileManager();
        tiles.setBlockDataResolver(blocks);
        tiles.setInsertBlockMerge(new InsertBlockMerge());
        tiles.setImageTypeFunction(new ImageTypeFunction());
        tiles.setInsertTypeFunction(new InsertTypeFunction());
        tiles.setInsertTerrainMerge(new InsertTerrainMerge());
        // Morphologies are kept in the world directory with these protocols
        tiles.setStoreDirectory(info.getDirectory());
        tiles.registerProtocol(RoadSection.class, new RoadSectionProtocol());
        tiles.registerProtocol(RiverSection.class, new RiverSectionProtocol());
        tiles.registerProtocol(WaterBody.class, new WaterBodyProtocol());
        tiles.registerProtocol(PointInfluencer.class, new PointInfluencerProtocol());
        tiles.registerProtocol(LineInfluencer.class, new LineInfluencerProtocol());
        tiles.registerProtocol(WallInfluencer.class, new WallInfluencerProtocol());
        // The first function added gives each tile a fresh BuildTypes.
        tiles.addTileFunction(tile -> tile.put(BuildTypes.class, new BuildTypes()));
        tiles.addTileFunction(new TerrainElevationGenerator(fractal));
        tiles.addTileFunction(new TerrainTypeGenerator(fractal));
        tiles.addTileFunction(new TreeGenerator(fractal));
        // Each of the road, river, water and marker functions is added only when its file exists
        // in the world directory, so those features are optional per world.
        File roads = info.getFile("roads.json");
        if( roads.exists() ) {
            tiles.addTileFunction(new RoadFileTileFunction(roads));
        }
        File rivers = info.getFile("rivers.json");
        if( rivers.exists() ) {
            tiles.addTileFunction(new RiverFileTileFunction(rivers));
        }
        File water = info.getFile("water.json");
        if( water.exists() ) {
            tiles.addTileFunction(new WaterBodyFileTileFunction(water));
        }
        tiles.addTileFunction(new CaveTileFunction(sedectiles));
        tiles.addTileFunction(new TestPoiTileFunction(sedectiles, blocks, info.getSpawnPoint(), fractal));
        File markers = info.getFile("markers.json");
        if( markers.exists() ) {
            tiles.addTileFunction(new MarkerFileTownFunction(markers, blocks, info.getSpawnPoint(), fractal));
        }
        tiles.addColumnProcessor(new BaseColumnProcessor(fractal, tiles));
        getManager().register(World.class, world);
    }

    /**
     * Writes the map of the area searched for the spawn point.
     */
    protected void writePreview( File file ) {
        try {
            ImageIO.write(WorldUtils.createMapImage(fractal, 256, -32768, -32768, 65536), "png", file);
        } catch( IOException e ) {
            // An IOException is rethrown unchecked with the file name, which makes initialize()
            // fail for a new world whose preview cannot be written.
            throw new RuntimeException("Error writing preview:" + file, e);
        }
    }

    @Override
    protected void terminate() {
        // The World is closed before the sedectile manager that its cave and point-of-interest
        // functions were given.
        world.close();
        sedectiles.terminate();
    }
}
