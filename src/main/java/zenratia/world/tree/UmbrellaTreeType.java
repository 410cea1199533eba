package zenratia.world.tree;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.Direction;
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
 * Tall bare trunk with four short branches just under a wide, flat canopy of two leaf layers: a
 * ragged-edged layer of radius 3 and a layer of radius 2 above it. Stored height is 7 to 10 from
 * createTree.
 */
public class UmbrellaTreeType extends RoundTreeType {

    static Logger log = LoggerFactory.getLogger(UmbrellaTreeType.class);

    static final long serialVersionUID = 42;

    private static final int RADIUS = 3;

    private int typeTrunk;
    private int typeLeaves;

    private int[] branches;

    public UmbrellaTreeType( String name, AtlasCell atlasCell ) {
        super(name, atlasCell);
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        typeLeaves = BlockTypeIndex.findType( new BlockName( "leaves", "leaf" ) ) | TREE_BITS;
        typeTrunk = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl" ) ) | TREE_BITS;

        // Indexed by Direction.getCardinalDirection(), with the same rotations as
        // SmallScrubTreeType uses.
        branches = new int[4];
        // The branch block of rotation k lands at cardinal index (k + 2) % 4.
        branches[0] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 2) ) | TREE_BITS;
        branches[1] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 3) ) | TREE_BITS;
        branches[2] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 0) ) | TREE_BITS;
        branches[3] = BlockTypeIndex.findType( new BlockName("trunk", "branch", 1) ) | TREE_BITS;
    }

    @Override
    public Tree createTree(short x, short y, short z, TerrainImage terrain, Random rand) {

        // Stored height 7 to 10: the trunk, the branch level and the two canopy layers
        int height = rand.nextInt(4) + 7;

        return new Tree(x, y, z, (byte)height, (byte)RADIUS, this);
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        int x0 = tree.x;
        int y0 = tree.y;
        int z0 = tree.z;
        int top = y0 + tree.height - 1;

        // The trunk runs up into the lower canopy layer
        for( int y = y0; y < top; y++ ) {
            // The trunk includes top - 1, so the lower canopy skips the centre there.
            cells.setCell(x0, y, z0, typeTrunk);
        }

        // Branches just under the canopy
        for( Direction dir : Direction.values() ) {
            Vec3i v = dir.getVec3i();
            // Branches sit on top - 2, one below the lower canopy. setIfEmpty keeps the trunk laid
            // above.
            setIfEmpty(cells, x0 + v.x, top - 2, z0 + v.z, branches[dir.getCardinalDirection()]);
        }

        // Lower canopy layer, its outer ring filled three times in four (every ring cell draws
        // from rand whatever column is being written so that all columns see the same canopy)
        for( int dx = -RADIUS; dx <= RADIUS; dx++ ) {
            for( int dz = -RADIUS; dz <= RADIUS; dz++ ) {
                if( dx == 0 && dz == 0 ) {
                    continue; // trunk
                }
                if( !inLayer(dx, dz, RADIUS) ) {
                    continue;
                }
                // Only ring cells draw from rand, and one in four of them is left empty. Keep the
                // draws in this order and place to keep every column alike.
                if( !inLayer(dx, dz, RADIUS - 1) && rand.nextInt(4) == 0 ) {
                    continue;
                }
                setIfEmpty(cells, x0 + dx, top - 1, z0 + dz, typeLeaves);
            }
        }

        // Upper canopy layer
        for( int dx = -2; dx <= 2; dx++ ) {
            for( int dz = -2; dz <= 2; dz++ ) {
                if( inLayer(dx, dz, 2) ) {
                    // The centre is included here. The trunk ends at top - 1, so this leaf caps
                    // it.
                    setIfEmpty(cells, x0 + dx, top, z0 + dz, typeLeaves);
                }
            }
        }
        return true;
    }

    public boolean insertTree( Tree tree, TerrainImage terrain ) {
        return shade(tree, terrain, 2);
    }

    /**
     * Answers whether the block type at offset dx, dy, dz from the tree base can belong to this
     * tree; cells of the ragged canopy edge count whether or not insertTree filled them. Type must
     * be given without the tree bits.
     */
    public boolean isBlock(Tree tree, int dx, int dy, int dz, int type) {
        if( dx < -tree.radius || dz < -tree.radius
            || dx > tree.radius || dz > tree.radius ) {
            return false;
        }
        if( dy < 0 || dy >= tree.height ) {
            return false;
        }
        int top = tree.height - 1;
        // Tested before the centre check, since the top layer's centre is a leaf, not trunk.
        if( dy == top ) {
            return inLayer(dx, dz, 2) && type == MaskUtils.getType(typeLeaves);
        }
        // Below the top the centre is always trunk, down to dy 0.
        if( dx == 0 && dz == 0 ) {
            return type == MaskUtils.getType(typeTrunk);
        }
        if( dy == top - 1 ) {
            // Accepts the whole radius-3 layer, ragged ring included.
            return inLayer(dx, dz, RADIUS) && type == MaskUtils.getType(typeLeaves);
        }
        // Only the four cells next to the trunk on top - 2 can be branches. Anything else below
        // the canopy is false.
        if( dy == top - 2 && Math.abs(dx) + Math.abs(dz) == 1 ) {
            for( Direction dir : Direction.values() ) {
                Vec3i v = dir.getVec3i();
                if( v.x == dx && v.z == dz ) {
                    return type == MaskUtils.getType(branches[dir.getCardinalDirection()]);
                }
            }
        }
        return false;
    }
}
