// Stand-in for the maker's block library: the horizontal directions, written from this project's callers.
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3i;

/**
 *  The four horizontal directions: North is -z, South +z, East +x, West -x.
 *  The cardinal index runs clockwise: North 0, East 1, South 2, West 3.
 */
public enum Direction {
    North(0, 0, -1),
    East(1, 0, 0),
    South(0, 0, 1),
    West(-1, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    private Direction( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     *  Returns a new unit vector pointing this way.
     */
    public Vec3i getVec3i() {
        return new Vec3i(x, y, z);
    }

    public int getCardinalDirection() {
        return ordinal();
    }
}
