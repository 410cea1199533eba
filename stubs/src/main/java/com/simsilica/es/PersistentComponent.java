// Stand-in for the maker's entity-component library: the persistence marker, written from this project's callers.
package com.simsilica.es;

/**
 *  Marker for components that are saved with the entity data and
 *  restored on the next start.  Other components live only in memory.
 */
public interface PersistentComponent extends EntityComponent {
}
