package zenratia.world.tree;

import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.tree.AbstractTreeType;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.TileColumnCells;
import com.simsilica.mworld.tile.tree.Tree;

import java.io.Serializable;

/**
 * What the tree types with round crowns share: their round footprint, crown cells that never
 * replace other blocks, and the shade they cast on the terrain.
 */
public abstract class RoundTreeType extends AbstractTreeType implements Serializable {

    static final long serialVersionUID = 42;

    protected RoundTreeType( String name, AtlasCell atlasCell ) {
        super(name, atlasCell);
    }

    @Override
    public boolean markTree( Tree tree, boolean[][] used ) {
        // Marks the footprint of the widest layer, trunk included.
        for( int dx = -tree.radius; dx <= tree.radius; dx++ ) {
            for( int dz = -tree.radius; dz <= tree.radius; dz++ ) {
                if( inLayer(dx, dz, tree.radius) ) {
                    // Has no bounds check. The tree must stand at least radius cells inside used
                    // on x and z, or the array index throws.
                    used[tree.x + dx][tree.z + dz] = true;
                }
            }
        }
        return true;
    }

    /**
     * True if dx, dz lies in a roughly round layer of radius r around the trunk.
     */
    protected static boolean inLayer( int dx, int dz, int r ) {
        // The + r widens the circle so r = 1 covers all 8 neighbours (2 <= 2). With r = 3, (3,1)
        // is in (10 <= 12) and (3,2) is out (13). r = 0 covers only the centre.
        return dx * dx + dz * dz <= r * r + r;
    }

    /**
     * Sets the cell only if it is empty, so crown cells never replace the ground or another
     * tree's trunk.
     */
    protected static void setIfEmpty( TileColumnCells cells, int x, int y, int z, int type ) {
        // Only a cell that reads 0 is written.
        if( cells.getCell(x, y, z, 0) == 0 ) {
            cells.setCell(x, y, z, type);
        }
    }

    /**
     * Darkens the terrain light under the tree: most under the trunk, less under the solid crown
     * out to solidRadius, and least under a ragged edge out to the tree's radius.
     */
    protected boolean shade( Tree tree, TerrainImage terrain, int solidRadius ) {
        // Walks the square of the tree radius. Cells outside inLayer(tree.radius) keep their
        // light.
        for( int dx = -tree.radius; dx <= tree.radius; dx++ ) {
            for( int dz = -tree.radius; dz <= tree.radius; dz++ ) {
                int shade;
                if( dx == 0 && dz == 0 ) {
                    // The trunk takes -15 whatever solidRadius is. A solidRadius at or above the
                    // tree radius leaves no ragged edge.
                    shade = -15; // trunk
                } else if( inLayer(dx, dz, solidRadius) ) {
                    shade = -7;
                } else if( inLayer(dx, dz, tree.radius) ) {
                    shade = -4; // ragged edge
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
}
