// Stand-in for the maker's block library: direction bit masks, written from this project's callers.
package com.simsilica.mblock;

/**
 *  One bit for each of the six sides of a cell.
 */
public class DirectionMasks {

    public static final int NORTH = 0x01;
    public static final int SOUTH = 0x02;
    public static final int EAST = 0x04;
    public static final int WEST = 0x08;
    public static final int UP = 0x10;
    public static final int DOWN = 0x20;

    public static boolean hasUp( int mask ) {
        return (mask & UP) != 0;
    }
}
