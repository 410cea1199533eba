// Stand-in for the maker's block library: the static registry of fluid types, written from this project's callers.
package com.simsilica.mblock;

/**
 *  The static registry of fluid types.  Index 0 means "no fluid" and holds
 *  null; water is 1.
 */
public class FluidTypeIndex {

    private static final FluidType[] types = {
        null, new FluidType(new FluidName("water"))
    };

    /**
     *  Returns the type id for the name, or defaultType if it is not registered.
     */
    public static int findType( FluidName name, int defaultType ) {
        for( int i = 1; i < types.length; i++ ) {
            if( types[i].getName().equals(name) ) {
                return i;
            }
        }
        return defaultType;
    }

    /**
     *  Returns all types indexed by type id.  Entry 0 is null.
     */
    public static FluidType[] getTypes() {
        return types.clone();
    }
}
