package zenratia.world.tree;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.Direction;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.tree.AbstractTreeType;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.TileColumnCells;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeTypeIndex;

import java.io.Serializable;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short bush with a thin trunk, up to four random side branches and two leaf layers on top. Stored
 * height is 3 to 5 from createTree.
 */
public class SmallScrubTreeType extends AbstractTreeType implements Serializable {

    static Logger log = LoggerFactory.getLogger(SmallScrubTreeType.class);

    static final long serialVersionUID = 42;

    private static final int RADIUS = 3;
    private static final int WIDTH = RADIUS * 2 + 1;

    /**
     * Per-cell fill values for the top leaf layers: 0 never, 9 always, and any other value v fills
     * with chance v in 9 from addLayer.
     */
    private static final int[][][] layers =
        {// Layer 0
          {{0,0,0,0,0,0,0},
           {0,0,0,0,0,0,0},
           {0,0,2,6,2,0,0},
           {0,0,6,9,6,0,0},
           {0,0,2,6,2,0,0},
           {0,0,0,0,0,0,0},
           {0,0,0,0,0,0,0},
          },
         // Layer 1
          {{0,0,0,0,0,0,0},
           {0,0,0,0,0,0,0},
           {0,0,2,9,2,0,0},
           {0,0,9,0,9,0,0},
           {0,0,2,9,2,0,0},
           {0,0,0,0,0,0,0},
           {0,0,0,0,0,0,0},
          },         
        };

    /**
     * 7x7 grid centred on the trunk; nonzero cells are marked as used and also give the darkening
     * depth written by the terrain insertTree.
     */
    private int[][] footprint = {{0,0,0,0,0,0,0},
                                 {0,0,2,2,2,0,0},
                                 {0,2,4,6,4,2,0},
                                 {0,2,6,15,6,2,0},
                                 {0,2,4,6,4,2,0},
                                 {0,0,2,2,2,0,0},
                                 {0,0,0,0,0,0,0}};
    private int footprintSize = 7;
    private int footprintOffset = 3; 

    private int typeTrunk;
    private int typeLeaves;

    private int[] branches;

    public SmallScrubTreeType( String name, AtlasCell atlasCell ) {
        super(name, atlasCell);
    }

