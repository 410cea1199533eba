// Stand-in for the maker's physics engine: the selection of what a query reports, written from this project's callers.
package com.simsilica.mphys;

/**
 *  Selects what PhysicsSpace.queryContacts() reports, as a bit mask of
 *  groups: bit 0 (1) is the world's cells and bit 2 (4) the rigid bodies.
 *  So a mask of 12 reports bodies only and 255 everything.
 */
public class QueryFilter {

    static final int WORLD = 1;
    static final int BODY = 4;

    private final int mask;

    public QueryFilter( int mask ) {
        this.mask = mask;
    }

    boolean accepts( int group ) {
        return (mask & group) != 0;
    }

    @Override
    public String toString() {
        return "QueryFilter[mask=" + mask + "]";
    }
}
