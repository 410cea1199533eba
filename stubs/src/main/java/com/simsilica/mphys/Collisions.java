// Stand-in for the maker's physics engine: the geometry plugged into a space, written for this stand-in's own classes.
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.List;

/**
 *  The shape and world geometry a PhysicsSpace works with: it finds
 *  contacts, moves bodies without entering solid space and pushes
 *  overlapping bodies apart.
 */
public interface Collisions<K, S> {

    /**
     *  Reports each contact of the body with the world and with the other
     *  given bodies, with the body as body1.
     */
    public void findContacts( RigidBody<K, S> body, List<RigidBody<K, S>> bodies, ContactListener<K, S> listener );

    /**
     *  Moves the body by delta, stopping it at solid space and zeroing the
     *  velocity into whatever stopped it.
     */
    public void move( RigidBody<K, S> body, Vec3d delta );

    /**
     *  Pushes two overlapping bodies apart and removes the velocity with
     *  which they approach.  Returns false if they do not overlap.
     */
    public boolean separate( RigidBody<K, S> a, RigidBody<K, S> b );

    /**
     *  Reports the contacts of the shape placed at pos and rot with the
     *  given bodies and, if world is true, with the world's cells.
     */
    public void query( Vec3d pos, Quatd rot, S shape, List<RigidBody<K, S>> bodies, boolean world,
                       ContactListener<K, S> listener );
}
