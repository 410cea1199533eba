// Stand-in for the maker's entity-component library: the name component, written from this project's callers.
package com.simsilica.es;

/**
 *  A persistent component giving an entity a display name.
 */
public class Name implements EntityComponent, PersistentComponent {

    private String name;

    /**
     *  For serializers that need a no-argument constructor.
     */
    private Name() {
    }

    public Name( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Name[" + name + "]";
    }
}
