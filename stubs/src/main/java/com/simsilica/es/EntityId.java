// Stand-in for the maker's entity-component library: entity ids, written from this project's callers.
package com.simsilica.es;

import java.io.Serializable;

/**
 *  The id of an entity: a plain long value with value equality.
 *  Any long is accepted, including fixed ids such as -1.
 */
public final class EntityId implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    /**
     *  For serializers that need a no-argument constructor.
     */
    private EntityId() {
    }

    public EntityId( long id ) {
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
        if( !(o instanceof EntityId) ) {
            return false;
        }
        return ((EntityId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "EntityId[" + id + "]";
    }
}
