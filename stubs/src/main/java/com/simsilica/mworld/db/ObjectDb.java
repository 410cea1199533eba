// Stand-in for the maker's voxel world engine: a keyed object store, written from this project's callers.
package com.simsilica.mworld.db;

/**
 *  Keyed storage of live objects.  get() returns the same instance for a
 *  key for as long as the store is open, so callers that share a key
 *  share (and edit) one object; update() stores the object's current state.
 */
public interface ObjectDb<K, V> {

    public V get( K key );

    public void update( K key, V value );
}
