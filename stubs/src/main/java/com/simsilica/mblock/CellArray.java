// Stand-in for the maker's block library: a box of block cells, written from this project's callers.
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3i;

/**
 *  A box of raw block cell values (block type id plus flag bits, see
 *  MaskUtils; 0 is empty), sizeX by sizeY by sizeZ, indexed x, y, z from 0.
 */
public class CellArray {

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int[] cells;

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    /**
     *  Returns the size as a new vector.
     */
    public Vec3i getSize() {
        return new Vec3i(sizeX, sizeY, sizeZ);
    }

    private int index( int x, int y, int z ) {
        return (y * sizeZ + z) * sizeX + x;
    }

    public int getCell( int x, int y, int z ) {
        return cells[index(x, y, z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        cells[index(x, y, z)] = value;
    }

    @Override
    public String toString() {
        return "CellArray[" + sizeX + ", " + sizeY + ", " + sizeZ + "]";
    }
}
