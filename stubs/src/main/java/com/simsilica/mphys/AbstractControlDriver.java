// Stand-in for the maker's physics engine: the base of the drivers that steer a body, written from this project's callers.
package com.simsilica.mphys;

/**
 *  Steers one rigid body.  RigidBody.setControlDriver() calls initialize()
 *  with the body.  On each physics step the PhysicsSpace first passes the
 *  body's contacts to newContact(), then calls update(), then moves the
 *  body by the forces and velocity the driver left on it.
 */
public abstract class AbstractControlDriver<K, S> {

    private RigidBody<K, S> body;

    /**
     *  Called when the driver is attached to the body.  Subclasses that
     *  override it must call super first.
     */
    public void initialize( RigidBody<K, S> body ) {
        this.body = body;
    }

    public RigidBody<K, S> getBody() {
        return body;
    }

    /**
     *  Called once per physics step, after the step's contacts.  frameTime
     *  is the step's time in nanoseconds and step its length in seconds.
     */
    public abstract void update( long frameTime, double step );

    /**
     *  Called for each contact of the body found at the start of a step.
     *  The contact's body1 is this driver's body.
     */
    public abstract void newContact( Contact<K, S> contact );
}
