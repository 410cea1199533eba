// Stand-in for the maker's entity-component library: the component marker, written from this project's callers.
package com.simsilica.es;

/**
 *  Marker for the value objects that are attached to entities.
 */
public interface EntityComponent {
}
