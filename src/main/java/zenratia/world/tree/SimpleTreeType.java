package zenratia.world.tree;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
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
 *  Image a simple Christmas tree-like shape for the tree.
 */
public class SimpleTreeType extends AbstractTreeType implements Serializable {

    static Logger log = LoggerFactory.getLogger(SimpleTreeType.class);

    static final long serialVersionUID = 42;

    private int typeTrunk1;
    private int typeTrunk2;
    private int typeLeaves1;
    private int typeLeaves2;
    private boolean forceType2;

    /**
     * Used for trees with a stored height of 6 or more, in place of the base atlas cell.
     */
    private AtlasCell altCell;

    public SimpleTreeType( String name, AtlasCell atlasCell ) {
        this(name, atlasCell, false);
    }

    /**
     * When forceType2 is set every tree gets stored height 5, which is below every visible-height
     * threshold and so always uses the thin trunk and the obelisk shape.
     */
    public SimpleTreeType( String name, AtlasCell atlasCell, boolean forceType2 ) {
        super(name, atlasCell);

        // Just offset the cell by one for the "alternate".  The tall ones
        // will look slightly different by default but could be styled better
        this.altCell = new AtlasCell(atlasCell.getAtlasName(), atlasCell.getIndex()+1);
        this.forceType2 = forceType2;
    }

    public void initialize( TreeTypeIndex treeTypes ) {

        // TREE_BITS is ORed in so placed cells carry the tree marker; isBlock strips it again with
        // MaskUtils.getType before comparing.
        typeLeaves1 = BlockTypeIndex.findType( new BlockName( "leaves", "leaf" ) ) | TREE_BITS;
        typeLeaves2 = BlockTypeIndex.findType( new BlockName( "leaves2", "leaf" ) ) | TREE_BITS;

        typeTrunk1 = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl" ) ) | TREE_BITS;
        typeTrunk2 = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl25" ) ) | TREE_BITS;
    }

    @Override
    public AtlasCell getAtlasCell( Tree tree ) {
        // If it's the tall kind of tree then we want the alternate cell
        if( tree.height < 6 ) {
            return super.getAtlasCell(tree);
        }
        return altCell;
    }

    @Override
    public Tree createTree(short x, short y, short z, TerrainImage terrain, Random rand) {

        int height;
        if( forceType2 ) {
            height = 4;
        } else {
            // Visible height 4 to 7; after the increment below the stored height is 5 to 8, which
            // fits the byte cast.
            height = rand.nextInt(4) + 4;
        }
        
        int radius = 2;
        height++; // to account for trunk 
 
        return new Tree(x, y, z, (byte)height, (byte)radius, this);
    }

    @Override
    public boolean markTree( Tree tree, boolean[][] used ) {
        // Stored height below 5 only happens with visible height 3 or less, which createTree never
        // produces, so the 5x5 footprint below is the normal path.
        if( tree.height < 5 ) {
            return super.markTree(tree, used);
        }

        int x0 = tree.x;
        int z0 = tree.z;
        int size = 2;
        // Marks a 5x5 square minus its four corners and the centre, indexing used directly by
        // tile-local x and z, so the tree must sit at least 2 cells inside the array.
        for( int i = x0 - size; i <= x0 + size; i++ ) {
            for( int j = z0 - size; j <= z0 + size; j++ ) {
                if( i == x0 && j == z0 ) {
                    continue; // trunk
                }
                if( i == x0 - size && j == z0 - size ) {
                    continue; //corners
                }
                if( i == x0 + size && j == z0 - size ) {
                    continue; //corners
                }
                if( i == x0 - size && j == z0 + size ) {
                    continue; //corners
                }
                if( i == x0 + size && j == z0 + size ) {
                    continue; //corners
                }
                used[i][j] = true;
            }
        }
        return true;
    }
     
    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
 
        // Example: stored height 8 gives visible height 7, y1 = y0 + 7, trunk from y0 to y0 + 5,
        // leaves at y0 + 6 and y0 + 7.
        int height = tree.height - 1;  // subtract one to account for trunk
        int y0 = tree.y;
        int y1 = tree.y + height;
        
        int trunkType = typeTrunk1;
        int leavesType = typeLeaves1;
        // Visible height 4 and 5 use the thin trunk; only 4 also uses the thin leaves and the
        // obelisk below.
        if( height < 6 ) {
                      
            // Use a thinner trunk
            trunkType = typeTrunk2;            
        }
        if( height < 5 ) {
            // Use thinner leaves
            leavesType = typeLeaves2;
        }
        
        int x0 = tree.x;
        int z0 = tree.z;
        
        // Add the top
        cells.setCell(x0, y1, z0, leavesType);
        cells.setCell(x0, y1-1, z0, leavesType);
 
        // Add the trunk
        for( int j = y0; j < y1-1; j++ ) {
            cells.setCell(x0, j, z0, trunkType);
        }
 
