// Stand-in for the maker's voxel world engine: one block model placed in a tile, written from this project's callers.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockDataId;

/**
 *  Places a block model (a BlockData, by id) in the world: its cells fill
 *  the box from the world location (the box's lowest corner) to location +
 *  size - 1.  Layer groundLevel of the model (counted from its bottom
 *  layer) is the first layer above the ground; the layers below it are
 *  underground.
 *
 *  <p>How the TileManager stamps it into the columns: with CARVE_ABOVE_GROUND
 *  set in carveFlags, the existing blocks in the box from the ground level
 *  up are cleared first (other flag bits are ignored).  Then each model cell
 *  is merged into the existing cell with the insert merge function.  An
 *  aboveGround insert also updates the tile's terrain image under it (the
 *  new surface height and type); an insert that is not aboveGround is
 *  buried and leaves the image as it was.  last is kept as given.</p>
 */
public class BlockInsert {

    /**
     *  Carve flag: clear the existing blocks in the box from the ground level up.
     */
    public static final int CARVE_ABOVE_GROUND = 2;

    private final Vec3i location;
    private final BlockDataId blockDataId;
    private final int carveFlags;
    private final int xSize;
    private final int ySize;
    private final int zSize;
    private final boolean aboveGround;
    private final int groundLevel;
    private final int last;

    public BlockInsert( Vec3i location, BlockDataId blockDataId, int carveFlags,
                        int xSize, int ySize, int zSize,
                        boolean aboveGround, int groundLevel, int last ) {
        this.location = location.clone();
        this.blockDataId = blockDataId;
        this.carveFlags = carveFlags;
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        this.aboveGround = aboveGround;
        this.groundLevel = groundLevel;
        this.last = last;
    }

    /**
     *  The world location of the box's lowest corner.
     */
    public Vec3i getLocation() {
        return location;
    }

    public BlockDataId getBlockDataId() {
        return blockDataId;
    }

    public int getCarveFlags() {
        return carveFlags;
    }

    public int getSizeX() {
        return xSize;
    }

    public int getSizeY() {
        return ySize;
    }

    public int getSizeZ() {
        return zSize;
    }

    public boolean isAboveGround() {
        return aboveGround;
    }

    public int getGroundLevel() {
        return groundLevel;
    }

    /**
     *  True if the two boxes share any cell.
     */
    boolean intersects( BlockInsert other ) {
        return overlaps(location.x, xSize, other.location.x, other.xSize)
            && overlaps(location.y, ySize, other.location.y, other.ySize)
            && overlaps(location.z, zSize, other.location.z, other.zSize);
    }

    private static boolean overlaps( int min1, int size1, int min2, int size2 ) {
        return min1 < min2 + size2 && min2 < min1 + size1;
    }

    @Override
    public String toString() {
        return "BlockInsert[" + blockDataId + " at " + location + ", size=" + xSize + "x" + ySize
                + "x" + zSize + ", carveFlags=" + carveFlags + ", aboveGround=" + aboveGround
                + ", groundLevel=" + groundLevel + ", last=" + last + "]";
    }
}
