/*
 * Fills a column of leaves with terrain blocks and water, one 32×32 patch of x/z positions at a
 * time. For each position apply() reads an elevation and a packed type code from the tile's
 * terrain image and a water level from its fluid image. It decodes base type, foliage, wetness and
 * frozen state through TerrainTypes, picks up to three stacked materials with their cut-off
 * heights, then walks upward through the leaves writing cells. Block and fluid type indexes are
 * resolved once in the constructor and reused for every column.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidName;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;
import com.simsilica.mworld.tile.TileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Places the initial base leaf data for a column.
 *  This is the lowest level of the initial generation.
 *
 */
public class BaseColumnProcessor implements TileColumnProcessor {
    static Logger log = LoggerFactory.getLogger(BaseColumnProcessor.class);

    /**
     * Bits produced by applying CellGenType.Terrain to zero; they are OR-ed into each solid block
     * type below so every cell placed here carries them.
     */
    public static final int TERRAIN_BITS = CellGenType.Terrain.apply(0);
 
    private WorldFractal fractal;
    private TileManager tileManager;
    
    private int sandType;
    private int dirtType;
    private int dryGrassType;
    private int grassType;    
    private int stoneType;
    private int sandstoneType;
    private int darkGraniteType;
    private int obsidianType;
    private int chalkType;
    private int snowType;
    private int iceType;
    private int badType;

    private int testType1;
    private int testType2;
    private int testType3;
    private int testType4;
    private int testType5;
    private int testType6;
    
    private int waterType;    
    
    private int seaLevel = 128;
    private int treeLine = 618;
    
