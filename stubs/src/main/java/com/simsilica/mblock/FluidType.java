// Stand-in for the maker's block library: one registered fluid type, written from this project's callers.
package com.simsilica.mblock;

/**
 *  A registered fluid type.  Its id is its index in FluidTypeIndex.
 */
public class FluidType {

    private final FluidName name;

    FluidType( FluidName name ) {
        this.name = name;
    }

    public FluidName getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FluidType[" + name + "]";
    }
}
