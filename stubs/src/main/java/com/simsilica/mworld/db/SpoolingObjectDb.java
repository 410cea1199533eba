// Stand-in for the maker's voxel world engine: an in-memory object store over subclass storage, written from this project's callers.
package com.simsilica.mworld.db;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An ObjectDb that keeps every object it has handed out in memory, by
 *  strong reference, between initialize() and terminate(), so there is
 *  only ever one live instance per key.  The subclass does the storage:
 *  get() loads a key that is not in memory through loadObject() (a null
 *  result is returned but not kept), and update() keeps the value and
 *  writes it at once through storeObject().  terminate() forgets the
 *  instances; later gets load them again.
 */
public abstract class SpoolingObjectDb<K, V> implements ObjectDb<K, V> {

    static Logger log = LoggerFactory.getLogger(SpoolingObjectDb.class);

    private final String name;
    private final Map<K, V> live = new HashMap<>();

    protected SpoolingObjectDb( String name ) {
        this.name = name;
    }

    public void initialize() {
        log.info("initialize(" + name + ")");
    }

    public synchronized void terminate() {
        log.info("terminate(" + name + ") releasing " + live.size() + " objects");
        live.clear();
    }

    @Override
    public synchronized V get( K key ) {
        V result = live.get(key);
        if( result == null ) {
            result = loadObject(key);
            if( result != null ) {
                live.put(key, result);
            }
        }
        return result;
    }

    @Override
    public synchronized void update( K key, V value ) {
        live.put(key, value);
        storeObject(key, value);
    }

    protected abstract void storeObject( K key, V value );

    protected abstract V loadObject( K key );

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