    public void initialize( TreeTypeIndex treeTypes ) {

        typeLeaves = BlockTypeIndex.findType( new BlockName( "leaves2", "leaf" ) ) | TREE_BITS;
        typeTrunk = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl25" ) ) | TREE_BITS;

        branches = new int[4];
        // Reordered so the array is indexed by Direction.getCardinalDirection() in addBranch and
        // isBlock.
        branches[0] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 2) ) | TREE_BITS;
        branches[1] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 3) ) | TREE_BITS;
        branches[2] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 0) ) | TREE_BITS;
        branches[3] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 1) ) | TREE_BITS;
    }    

    @Override
    public Tree createTree(short x, short y, short z, TerrainImage terrain, Random rand) {

        // Visible height 1 to 3; the two added below give stored height 3 to 5.
        int height = rand.nextInt(3) + 1;
        
        int radius = 2;
        height += 2; // to account for trunk
                      // One extra to account for a tall one at the top
        
 
        return new Tree(x, y, z, (byte)height, (byte)radius, this);
    }

    @Override
    public boolean markTree( Tree tree, boolean[][] used ) {
        int x0 = tree.x - footprintOffset;
        int z0 = tree.z - footprintOffset;

        for( int i = 0; i < footprintSize; i++ ) {
            for( int j = 0; j < footprintSize; j++ ) {
                if( footprint[i][j] > 0 ) {
                    // Indexes used by tile-local x and z, so the tree must sit at least 2 cells
                    // inside the array; the outer ring of the footprint is zero and never touched.
                    used[x0+i][z0+j] = true;
                }
            }
        }
        return true;
    }
 
    private void addBranch( int x, int y, int z, int baseHeight, CellData cells, Direction dir, Random rand ) {
        Vec3i v = dir.getVec3i();
        int xOff = v.x;
        int zOff = v.z;

        // Check to make sure the cell is empty
        int type = MaskUtils.getType(cells.getCell(x+xOff, y, z+zOff, 0));        
        // Any block already there cancels the whole branch, including its leaves.
        if(type != 0) {
            return;
        }

        cells.setCell(x+xOff, y, z+zOff, branches[dir.getCardinalDirection()]);
        cells.setCell(x+xOff+xOff, y, z+zOff+zOff, typeLeaves);
        cells.setCell(x+xOff+xOff, y+1, z+zOff+zOff, typeLeaves);
        cells.setCell(x+xOff, y+1, z+zOff, typeLeaves);

        if( rand.nextBoolean() ) {
            // The four optional leaves sit one step to each side of the branch line, a side
            // computed by turning the offset a quarter turn.
            cells.setCell(x+xOff-zOff, y+1, z+zOff-xOff, typeLeaves);
        }
        if( rand.nextBoolean() ) {
            cells.setCell(x+xOff+zOff, y+1, z+zOff+xOff, typeLeaves);
        }
        if( rand.nextBoolean() ) {
            cells.setCell(x+xOff+xOff-zOff, y+1, z+zOff+zOff-xOff, typeLeaves);
        }
        if( rand.nextBoolean() ) {
            cells.setCell(x+xOff+xOff+zOff, y+1, z+zOff+zOff+xOff, typeLeaves);
        }
       
    }

    private void addLayer( int[][] layer, int x0, int y0, int z0, CellData cells, Random rand ) {
        for( int i = 0; i < WIDTH; i++ ) {
            for( int j = 0; j < WIDTH; j++ ) {
                int val = layer[i][j];
                if( val == 0 ) {
                    // means no blob location for sure
                }else if( val == 9 ) {
                    // it's the center of this blob and must be filled
                    cells.setCell(x0 + i - RADIUS, y0, z0 + j - RADIUS, typeLeaves);
                } else {
                    // Still need to check this
                    int rnd = rand.nextInt(9);
                    if( rnd < val ) {
                        cells.setCell(x0 + i - RADIUS, y0, z0 + j - RADIUS, typeLeaves);
                    }
                }                
            }
        }
    }
     
    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        int height = tree.height - 1;  // subtract one to account for trunk

        int y0 = tree.y;
        int y1 = tree.y + height;
        
        int x0 = tree.x;
        int z0 = tree.z;
        
        // Add the trunk
        for( int j = y0; j < y1; j++ ) {
            cells.setCell(x0, j, z0, typeTrunk);
        }

        // Add branches at random with random height
        int[] branchMax = new int[4];
        // Each branch sits 1 or 2 cells above the base, and each of the four is placed only half
        // the time.
        branchMax[0] = rand.nextInt(2) + 1;
        branchMax[1] = rand.nextInt(2) + 1;
        branchMax[2] = rand.nextInt(2) + 1;
        branchMax[3] = rand.nextInt(2) + 1;

        if( rand.nextBoolean() ) {
            addBranch(x0, y0 + branchMax[0], z0, y0, cells, Direction.North, rand );
        }
        if( rand.nextBoolean() ) {
            addBranch(x0, y0 + branchMax[1], z0, y0, cells, Direction.South, rand );
        }
        if( rand.nextBoolean() ) {
            addBranch(x0, y0 + branchMax[2], z0, y0, cells, Direction.East, rand );
        }
        if( rand.nextBoolean() ) {
            addBranch(x0, y0 + branchMax[3], z0, y0, cells, Direction.West, rand );
        }

 
        // Create a tree shape using two layers
        int y = y1;
        addLayer(layers[0], x0, y--, z0, cells, rand);
        // Skipped when y1 is 1 or less, so the second layer never goes below y 1.
        if( y > 0 ) {
            addLayer(layers[1], x0, y--, z0, cells, rand);                
        }
        
        return true;
    }

    public boolean insertTree( Tree tree, TerrainImage terrain ) {
        int x0 = tree.x - footprintOffset;
        int z0 = tree.z - footprintOffset;

        for( int i = 0; i < footprintSize; i++ ) {
            for( int j = 0; j < footprintSize; j++ ) {
                if( footprint[i][j] == 0 ) {
                    // The outer ring, outside the tile for a tree 2 cells from its edge
                    continue;
                }
                int x = x0+i;
                int z = z0+j;
                int l = terrain.getLight(x, z);
                // Min of the negative weight and the current light keeps the darker value, so
                // overlapping trees do not stack darkening.
                terrain.setLight(x, z, (byte)Math.min(-footprint[i][j], l));
            }
        }
        return true;
    }
    
    public boolean isBlock(Tree tree, int dx, int dy, int dz, int type) {
        if( dx < -tree.radius || dz < -tree.radius 
            || dx > tree.radius || dz > tree.radius ) {
            return false;
        }
        if( dy < 0 || dy > tree.height ) {
            return false;
        }

        // If we get here then we need to precisely name the block according
        // to its position in the "blob"
 
        int height = tree.height; // the top block is the most interesting block
        int val = 0;

        if( dx == 0 && dz == 0 ) {

            // The top two centre cells can be leaves: the layer-0 centre and the tall top leaf
            // the createTree comment mentions.
            if( dy >= height - 1 ) {
                return type == MaskUtils.getType(typeLeaves);
            } else {
                return type == MaskUtils.getType(typeTrunk);
            }

        } else if( dy < 1 || dy > height-3 ) {
            // No branches on the top three layers or the bottom layer.  Wouldn't
            // be the height of the attachment point.
        } else if( dx == 0 ) {
            if( dz == 1 ) {
                if( type == MaskUtils.getType(typeLeaves) ) {
                    return true;
                }
                return type == MaskUtils.getType(branches[Direction.South.getCardinalDirection()]);
            } else if( dz == -1 ) {
                if( type == MaskUtils.getType(typeLeaves) ) {
                    return true;
                }
                return type == MaskUtils.getType(branches[Direction.North.getCardinalDirection()]);
            }                
        } else if( dz == 0 ) {
            if( dx == 1 ) {
                if( type == MaskUtils.getType(typeLeaves) ) {
                    return true;
                }
                return type == MaskUtils.getType(branches[Direction.East.getCardinalDirection()]);
            } else if( dx == -1 ) {
                if( type == MaskUtils.getType(typeLeaves) ) {
                    return true;
                }
                return type == MaskUtils.getType(branches[Direction.West.getCardinalDirection()]);                
            } 
        } 

        
        if( dy == height - 1 || dy == height - 2 ) {
            // Top leaf layer (dy == height - 1) is layer 0, the one below it layer 1
            int index = (height - 1 - dy);
            val = layers[index][dx+RADIUS][dz+RADIUS];
            if( val == 0 ) {
                return false;
            }
            return type == MaskUtils.getType(typeLeaves);
        }

        // Else use the normal leaves block because this is just branches
        if( Math.abs(dx) + Math.abs(dz) <= 3 ) {
            return type == MaskUtils.getType(typeLeaves);
        }
        return false;
    }

}
