// Stand-in for the maker's block library: packing of fluid cell values, written from this project's callers.
package com.simsilica.mblock;

/**
 *  Packs and unpacks fluid cell values: the fluid type id (FluidTypeIndex)
 *  in bits 0-7, the fill level 0..8 (8 = full cell) in bits 8-11, and
 *  the DirectionMasks of its open sides (no fluid beyond them) in bits
 *  12-17.  A value of 0 means no fluid.
 */
public class FluidUtils {

    private static final int TYPE_MASK = 0xff;
    private static final int LEVEL_SHIFT = 8;
    private static final int LEVEL_MASK = 0xf << LEVEL_SHIFT;
    private static final int SIDE_SHIFT = 12;
    private static final int SIDE_MASK = 0x3f << SIDE_SHIFT;

    /**
     *  Returns the value with its level replaced by the given level.
     *  Passing a bare type id packs type and level.
     */
    public static int setLevel( int value, int level ) {
        return (value & ~LEVEL_MASK) | ((level << LEVEL_SHIFT) & LEVEL_MASK);
    }

    public static int getType( int value ) {
        return value & TYPE_MASK;
    }

    public static int getLevel( int value ) {
        return (value & LEVEL_MASK) >> LEVEL_SHIFT;
    }

    public static int getSideMask( int value ) {
        return (value & SIDE_MASK) >> SIDE_SHIFT;
    }

    /**
     *  Returns the value with its open sides replaced by the given mask.
     */
    public static int setSideMask( int value, int sides ) {
        return (value & ~SIDE_MASK) | ((sides << SIDE_SHIFT) & SIDE_MASK);
    }
}
