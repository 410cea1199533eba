// Stand-in for the maker's block library: the id of a stored cell array, written from this project's callers.
package com.simsilica.mblock.db;

/**
 *  The id under which a CellArray is stored: a long with value equality,
 *  so it can be a cache key.
 */
public final class CellArrayId {

    private long id;

    /**
     *  For serializers that need a no-argument constructor.
     */
    private CellArrayId() {
    }

    public CellArrayId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof CellArrayId) ) {
            return false;
        }
        return ((CellArrayId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "CellArrayId[" + id + "]";
    }
}
