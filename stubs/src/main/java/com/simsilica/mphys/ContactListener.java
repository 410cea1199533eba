// Stand-in for the maker's physics engine: the receiver of contacts, written from this project's callers.
package com.simsilica.mphys;

/**
 *  Receives contacts, for example those of PhysicsSpace.queryContacts().
 */
public interface ContactListener<K, S> {

    public void newContact( Contact<K, S> contact );
}
