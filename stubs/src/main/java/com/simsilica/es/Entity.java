// Stand-in for the maker's entity-component library: entity snapshots, written from this project's callers.
package com.simsilica.es;

import java.util.Arrays;

/**
 *  A snapshot of one entity as seen by an EntitySet: its id and its
 *  components of the set's types.  The values change only when the
 *  owning set's applyChanges() is called.
 */
public class Entity {

    private final EntityId id;
    private final Class<?>[] types;
    private EntityComponent[] values;

    Entity( EntityId id, Class<?>[] types, EntityComponent[] values ) {
        this.id = id;
        this.types = types;
        this.values = values;
    }

    public EntityId getId() {
        return id;
    }

    /**
     *  Returns this entity's component of the given type, or null if the
     *  type is not one of the set's types.
     */
    public <T extends EntityComponent> T get( Class<T> type ) {
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] == type ) {
                return type.cast(values[i]);
            }
        }
        return null;
    }

    EntityComponent[] getValues() {
        return values;
    }

    void setValues( EntityComponent[] values ) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "Entity[" + id + ", values=" + Arrays.asList(values) + "]";
    }
}
