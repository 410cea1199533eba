// Stand-in for the maker's block library: packing of fluid cell values, written from this project's callers.
package com.simsilica.mblock;

/**
 *  Packs and unpacks fluid cell values: the fluid type id (FluidTypeIndex)
 *  in bits 0-7 and the fill level 0..8 (8 = full cell) in bits 8-11.
 *  A value of 0 means no fluid.
 */
public class FluidUtils {

    private static final int TYPE_MASK = 0xff;
    private static final int LEVEL_SHIFT = 8;
    private static final int LEVEL_MASK = 0xf << LEVEL_SHIFT;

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
}
