// Stand-in for the maker's voxel world engine: the leaf stack of one column, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.DirectionMasks;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.MaskUtils;

/**
 *  The block and fluid leaves of one 32 x 32 column, bottom to top.  The
 *  leaf at index i covers world y from i * 32 to i * 32 + 31.
 */
public class ColumnData {

    private final ColumnId columnId;
    private final LeafData[] leafs;
    private final FluidData[] fluid;

    ColumnData( ColumnId columnId, int leafCount ) {
        this.columnId = columnId;
        this.leafs = new LeafData[leafCount];
        this.fluid = new FluidData[leafCount];
        Vec3i origin = columnId.getWorld(null);
        for( int i = 0; i < leafCount; i++ ) {
            LeafId id = LeafId.fromWorld(origin.x, i * LeafId.SIZE, origin.z);
            leafs[i] = new LeafData(id);
            fluid[i] = new FluidData(id);
        }
    }

    public ColumnId getColumnId() {
        return columnId;
    }

    public LeafData[] getLeafs() {
        return leafs;
    }

    public FluidData[] getFluid() {
        return fluid;
    }

    /**
     *  Returns the leaf holding world height y.
     */
    public LeafData getLeafData( int y ) {
        return leafs[y / LeafId.SIZE];
    }

    /**
     *  Returns the fluid leaf holding world height y.
     */
    public FluidData getFluidData( int y ) {
        return fluid[y / LeafId.SIZE];
    }

    /**
     *  Computes, per column-local x/z (index x * 32 + z), the world y of the
     *  highest solid cell, or -1 where there is none.
     */
    /**
     *  Marks the up side of each fluid cell that has no fluid above it as
     *  open: the surface of the water.
     */
    void markFluidSurfaces() {
        int height = fluid.length * LeafId.SIZE;
        for( int x = 0; x < ColumnId.SIZE; x++ ) {
            for( int z = 0; z < ColumnId.SIZE; z++ ) {
                for( int y = 0; y < height; y++ ) {
                    FluidData data = getFluidData(y);
                    int value = data.getCell(x, y % LeafId.SIZE, z);
                    if( value == 0 ) {
                        continue;
                    }
                    boolean open = y + 1 >= height || getFluidData(y + 1).getCell(x, (y + 1) % LeafId.SIZE, z) == 0;
                    data.setCell(x, y % LeafId.SIZE, z, FluidUtils.setSideMask(value, open ? DirectionMasks.UP : 0));
                }
            }
        }
    }

    int[] computeTopSolid() {
        int size = ColumnId.SIZE;
        int[] result = new int[size * size];
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                int top = -1;
                for( int y = leafs.length * LeafId.SIZE - 1; y >= 0 && top < 0; y-- ) {
                    if( MaskUtils.getType(getLeafData(y).getCell(x, y % LeafId.SIZE, z)) != 0 ) {
                        top = y;
                    }
                }
                result[x * size + z] = top;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "ColumnData[" + columnId + "]";
    }
}
