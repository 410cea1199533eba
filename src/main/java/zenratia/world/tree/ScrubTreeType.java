package zenratia.world.tree;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.TileColumnCells;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeTypeIndex;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Low, wide bush: a thin trunk inside a rounded, ragged blob of leaves that starts one cell above
 * the ground and reaches up to three cells out from the trunk. Stored height is 4 to 6 from
 * createTree.
 */
public class ScrubTreeType extends RoundTreeType {

    static Logger log = LoggerFactory.getLogger(ScrubTreeType.class);

    static final long serialVersionUID = 42;

    private static final int RADIUS = 3;

    private int typeTrunk;
    private int typeLeaves;

    public ScrubTreeType( String name, AtlasCell atlasCell ) {
        super(name, atlasCell);
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        typeLeaves = BlockTypeIndex.findType( new BlockName( "leaves", "leaf" ) ) | TREE_BITS;
        typeTrunk = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl25" ) ) | TREE_BITS;
    }

    @Override
    public Tree createTree(short x, short y, short z, TerrainImage terrain, Random rand) {

        // Stored height 4 to 6: the trunk base, the leaf layers and the top leaf
        int height = rand.nextInt(3) + 4;

        // The footprint and shade always span RADIUS, even when the widest layer is 2.
        return new Tree(x, y, z, (byte)height, (byte)RADIUS, this);
    }

    /**
     * Radius of the leaf layer at dy (1 to height - 1): 1 at the top, 2 just below it and for the
     * lowest layer, 3 in between.
     */
    private int layerRadius( Tree tree, int dy ) {
        // For example, height 6 gives radii 2, 3, 3, 2 and 1 for dy 1 to 5.
        int fromTop = tree.height - 1 - dy;
        if( fromTop == 0 ) {
            return 1;
        }
        if( fromTop == 1 || dy == 1 ) {
            return 2;
        }
        return RADIUS;
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        int x0 = tree.x;
        int y0 = tree.y;
        int z0 = tree.z;
        int top = y0 + tree.height - 1;

        // Add the trunk with a leaf on top
        for( int y = y0; y < top; y++ ) {
            // The trunk stops below top, and the leaf set next caps it.
            cells.setCell(x0, y, z0, typeTrunk);
        }
        cells.setCell(x0, top, z0, typeLeaves);

        // The leaf layers; the outer ring of each is filled at random, two times in three,
        // to keep the edge ragged.  Every cell of the ring draws from rand whatever column
        // is being written so that all columns see the same bush.
        for( int y = y0 + 1; y <= top; y++ ) {
            // The top layer's centre is skipped below, so the top leaf set above stays.
            int r = layerRadius(tree, y - y0);
            for( int dx = -r; dx <= r; dx++ ) {
                for( int dz = -r; dz <= r; dz++ ) {
                    if( dx == 0 && dz == 0 ) {
                        continue; // trunk
                    }
                    if( !inLayer(dx, dz, r) ) {
                        continue;
                    }
                    // A ring cell lies within r but not r - 1, and only ring cells draw from rand.
                    // Keep the draws in this order and place, because any change in the sequence
                    // changes the bush's shape.
                    if( !inLayer(dx, dz, r - 1) && rand.nextInt(3) == 0 ) {
                        continue;
                    }
                    setIfEmpty(cells, x0 + dx, y, z0 + dz, typeLeaves);
                }
            }
        }
        return true;
    }

    public boolean insertTree( Tree tree, TerrainImage terrain ) {
        // Solid shade reaches out to 2, and ragged-edge shade covers the ring out to 3.
        return shade(tree, terrain, 2);
    }

    /**
     * Answers whether the block type at offset dx, dy, dz from the tree base can belong to this
     * tree; cells of the ragged edges count whether or not insertTree filled them. Type must be
     * given without the tree bits.
     */
    public boolean isBlock(Tree tree, int dx, int dy, int dz, int type) {
        if( dx < -tree.radius || dz < -tree.radius
            || dx > tree.radius || dz > tree.radius ) {
            return false;
        }
        if( dy < 0 || dy >= tree.height ) {
            return false;
        }
        if( dx == 0 && dz == 0 ) {
            // The centre holds a leaf only at the top and trunk below it.
            if( dy == tree.height - 1 ) {
                return type == MaskUtils.getType(typeLeaves);
            }
            return type == MaskUtils.getType(typeTrunk);
        }
        // The bottom layer holds only the trunk. Leaves start at dy 1.
        if( dy < 1 ) {
            return false;
        }
        return inLayer(dx, dz, layerRadius(tree, dy)) && type == MaskUtils.getType(typeLeaves);
    }
}
