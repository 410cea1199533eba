// Stand-in for the maker's physics engine: the index of the bodies of a space, written from this project's callers.
package com.simsilica.mphys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  The bodies of a PhysicsSpace by id.  This stand-in keeps no spatial
 *  bins: the space checks every pair of bodies.  Safe to read from
 *  other threads.
 */
public class BinIndex<K, S> {

    private final Map<K, RigidBody<K, S>> bodies = new LinkedHashMap<>();
    private List<RigidBody<K, S>> list;

    /**
     *  Returns the body with the id, or null if there is none.
     */
    public synchronized RigidBody<K, S> getRigidBody( K id ) {
        return bodies.get(id);
    }

    synchronized void add( RigidBody<K, S> body ) {
        bodies.put(body.id, body);
        list = null;
    }

    synchronized void remove( RigidBody<K, S> body ) {
        if( bodies.remove(body.id, body) ) {
            list = null;
        }
    }

    /**
     *  Returns a snapshot of the bodies that later adds and removes leave alone.
     */
    synchronized List<RigidBody<K, S>> getBodies() {
        if( list == null ) {
            list = List.copyOf(new ArrayList<>(bodies.values()));
        }
        return list;
    }
}
