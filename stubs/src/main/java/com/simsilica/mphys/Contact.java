// Stand-in for the maker's physics engine: a touching point between a body and something, written from this project's callers.
package com.simsilica.mphys;

import com.simsilica.mathd.Vec3d;

/**
 *  A touch between body1 and body2 at contactPoint.  contactNormal is a
 *  unit vector pointing from the other side into body1 (for a body standing
 *  on the ground it points up).  A null body is the world's cells, or the
 *  query shape for contacts reported by PhysicsSpace.queryContacts().
 *  Control drivers may change friction, which the space applies while
 *  the body slides on a ground contact.
 */
public class Contact<K, S> {

    public RigidBody<K, S> body1;
    public RigidBody<K, S> body2;
    public Vec3d contactPoint;
    public Vec3d contactNormal;
    public double friction = 0.5;

    protected Contact( RigidBody<K, S> body1, RigidBody<K, S> body2, Vec3d contactPoint, Vec3d contactNormal ) {
        this.body1 = body1;
        this.body2 = body2;
        this.contactPoint = contactPoint;
        this.contactNormal = contactNormal;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[body1=" + (body1 == null ? null : body1.id)
                + ", body2=" + (body2 == null ? null : body2.id)
                + ", point=" + contactPoint + ", normal=" + contactNormal + "]";
    }
}
