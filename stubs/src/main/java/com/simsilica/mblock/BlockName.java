// Stand-in for the maker's block library: the name of a block type, written from this project's callers.
package com.simsilica.mblock;

import java.util.Objects;

/**
 *  Names a block type by its base material (e.g. "stone"), its shape
 *  (e.g. "cube", "leaf", "branch") and a rotation 0..3 for shapes that
 *  have one.  Two names are equal when all three parts are equal.
 */
public class BlockName {

    private final String base;
    private final String shape;
    private final int rotation;

    public BlockName( String base, String shape ) {
        this(base, shape, 0);
    }

    public BlockName( String base, String shape, int rotation ) {
        this.base = base;
        this.shape = shape;
        this.rotation = rotation;
    }

    public String getBase() {
        return base;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof BlockName) ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return rotation == other.rotation && Objects.equals(base, other.base)
                && Objects.equals(shape, other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, shape, rotation);
    }

    @Override
    public String toString() {
        return rotation == 0 ? base + "/" + shape : base + "/" + shape + "/" + rotation;
    }
}
