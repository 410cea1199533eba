// Stand-in for the maker's voxel world engine: generation type flags of leaf cells, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Marks what generated a cell.  The type is a 2-bit field at bits 16-17 of
 *  a raw cell value (above the block type id, see MaskUtils); 0 means none.
 */
public enum CellGenType {
    Terrain(1),
    Flora(2);

    private static final int SHIFT = 16;
    private static final int MASK = 0x3 << SHIFT;

    private final int bits;

    private CellGenType( int code ) {
        this.bits = code << SHIFT;
    }

    /**
     *  Returns the raw value with its generation type set to this one.
     */
    public int apply( int raw ) {
        return (raw & ~MASK) | bits;
    }

    public int getBits() {
        return bits;
    }

    /**
     *  Returns the generation type bits of a raw cell value.
     */
    public static int getTypeBits( int raw ) {
        return raw & MASK;
    }
}
