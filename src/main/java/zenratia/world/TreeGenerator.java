/*
 * Decides, for each column of a 1024 by 1024 tile, whether a tree grows there and which kind, then
 * adds the trees it builds to the tile's tree layer. accept reads the terrain and fluid images,
 * asks the WorldFractal for biome values at each land column, and turns the vegetation level into
 * a placement chance and a density level. The temperature and density then pick a weighted list of
 * tree types from treeZones. A Random seeded with the tile id drives every roll, so the same tile
 * id, inputs and call order give the same trees. The constructor must register the types with the
 * index before use, and close ends that index.
 */
package zenratia.world;

import com.simsilica.fractal.PerlinNoise;
import com.simsilica.fractal.Sampler;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;
import com.simsilica.mworld.tile.tree.TreeType;
import com.simsilica.mworld.tile.tree.TreeTypeIndex;

import java.util.Random;

import zenratia.world.tree.ChristmasTreeType;
import zenratia.world.tree.PineTreeType;
import zenratia.world.tree.ScrubTreeType;
import zenratia.world.tree.SimpleTreeType;
import zenratia.world.tree.SmallScrubTreeType;
import zenratia.world.tree.UmbrellaTreeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Places trees on the map based on various fractals
 *
 */
public class TreeGenerator implements TileFunction, AutoCloseable {

    static Logger log = LoggerFactory.getLogger(TreeGenerator.class);

    private TreeTypeIndex treeTypes;
    
    /**
     * Vegetation breakpoints, rising from 0.2 to 1. Each pairs with the PROB constant of the same
     * number to form a piecewise linear curve from vegetation level to placement chance.
     */
    private static final double VEG1 = 0.2;
    private static final double VEG2 = 0.25;
    private static final double VEG3 = 0.40;
    private static final double VEG4 = 0.5;
    private static final double VEG5 = 0.75;
    private static final double VEG6 = 1;    
    
    /**
     * Placement chance at each VEG breakpoint. The curve stays tiny below 0.4 vegetation and
     * climbs steeply above 0.5, so sparse land gets scattered trees and lush land gets near-solid
     * cover.
     */
    private static final double PROB1 = 0.001;
    private static final double PROB2 = 0.003;
    private static final double PROB3 = 0.01;
    private static final double PROB4 = 0.10;
    private static final double PROB5 = 0.75;
    private static final double PROB6 = 1;
    
    private String atlasName = "Textures/tree-atlas.png";
        
    private TreeType simple = new SimpleTreeType("simple", new AtlasCell(atlasName, 0));
    private TreeType simple2 = new SimpleTreeType("simple2", new AtlasCell(atlasName, 0), true);
    private TreeType umbrella = new UmbrellaTreeType("umbrella", new AtlasCell(atlasName, 2));
    private TreeType scrub = new ScrubTreeType("scrub", new AtlasCell(atlasName, 3));
    private TreeType smallScrub = new SmallScrubTreeType("smallScrub", new AtlasCell(atlasName, 0));
    private TreeType pine = new PineTreeType("pine1", new AtlasCell(atlasName, 4));
    private TreeType smallPine = new PineTreeType("pine2", new AtlasCell(atlasName, 4), 0, 3, 4, 3);
    private TreeType scrubPine = new PineTreeType("pine3", new AtlasCell(atlasName, 4), 4, 3, 3, 6);
    private TreeType fir = new PineTreeType("pine4", new AtlasCell(atlasName, 4), 1, 3, 8, 7);
    private TreeType xmas = new ChristmasTreeType("xmas", new AtlasCell(atlasName, 4), 4, 3, 3, 6);
 
