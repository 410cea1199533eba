package zenratia.world.tree;

import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.Tree;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pine with regular tiers: above a bare trunk, each tier is a wide needle skirt with a narrow
 * layer on top, each tier's skirt narrower than the one below, crowned by a single needle tip.
 * Stored height is trunkBare + 2 * tiers + 1.
 */
public class ChristmasTreeType extends PineTreeType {

    static Logger log = LoggerFactory.getLogger(ChristmasTreeType.class);

    static final long serialVersionUID = 42;

    private static final int TIER_LAYERS = 2;

    /**
     * trunkBare is the number of trunk cells below the lowest tier, maxRadius the widest the lowest
     * skirt may reach from the trunk, and each tree gets minCrown plus up to crownRange - 1 needle
     * layers, rounded down to whole tiers (at least one).
     */
    public ChristmasTreeType( String name, AtlasCell atlasCell, int trunkBare, int maxRadius, int minCrown, int crownRange ) {
        super(name, atlasCell, trunkBare, maxRadius, minCrown, crownRange);
    }

    @Override
    public Tree createTree(short x, short y, short z, TerrainImage terrain, Random rand) {

        int crown = minCrown + rand.nextInt(crownRange);
        // Odd crowns lose a layer: crown 7 gives 3 tiers of 6 layers. Crown 0 or 1 still gives one
        // tier.
        int tiers = Math.max(1, crown / TIER_LAYERS);
        int height = trunkBare + tiers * TIER_LAYERS + 1; // plus the tip

        // A single tier gets a narrower skirt so it does not come out as a flat plate.
        int radius = Math.min(maxRadius, tiers + 1);

        return new Tree(x, y, z, (byte)height, (byte)radius, this);
    }

    /**
     * Radius of the needle layer at dy: tier t (0 at the bottom) has a skirt of the tree radius less
     * t * radius / tiers, and its upper layer is two narrower, but never below 1.
     */
    @Override
    protected int layerRadius( Tree tree, int dy ) {
        // Undoes createTree's height. Height 10 with trunkBare 3 gives (10 - 1 - 3) / 2 = 3 tiers.
        int tiers = (tree.height - 1 - trunkBare) / TIER_LAYERS;
        int layer = dy - trunkBare;
        int tier = layer / TIER_LAYERS;
        // For example, radius 3 with 3 tiers gives skirts 3, 2 and 1 for tiers 0, 1 and 2. Every
        // upper layer is 1.
        int skirt = tree.radius - (tier * tree.radius) / tiers;
        if( layer % TIER_LAYERS == 0 ) {
            return skirt;
        }
        return Math.max(1, skirt - 2);
    }

    @Override
    protected int getTrunkType( Tree tree ) {
        // Always the thinner trunk, whatever the height.
        return typeTrunk2;
    }
}