        // Create a tree shape (may not be valid)
        if( height < 5 ) {
            // Start near the bottom and just use leaves2 and be straigh obelisk
            int y2 = y0 + Math.max(1, height/3);
            int size = 1;
            for( int i = y1-1; i >= y2; i-- ) {
                for( int x = x0 - size; x <= x0 + size; x++ ) {
                    for( int z = z0 - size; z <= z0 + size; z++ ) {
                        if( x == x0 && z == z0 ) {
                            continue; // trunk
                        }
                        cells.setCell(x, i, z, leavesType);
                    }
                }
            }            
        } else {
            // Example: visible height 6 gives y2 = y0 + 4, lowered to y0 + 3 because the thick
            // trunk is used; the cone spans y0 + 3 to y0 + 6.
            int y2 = y0 + (height * 2 / 3);
            if( trunkType == typeTrunk1 ) {
                // Compensate for the thicker trunk
                y2--;
            }
            int size = 1;
            // The top layer and the bottom layer are 3x3 rings; every layer between is 5x5 without
            // corners.
            for( int i = y1; i >= y2; i-- ) {
                if( i == y2 ) {
                    size = 1;
                } else if( i < y1 ) {
                    size = 2;
                }
                for( int x = x0 - size; x <= x0 + size; x++ ) {
                    for( int z = z0 - size; z <= z0 + size; z++ ) {
                        if( x == x0 && z == z0 ) {
                            continue; // trunk
                        }
                        if( size == 2 ) {
                            if( x == x0 - size && z == z0 - size ) {
                                continue;
                            }
                            if( x == x0 + size && z == z0 - size ) {
                                continue;
                            }
                            if( x == x0 - size && z == z0 + size ) {
                                continue;
                            }
                            if( x == x0 + size && z == z0 + size ) {
                                continue;
                            }
                        }
                        cells.setCell(x, i, z, leavesType);
                    }
                }
            }
        }
        
        return true;
    }

    public boolean insertTree( Tree tree, TerrainImage terrain ) {
        int x0 = tree.x;
        int z0 = tree.z;
        int size = 2;

        for( int i = x0 - size; i <= x0 + size; i++ ) {
            for( int j = z0 - size; j <= z0 + size; j++ ) {

                    if( i == x0 && j == z0 ) {
                        // this is the trunk
                        terrain.setLight(i, j, (byte)-15);
                        continue;
                    }
                    if( i == x0 - size && j == z0 - size ) {
                        continue; //corners
                    }
                    if( i == x0 + size && j == z0 - size ) {
                        continue; //corners
                    }
                    if( i == x0 - size && j == z0 + size ) {
                        continue; //corners
                    }
                    if( i == x0 + size && j == z0 + size ) {
                        continue; //corners
                    }
                    terrain.setLight(i, j, (byte)-7);
            }
        }

        return true;
    }
    
    /**
     * Answers whether the block type at offset dx, dy, dz from the tree base belongs to this tree,
     * mirroring the layout insertTree builds; type must be given without the tree bits.
     */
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
 
        int height = tree.height - 1; // subtract 1 to account for the trunk
        int trunkType = MaskUtils.getType(typeTrunk1);
        int leavesType = MaskUtils.getType(typeLeaves1);
        
        if( height < 6 ) {
            trunkType = MaskUtils.getType(typeTrunk2);
        }
        if( height < 5 ) {
            leavesType = MaskUtils.getType(typeLeaves2);
        }
        if( dx == 0 && dz == 0 ) {
            // Must be the trunk
            // But is it a leaf block or a trunk block?
            if( dy == height || dy == height-1 ) {
                return type == leavesType;
            }
            return type == trunkType;
        }
        if( height < 5 ) {
            int y0 = Math.max(1, height/3);
            if( dy < y0 ) {
                return false;
            }
            if( Math.abs(dx) <= 1 && Math.abs(dz) <= 1 ) {
                return type == leavesType;
            }
            return false;
        } else {
            int y0 = height * 2 / 3;
            // Must lower the cone start exactly as insertTree does, or the thick-trunk trees would
            // report their lowest leaf layer as empty.
            if( trunkType == MaskUtils.getType(typeTrunk1) ) {
                // Subtract 1 to account for the wider trunk
                y0--;
            }
            if( dy < y0 ) {
                // definitely empty
                return false;
            }
            int size = 1;
            // The top layer (dy == height) and the bottom layer (dy == y0) are 3x3, as in
            // insertTree.
            if( dy < height && dy > y0 ) {
                size = 2;
            }
            if( size == 2 ) {
                if( Math.abs(dx) == size && Math.abs(dz) == size ) {
                    return false;
                }
                return type == leavesType;
            } else if( Math.abs(dx) <= size && Math.abs(dz) <= size ) {
                return type == leavesType;
            } else {
                return false;
            }
        }
    }
}
