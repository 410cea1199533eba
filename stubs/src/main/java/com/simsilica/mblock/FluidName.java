// Stand-in for the maker's block library: the name of a fluid type, written from this project's callers.
package com.simsilica.mblock;

import java.util.Objects;

/**
 *  Names a fluid type, e.g. "water".
 */
public class FluidName {

    private final String base;

    public FluidName( String base ) {
        this.base = base;
    }

    public String getBase() {
        return base;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof FluidName && Objects.equals(base, ((FluidName)o).base);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(base);
    }

    @Override
    public String toString() {
        return base;
    }
}