    private TreeType[] baseTypes = new TreeType[] { simple, simple, simple, simple, simple, simple, simple, simple,
                                                    umbrella, umbrella, umbrella, umbrella,
                                                    scrub, scrub,
                                                    smallPine, smallPine, scrubPine,
                                                    smallScrub, smallScrub };
    private TreeType[] aridTypes = new TreeType[] { smallScrub };
    private TreeType[] aridPlusTypes = new TreeType[] { smallScrub, smallScrub, simple2 };
    private TreeType[] rockyTypes = new TreeType[] { simple, simple,
                                          scrub, scrub, scrub,
                                          scrubPine, scrubPine, scrubPine,
                                          pine, pine, pine, pine, pine, pine, pine, pine, pine };
    private TreeType[] highTypes = new TreeType[] { simple, simple, 
                                          scrubPine, scrubPine, scrubPine, scrubPine,
                                          pine, pine, pine, pine,
                                          umbrella, umbrella,
                                          scrub, scrub, pine, pine, pine, pine };
    private TreeType[] coldTypes = new TreeType[] { simple, scrub,
                                          scrubPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine,
                                          smallPine, smallPine, smallPine,
                                          pine, pine, pine, pine, pine, pine, pine,
                                          pine, pine, pine, pine, pine };
    private TreeType[] rainForest = new TreeType[] { simple, umbrella,
                                          smallScrub,
                                          scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub };

    /**
     * Second index into treeZones; accept sets it from the vegetation band.
     */
    private static int DENSITY_LOW = 0;
    private static int DENSITY_MEDIUM = 1;
    private static int DENSITY_HIGH = 2;
    
    /**
     * Must match the row count of treeZones, since accept scales temperature by it to choose the
     * row.
     */
    private static int TEMPERATURE_ZONES = 7;
    /**
     * Indexed as [temperature zone][density]. Repeated entries weight the uniform pick in accept.
     * In the Freezing high-density list, scrubPine fills 8 of 11 slots, so it is chosen with
     * chance 8/11.
     */
    private TreeType[][][] treeZones = new TreeType[][][] {
        // Freezing
        {{ pine, fir, smallPine }, // low density
         { pine, fir, smallPine, scrubPine, scrubPine }, // medium density
         { pine, smallPine, smallPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine }, // high density
        },
        // Chilly
        {{ pine, fir, smallPine, simple2 }, // low density
         { pine, fir, smallPine, scrubPine, scrubPine, simple2 }, // medium density
         { pine, smallPine, smallPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine, scrubPine }, // high density
        },
    
        // Temperate
        {{ pine, fir, smallPine, simple, simple2, umbrella, scrub, smallScrub },
         { pine, fir, smallPine, scrubPine, simple, simple2, umbrella, scrub, smallScrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub,
                      simple, simple2, umbrella, scrub, smallScrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub },
         { smallPine, scrubPine, pine, scrub, smallScrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub, scrub, smallScrub, 
                      scrubPine, scrubPine, scrub, scrub, scrub, scrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub,
                      scrubPine, scrubPine, scrub, scrub, scrub, scrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub
         } },
    
        // Temperate+
        {{ pine, fir, smallPine, simple, simple2, umbrella, scrub, smallScrub },
         { pine, fir, smallPine, scrubPine, simple, simple2, umbrella, scrub, smallScrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub,
                      simple, simple2, umbrella, scrub, smallScrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub },
         { smallPine, scrubPine, pine, scrub, smallScrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub, scrub, smallScrub, 
                      scrubPine, scrubPine, scrub, scrub, scrub, scrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub,
                      scrubPine, scrubPine, scrub, scrub, scrub, scrub, scrubPine, scrubPine, scrub, scrub, scrub, scrub} },
        
        // Temperate++
        {{ simple, simple2, umbrella, scrub, smallScrub, smallScrub, smallScrub, smallScrub },
         { simple, simple2, umbrella, scrub, smallScrub, scrub, scrub, scrub, scrub, simple, simple2, umbrella, scrub, smallScrub, scrub, scrub, scrub, scrub },
         { simple, simple2, umbrella, smallScrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub }
        },
    
        // Hot+
        {{ simple, simple2, umbrella, scrub, smallScrub, smallScrub, smallScrub, smallScrub },
         { simple, simple2, umbrella, scrub, smallScrub, scrub, scrub, scrub, scrub, simple, simple2, umbrella, scrub, smallScrub, scrub, scrub, scrub, scrub },
         { simple, simple2, umbrella, smallScrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub, scrub }
        },
    
        // Tropical
        {{ smallScrub, smallScrub, smallScrub, smallScrub, simple2 },
         { smallScrub, smallScrub, simple2 },
         { smallScrub, smallScrub, simple2 },
        },
    };
 
