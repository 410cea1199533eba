// Stand-in for the maker's block library: read/write access to a block of cells, written from this project's callers.
package com.simsilica.mblock;

/**
 *  Read and write access to cell values by x, y, z.
 */
public interface CellData {

    /**
     *  Returns the cell value, or defaultValue when x, y, z lies outside this data.
     */
    public int getCell( int x, int y, int z, int defaultValue );

    /**
     *  Sets the cell value; cells outside this data are ignored.
     */
    public void setCell( int x, int y, int z, int value );
}
