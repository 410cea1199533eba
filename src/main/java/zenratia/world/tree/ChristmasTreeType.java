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
 * A pine with regular tiers: above a bare trunk, each tier is a wide needle skirt with a narrow
 * layer on top, each tier's skirt narrower than the one below, crowned by a single needle tip.
 * Stored height is trunkBare + 2 * tiers + 1.
 */
public class ChristmasTreeType extends AbstractTreeType implements Serializable {

    static Logger log = LoggerFactory.getLogger(ChristmasTreeType.class);

    static final long serialVersionUID = 42;

    private static final int TIER_LAYERS = 2;

    private int trunkBare;
    private int maxRadius;
    private int minCrown;
    private int crownRange;

    private int typeTrunk;
    private int typeNeedles;

    /**
     * trunkBare is the number of trunk cells below the lowest tier, maxRadius the widest the lowest
     * skirt may reach from the trunk, and each tree gets minCrown plus up to crownRange - 1 needle
     * layers, rounded down to whole tiers (at least one).
     */
    public ChristmasTreeType( String name, AtlasCell atlasCell, int trunkBare, int maxRadius, int minCrown, int crownRange ) {
        super(name, atlasCell);
        this.trunkBare = trunkBare;
        this.maxRadius = maxRadius;
        this.minCrown = minCrown;
        this.crownRange = crownRange;
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        typeNeedles = BlockTypeIndex.findType( new BlockName( "pine", "leaf" ) ) | TREE_BITS;
        typeTrunk = BlockTypeIndex.findType( new BlockName( "trunk", "vcyl25" ) ) | TREE_BITS;
    }

    @Override
    public Tree createTree(short x, short y, short z, TerrainImage terrain, Random rand) {

        int crown = minCrown + rand.nextInt(crownRange);
        int tiers = Math.max(1, crown / TIER_LAYERS);
        int height = trunkBare + tiers * TIER_LAYERS + 1; // plus the tip

        // A single tier gets a narrower skirt so it does not come out as a flat plate.
        int radius = Math.min(maxRadius, tiers + 1);

        return new Tree(x, y, z, (byte)height, (byte)radius, this);
    }

    @Override
    public boolean markTree( Tree tree, boolean[][] used ) {
        // Marks the footprint of the lowest skirt, trunk included.
        for( int dx = -tree.radius; dx <= tree.radius; dx++ ) {
            for( int dz = -tree.radius; dz <= tree.radius; dz++ ) {
                if( inLayer(dx, dz, tree.radius) ) {
                    used[tree.x + dx][tree.z + dz] = true;
                }
            }
        }
        return true;
    }

    /**
     * True if dx, dz lies in a roughly round needle layer of radius r around the trunk.
     */
    private static boolean inLayer( int dx, int dz, int r ) {
        return dx * dx + dz * dz <= r * r + r;
    }

    /**
     * Radius of the needle layer at dy: tier t (0 at the bottom) has a skirt of the tree radius less
     * t * radius / tiers, and its upper layer is two narrower, but never below 1.
     */
    private int layerRadius( Tree tree, int dy ) {
        int tiers = (tree.height - 1 - trunkBare) / TIER_LAYERS;
        int layer = dy - trunkBare;
        int tier = layer / TIER_LAYERS;
        int skirt = tree.radius - (tier * tree.radius) / tiers;
        if( layer % TIER_LAYERS == 0 ) {
            return skirt;
        }
        return Math.max(1, skirt - 2);
    }

    /**
     * Sets the cell only if it is empty, so crown cells never replace the ground or another
     * tree's trunk.
     */
    private static void setIfEmpty( TileColumnCells cells, int x, int y, int z, int type ) {
        if( cells.getCell(x, y, z, 0) == 0 ) {
            cells.setCell(x, y, z, type);
        }
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        int x0 = tree.x;
        int y0 = tree.y;
        int z0 = tree.z;
        int top = y0 + tree.height - 1;

        // The tip and the cell under it are needles; the trunk runs up to them.
        cells.setCell(x0, top, z0, typeNeedles);
        cells.setCell(x0, top - 1, z0, typeNeedles);
        for( int y = y0; y < top - 1; y++ ) {
            cells.setCell(x0, y, z0, typeTrunk);
        }

        // The tiers, from the lowest layer up to the one under the tip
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
        for( int dx = -tree.radius; dx <= tree.radius; dx++ ) {
            for( int dz = -tree.radius; dz <= tree.radius; dz++ ) {
                int shade;
                if( dx == 0 && dz == 0 ) {
                    shade = -15; // trunk
                } else if( inLayer(dx, dz, tree.radius) ) {
                    shade = -7;
                } else {
                    continue;
                }
                int x = tree.x + dx;
                int z = tree.z + dz;
                // Keep the darker value where trees overlap
                terrain.setLight(x, z, (byte)Math.min(shade, terrain.getLight(x, z)));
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
        if( dy < 0 || dy >= tree.height ) {
            return false;
        }
        int top = tree.height - 1;
        if( dx == 0 && dz == 0 ) {
            if( dy >= top - 1 ) {
                return type == MaskUtils.getType(typeNeedles);
            }
            return type == MaskUtils.getType(typeTrunk);
        }
        if( dy < trunkBare || dy == top ) {
            return false;
        }
        return inLayer(dx, dz, layerRadius(tree, dy)) && type == MaskUtils.getType(typeNeedles);
    }
}