    public BaseColumnProcessor( WorldFractal fractal, TileManager tileManager ) {
        this.fractal = fractal;
        this.tileManager = tileManager;    
        
        this.badType = BlockTypeIndex.getBadTypeIndex();
        this.sandType = BlockTypeIndex.findType(new BlockName("sand", "cube"), 1) | TERRAIN_BITS;
        this.dirtType = BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1) | TERRAIN_BITS;
        this.grassType = BlockTypeIndex.findType(new BlockName("grass", "cube"), 1) | TERRAIN_BITS;
        this.dryGrassType = BlockTypeIndex.findType(new BlockName("dry-grass", "cube"), 1) | TERRAIN_BITS;
        this.sandstoneType = BlockTypeIndex.findType(new BlockName("sandstone", "cube"), 1) | TERRAIN_BITS;
        this.stoneType = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1) | TERRAIN_BITS;    
        this.darkGraniteType = BlockTypeIndex.findType(new BlockName("dark-granite", "cube"), 1) | TERRAIN_BITS;    
        this.obsidianType = BlockTypeIndex.findType(new BlockName("bmarble", "cube"), 1) | TERRAIN_BITS;    
        this.chalkType = BlockTypeIndex.findType(new BlockName("wmarble", "cube"), 1) | TERRAIN_BITS;
        
        this.snowType = BlockTypeIndex.findType(new BlockName("snow", "cube"), 1) | TERRAIN_BITS;
        this.iceType = BlockTypeIndex.findType(new BlockName("ice", "cube"), 1) | TERRAIN_BITS;    
        
        this.testType1 = BlockTypeIndex.findType(new BlockName("bmarble", "cube"), 1) | TERRAIN_BITS;    
        this.testType2 = BlockTypeIndex.findType(new BlockName("wmarble", "cube"), 1) | TERRAIN_BITS;    
        this.testType3 = BlockTypeIndex.findType(new BlockName("leather", "cube"), 1) | TERRAIN_BITS;
        this.testType4 = BlockTypeIndex.findType(new BlockName("steel", "cube"), 1) | TERRAIN_BITS;
        this.testType5 = BlockTypeIndex.findType(new BlockName("wood", "cube"), 1) | TERRAIN_BITS;
        this.testType6 = BlockTypeIndex.findType(new BlockName("shrub", "cube"), 1) | TERRAIN_BITS;
        
        // Water carries no terrain bits; its fill level is packed in per cell later with
        // FluidUtils.setLevel.
        this.waterType = FluidTypeIndex.findType(new FluidName("water"), 1);           
    }
 
    /**
     *  Places the terrain and foliage based on the shared
     *  terrain image value.
     */
    public boolean apply( ColumnData col, Tile tile ) {
    
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluidLevels = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        ColumnId columnId = col.getColumnId();
        // Tile-local x/z origin of this column, added to the loop indexes to address the tile-wide
        // terrain and fluid images.
        Vec3i local = columnId.getTileLocal(null);
        tile.getTileId().getWorld(null);
        // Columns are 32 cells across in x and z and each leaf is 32 cells tall, so the column is
        // leafCount × 32 cells high.
        int size = 32;
        int leafCount = col.getLeafs().length;
            
        
        // Fill in the stone based on the elevation
        for( int i = 0; i < size; i++ ) {
            for( int k = 0; k < size; k++ ) {
                int xp = local.x + i;
                int zp = local.z + k;
                
                boolean debug = false;
                if( debug )
                    log.info("Debugging:" + xp + ", " + zp);
 
                int elevation = terrain.getElevation(xp, zp);
                int type = terrain.getType(xp, zp);
                int baseType = TerrainTypes.getBaseType(type);
                int foliage = TerrainTypes.getFoliageLevel(type);
                int wet = TerrainTypes.getWetnessLevel(type);
                boolean frozen = TerrainTypes.isFrozen(type);
                int fluidLevel = fluidLevels.getElevation(xp, zp);
                fluidLevels.getType(xp, zp);
                
                if( wet == 0 )
                    frozen = false; // obviously                    
                // Only a frozen surface at or above the water line gives its top cell to snow:
                // topElevation becomes elevation - 1, the highest solid cell. Frozen ground below
                // fluidLevel - 1 keeps its top, and since solids stop below elevation it gets no
                // snow.
                int topElevation = elevation;
                if( frozen && elevation > fluidLevel - 1 ) {
                    topElevation--;
                }
                
                if( debug )
                    log.info("original elevation:" + elevation + "  topElevation:" + topElevation
                             + "  type:" + type);
 
                // Depending on what elevation we're at we "can" have 3 layers
                int block1 = 0;
                int depth1 = 0;
                int block2 = 0;
                int depth2 = 0;
                int block3 = 0;
                // Solids fill y from 1 to elevation - 1: below depth2 is block3, below depth1 is
                // block2, the rest block1. Unfrozen sand at elevation 140 gives stone up to 135,
                // dirt at 136–137 and sand at 138–139; frozen with water at 128 gives stone up to
                // 134, dirt 135–136, sand 137–138 and snow at 139.
                switch( baseType ) {
                    case TerrainTypes.TYPE_SAND:
                        block1 = sandType;
                        depth1 = topElevation - 2;
                        block2 = dirtType;
                        depth2 = topElevation - 4;
                        block3 = stoneType;
                        break;
                    case TerrainTypes.TYPE_DIRT:
                        // Only the single top cell takes this choice: bare dirt without foliage,
                        // dry grass when wetness is below 1, otherwise grass.
                        if( foliage == 0 )
                            block1 = dirtType;
                        else if( wet < 1 ) 
                            block1 = dryGrassType;
                        else
                            block1 = grassType;
                        depth1 = topElevation - 1;
                        block2 = dirtType;
                        depth2 = topElevation - 4;
                        block3 = stoneType;
                        break;
                    // Stone kinds leave both cut-offs at zero, so no cell falls below them and the
                    // whole solid range is block1.
                    case TerrainTypes.TYPE_STONE1:
                        block1 = sandstoneType;
                        depth1 = 0;
                        break;
                    case TerrainTypes.TYPE_STONE2:
                        block1 = darkGraniteType;
                        depth1 = 0;
                        break;
                    case TerrainTypes.TYPE_STONE3:
                        block1 = obsidianType;
                        depth1 = 0;
                        break;
                    case TerrainTypes.TYPE_STONE4:
                        block1 = stoneType;
                        depth1 = 0;
                        break;
                    // Ice covers the cells from topElevation - 2 upward, over stone; a depth2 of
                    // zero means block3 is never used.
                    case TerrainTypes.TYPE_ICE:
                        block1 = iceType;
                        depth1 = topElevation - 2;
                        block2 = stoneType;
                        depth2 = 0;
                        break;    
                    // Any base type not listed falls back to chalkType for the full solid range.
                    default:
                        block1 = chalkType;
                        depth1 = 0;
                        break;
                }
                
                // Write out everything from the bottom to the top of this column
                for( int y = 0, layer = 0; layer < leafCount; layer++ ) {
                    LeafData leaf = col.getLeafData(y);
                    FluidData fluid = col.getFluidData(y);
                    for( int j = 0; j < 32; j++, y++ ) {
                        if( debug )                    
                            log.info("layer:" + layer + "  y:" + y + "  j:" + j + "  elevation:" + elevation);
                        if( y == 0 ) {
                            // We just always put dirt at the bottom.
                            leaf.setCell(i, j, k, dirtType);
                        } else if( y < elevation ) {
                            if( frozen && y == topElevation ) {
                                if( debug )
                                    log.info( "Writing snow:" + i + ", " + j + ", " + k );
                                leaf.setCell(i, j, k, snowType);
                            } else if( y < depth2 ) {
                                leaf.setCell(i, j, k, block3);
                            } else if( y < depth1 ) {
                                leaf.setCell(i, j, k, block2);
                            } else if( y < elevation ) {
                                leaf.setCell(i, j, k, block1);
                            }
                        } else if( y < fluidLevel - 1 ) {
                            // Fill the whole block
                            fluid.setCell(i, j, k, FluidUtils.setLevel(waterType, 8));
                        } else if( y == fluidLevel - 1 ) {
                            // Fill it partially
                            fluid.setCell(i, j, k, FluidUtils.setLevel(waterType, 6));
                        } else {
                            // Reached once y is at or above both elevation and the water surface;
                            // nothing more is written in this leaf.
                            break;
                        }
                    }
                    if( debug )                    
                        log.info("y:" + y + "  elevation:" + elevation + "  fluidLevel:" + fluidLevel);
                    // Checked after each leaf so upper leaves are not visited once this x/z
                    // position is past both the terrain and the water.
                    if( y > elevation && y > fluidLevel ) {
                        // Then we don't care about the remaining layers.
                        break;
                    }
                }
            }
        }         
        
        // The result is true for every input here.
        return true;
    }
    
}
