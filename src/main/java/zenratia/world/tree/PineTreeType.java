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
 * A trunk, bare for its lowest cells, carrying a stack of pine needle layers that narrows from the
 * tree radius at the bottom to one cell at the top, crowned by a single needle tip. Stored height is
 * trunkBare + crown + 1, where crown is the number of needle layers.
 */
public class PineTreeType extends RoundTreeType {

    static Logger log = LoggerFactory.getLogger(PineTreeType.class);

    static final long serialVersionUID = 42;

    protected int trunkBare;
    protected int maxRadius;
    protected int minCrown;
    protected int crownRange;

    private int typeTrunk1;
    protected int typeTrunk2;
    private int typeNeedles;

    /**
     * A tall pine: 3 bare trunk cells, radius up to 3 and 6 to 9 needle layers.
     */
    public PineTreeType( String name, AtlasCell atlasCell ) {
        // Crowns of 6 to 9 layers give stored heights 10 to 13.
        this(name, atlasCell, 3, 3, 6, 4);
    }

    /**
     * trunkBare is the number of trunk cells below the lowest needle layer, maxRadius the widest a
     * needle layer may reach from the trunk, and each tree gets minCrown plus up to crownRange - 1
     * needle layers.
     */
    public PineTreeType( String name, AtlasCell atlasCell, int trunkBare, int maxRadius, int minCrown, int crownRange ) {
        super(name, atlasCell);
        this.trunkBare = trunkBare;
        this.maxRadius = maxRadius;
        this.minCrown = minCrown;
        this.crownRange = crownRange;
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        // Every type carries TREE_BITS. isBlock compares against MaskUtils.getType of these
        // values.
        typeNeedles = BlockTypeIndex.findType( new BlockName( "pine", "leaf" ) ) | TREE_BITS;

        typeTrunk1 = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl" ) ) | TREE_BITS;
        typeTrunk2 = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl25" ) ) | TREE_BITS;
    }

    @Override
    public Tree createTree(short x, short y, short z, TerrainImage terrain, Random rand) {

        int crown = minCrown + rand.nextInt(crownRange);
        // For example, trunkBare 3 and crown 6 give height 10, and the tip sits at dy 9.
        int height = trunkBare + crown + 1; // plus the tip

        // Short crowns get a narrower base so they do not come out wider than tall.
        int radius = Math.min(maxRadius, (crown + 1) / 2);

        return new Tree(x, y, z, (byte)height, (byte)radius, this);
    }

    /**
     * Radius of the needle layer at dy: the full tree radius for the lowest layer, falling evenly to
     * 1 for the layer just under the tip.
     */
    protected int layerRadius( Tree tree, int dy ) {
        // Recovers the crown from the stored height, undoing createTree.
        int crown = tree.height - 1 - trunkBare;
        int fromTip = tree.height - 1 - dy;
        // Rounds up. With radius 3 and crown 6, the lowest layer (fromTip 6) gives 23 / 6 = 3. The
        // layer under the tip (fromTip 1) gives 8 / 6 = 1.
        return (tree.radius * fromTip + crown - 1) / crown;
    }

    /**
     * With the default sizes the height is at least 10, so only smaller-configured pines get the
     * thinner trunk.
     */
    protected int getTrunkType( Tree tree ) {
        // Short pines get the thinner trunk
        return tree.height < 8 ? typeTrunk2 : typeTrunk1;
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        int x0 = tree.x;
        int y0 = tree.y;
        int z0 = tree.z;
        int top = y0 + tree.height - 1;

        // The tip and the cell under it are needles; the trunk runs up to them.
        cells.setCell(x0, top, z0, typeNeedles);
        cells.setCell(x0, top - 1, z0, typeNeedles);
        int trunkType = getTrunkType(tree);
        // Stops below top - 1, so the trunk does not overwrite the two needle cells set just
        // above.
        for( int y = y0; y < top - 1; y++ ) {
            cells.setCell(x0, y, z0, trunkType);
        }

        // The needle layers, from the lowest up to the one under the tip
        for( int y = y0 + trunkBare; y < top; y++ ) {
            int r = layerRadius(tree, y - y0);
            for( int dx = -r; dx <= r; dx++ ) {
                for( int dz = -r; dz <= r; dz++ ) {
                    if( dx == 0 && dz == 0 ) {
                        continue; // trunk
                    }
                    if( inLayer(dx, dz, r) ) {
                        setIfEmpty(cells, x0 + dx, y, z0 + dz, typeNeedles);
                    }
                }
            }
        }
        return true;
    }

    public boolean insertTree( Tree tree, TerrainImage terrain ) {
        // The whole radius counts as solid crown, so a pine casts no ragged-edge shade.
        return shade(tree, terrain, tree.radius);
    }

    /**
     * Answers whether the block type at offset dx, dy, dz from the tree base belongs to this tree,
     * mirroring the layout insertTree builds; type must be given without the tree bits.
     */
    public boolean isBlock(Tree tree, int dx, int dy, int dz, int type) {
        // Cells outside the square of the tree radius never belong to the tree.
        if( dx < -tree.radius || dz < -tree.radius
            || dx > tree.radius || dz > tree.radius ) {
            return false;
        }
        if( dy < 0 || dy >= tree.height ) {
            return false;
        }
        int top = tree.height - 1;
        if( dx == 0 && dz == 0 ) {
            // The tip and the cell under it hold needles at the centre, matching insertTree.
            if( dy >= top - 1 ) {
                return type == MaskUtils.getType(typeNeedles);
            }
            return type == MaskUtils.getType(getTrunkType(tree));
        }
        // Off the centre there is nothing below the lowest layer or beside the tip.
        if( dy < trunkBare || dy == top ) {
            return false;
        }
        return inLayer(dx, dz, layerRadius(tree, dy)) && type == MaskUtils.getType(typeNeedles);
    }
}
