// Stand-in for the maker's entity-component library: component filters, written from this project's callers.
package com.simsilica.es;

/**
 *  Selects entities by testing one of their components.
 */
public interface ComponentFilter<T extends EntityComponent> {

    /**
     *  The type of component this filter tests.
     */
    Class<T> getComponentType();

    /**
     *  Returns true if the component, of this filter's type, passes.
     */
    boolean evaluate( EntityComponent c );
}