    private WorldFractal fractal;
    private Sampler forest;
    private Sampler noise1 = new PerlinNoise(123);
    
    private double snowLine = 618;
    private double treeLine = snowLine;
 
    private double deepWater = 28;
    
    public TreeGenerator( WorldFractal fractal ) {
        this(fractal, TreeTypeIndex.getInstance());
    }
    
    /**
     * Every declared type is registered before initialize is called.
     */
    public TreeGenerator( WorldFractal fractal, TreeTypeIndex treeTypes ) {
        this.fractal = fractal; 
        this.treeTypes = treeTypes;
        
        // Register all of the tree types with the index
        treeTypes.registerType(simple);
        treeTypes.registerType(umbrella);
        treeTypes.registerType(scrub);
        treeTypes.registerType(pine);
        treeTypes.registerType(smallPine);
        treeTypes.registerType(scrubPine);
        treeTypes.registerType(xmas);
        treeTypes.registerType(smallScrub);
        treeTypes.registerType(simple2);
        treeTypes.registerType(fir);
        treeTypes.initialize();
    }
    
    @Override
    public void close() {
        // Ends the index that was passed to the constructor. With the one-argument constructor,
        // that is the index from TreeTypeIndex.getInstance().
        treeTypes.terminate();
    }
 
    /**
     *  Generates the trees for a tile whose tree layer has
     *  not been loaded yet.
     */
    @Override
    public void accept( Tile tile ) {
    
        TreeLayer trees = tile.get(TreeLayer.class);

        // Only a layer whose load version is negative gets trees generated. Any other value
        // returns at once and leaves the layer untouched.
        if( trees.getVersion().getLoadVersion() >= 0 ) 
            return;
        
        log.info( "Generating trees for tile:" + tile );
        
        // Grab the tile we are modifying its type and elevation
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);      
        
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);      
        
        TileId id = tile.getTileId();        
        
        Vec3i world = id.getWorld(null);        
        double xCorner = world.x;
        double zCorner = world.z;        
        long mapId = id.getId();
        
        // Seeding from the tile id makes every roll in this method repeat for the same tile.
        Random rand = new Random( mapId );
        
        int seaLevel = 128;
        int treeLine = seaLevel + 490;
        
        int spacing = 1;

        // One BioInfo is filled in again for each column, so no object is made per column.
        BioInfo info = new BioInfo();

        // Keep track of what boxes have had trees
        boolean[][] used = new boolean[1024][1024];

        // The loops stop one cell short of each edge, so the neighbour reads at x±1 and z±1 stay
        // inside 0..1023.
        for( int x = 1; x < 1023; x += spacing ) {
            for( int z = 1; z < 1023; z += spacing ) {

                // If that block already has a tree then we're done
                if( used[x][z] ) continue;

                double xp = xCorner + x;
                double zp = zCorner + z;

                // Only really do this on land
                int type = terrain.getType(x, z);
                int baseType = TerrainTypes.getBaseType(type);
                // Only dirt and sand columns can hold a tree. Every other base type is skipped.
                if( baseType != TerrainTypes.TYPE_DIRT && baseType != TerrainTypes.TYPE_SAND )
                    continue;

                int y = terrain.getElevation(x, z);
                double yp = y;

                // Skip anything that is under water
                if( y < fluid.getElevation(x, z) ) 
                    continue;

                int wetnessLevel = (type & 0x60) >> 5;
                int frozen = type & 0x80;

                // Fetch the biome information for this position
                fractal.getBioInfo(xp, yp, zp, info);

                int test = 0;
                double t = 0;
                int density = DENSITY_LOW;
                double veg = 0;
                // Sand keeps the low density and only a thousandth of its vegetation level as its
                // chance, so trees there are very rare.
                if( baseType == TerrainTypes.TYPE_SAND ) {
                    // Just use a low base
                    t = info.vegetationLevel * 0.001;
                } else {
                
                    // Map the vegetation level to a placement
                    // probability and a density level.
                    veg = info.vegetationLevel;
                    // Each band interpolates between its two PROB values. At veg 0.3, t =
                    // (0.3-0.25)/0.15 ≈ 0.333, then 0.003 + 0.333*0.007 ≈ 0.0053, at medium
                    // density. At veg 0.6, t = 0.4, then 0.1 + 0.4*0.65 = 0.36, at high density.
                    if( veg < VEG1 ) {
                        t = veg / VEG1;
                        t = t * PROB1;
                        density = DENSITY_LOW;
                    } else if( veg < VEG2 ) {
                        t = (veg - VEG1) / (VEG2-VEG1);
                        t = PROB1 + t * (PROB2 - PROB1);
                        density = DENSITY_LOW;
                    } else if( veg < VEG3 ) {
                        t = (veg - VEG2) / (VEG3-VEG2);
                        t = PROB2 + t * (PROB3 - PROB2);
                        density = DENSITY_MEDIUM;
                    } else if( veg < VEG4 ) {
                        t = (veg - VEG3) / (VEG4-VEG3);
                        t = PROB3 + t * (PROB4 - PROB3);
                        density = DENSITY_MEDIUM;
                    } else if( veg < VEG5 ) {
                        t = (veg - VEG4) / (VEG5-VEG4);
                        t = PROB4 + t * (PROB5 - PROB4);
                        density = DENSITY_HIGH;
                    } else if( veg < VEG6 ) {
                        t = (veg - VEG5) / (VEG6-VEG5);
                        t = PROB5 + t * (PROB6 - PROB5);
                        density = DENSITY_HIGH;
                    } else {
                        t = 1;
                        density = DENSITY_HIGH;
                    }                    
                }

                // Check to see if we generate anything here.
                if( t == 0 ) 
                    continue;
                
                // If we're too high then need to scale way back  
                if( y > treeLine ) 
                    t = 0.0001 * info.soilQuality;
                
                // A tree is attempted with probability t, since r is uniform in [0,1).
                double r = rand.nextDouble();
                
                if( r >= t ) continue;

                // Select the tree type from the temperature zone
                // and density level.
                int zone = (int)(TEMPERATURE_ZONES * info.temperature);
                
                // The zone is the temperature scaled to 0..7 and truncated. A temperature of 0.5
                // gives 3.5, which becomes row 3, the Temperate+ lists.
                TreeType[] types = treeZones[zone][density];

                int index = rand.nextInt(types.length);
                TreeType treeType = types[index];
                
                // Let's also make sure there are enough valid locations
                // to plop down whatever the tree type
                int rootBlocks = 0;
                // Counts the eight neighbours that can support roots. A neighbour counts only if
                // it is no more than one below this column and is dirt or sand. Higher neighbours
                // still count.
                for( int i = -1; i <= 1; i++ ) {
                    for( int k = -1; k <= 1; k++ ) {
                        if( i == 0 && k == 0 ) continue;
                        int ny = terrain.getElevation(x + i, z + k);
                        if( ny < y - 1 ) continue;
                        int nType = terrain.getType(x + i, z + k);
                        int nBaseType = TerrainTypes.getBaseType(nType);
                        if( nBaseType != TerrainTypes.TYPE_DIRT && nBaseType != TerrainTypes.TYPE_SAND )
                            continue;
                        if( i != 0 && k != 0 ) {
                            rootBlocks++;
                        } else {
                            rootBlocks += 2;
                        }
                    }
                }
                
                // Diagonal neighbors count half as much as direct ones.
                if( rootBlocks < 6 ) continue; 
                
                // The same Random is passed on, so any rolls the type makes also come from the
                // tile's seeded sequence.
                Tree tree = treeType.createTree((short)x, (short)y, (short)z, terrain, rand);
                
                if( tree == null ) continue;
                
                // Make sure it is completely located within the tile
                if( x - tree.radius < 0 || z - tree.radius < 0 || x + tree.radius > 1023 || z + tree.radius > 1023 ) continue;
                
                trees.addTree(tree);
                
                // The tree type marks the cells it covers in used. Later columns in the scan then
                // skip them, so trees do not overlap.
                tree.type.markTree( tree, used );
            }        
        }
    }
}
