// Stand-in for the maker's physics engine: a moving body, written from this project's callers.
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A dynamic body of a PhysicsSpace.  position is its center of mass and
 *  orientation its rotation; both are live and may be changed in place.
 *  Each step the space adds (linear acceleration + forces * inverse mass)
 *  * step to the velocity, slows it by the damping, moves it, and
 *  clears the forces.
 *
 *  Damping is the part of the velocity kept after one second: 1 keeps all
 *  of it, 0.2 loses 80% a second.
 *
 *  The temperature tells how awake the body is: 1 is fully awake.  While
 *  the body rests on the ground, not pushed and not moving, it cools by
 *  one per second and at 0 it sleeps: the space stops moving it (its driver
 *  still runs) until it is woken, loses its ground or is bumped.
 */
public class RigidBody<K, S> {

    public final K id;
    public final S shape;
    public final Vec3d position = new Vec3d();
    public final Quatd orientation = new Quatd();

    private final double inverseMass;
    private final Vec3d linearVelocity = new Vec3d();
    private final Vec3d rotationalVelocity = new Vec3d();
    private final Vec3d linearAcceleration = new Vec3d();
    private final Vec3d force = new Vec3d();
    private double linearDamping = 0.5;
    private double temperature = 1;
    private AbstractControlDriver<K, S> driver;

    // Filled by the space from the contacts of the current step
    boolean grounded;
    double groundFriction;

    public RigidBody( K id, S shape, double mass ) {
        this.id = id;
        this.shape = shape;
        this.inverseMass = 1 / mass;
    }

    /**
     *  Sets the acceleration applied every step, usually gravity.  The
     *  vector is copied.
     */
    public void setLinearAcceleration( Vec3d acceleration ) {
        linearAcceleration.set(acceleration);
    }

    Vec3d getLinearAcceleration() {
        return linearAcceleration;
    }

    public void setLinearDamping( double damping ) {
        this.linearDamping = damping;
    }

    double getLinearDamping() {
        return linearDamping;
    }

    /**
     *  Returns the live velocity: changes to it change the body's velocity.
     */
    public Vec3d getLinearVelocity() {
        return linearVelocity;
    }

    /**
     *  Returns the live rotational velocity (axis times radians per second,
     *  in world space).
     */
    public Vec3d getRotationalVelocity() {
        return rotationalVelocity;
    }

    public void setRotationalVelocity( Vec3d velocity ) {
        rotationalVelocity.set(velocity);
    }

    public void setRotationalVelocity( double x, double y, double z ) {
        rotationalVelocity.set(x, y, z);
    }

    /**
     *  Adds a force (mass times acceleration) for the next step only.
     */
    public void addForce( Vec3d f ) {
        force.addLocal(f);
    }

    Vec3d getForce() {
        return force;
    }

    public double getInverseMass() {
        return inverseMass;
    }

    /**
     *  Wakes the body if it sleeps.
     */
    public void wakeUp() {
        wakeUp(false);
    }

    /**
     *  Wakes the body if it sleeps; with full true it is also made fully
     *  awake again when it is only cooling down.
     */
    public void wakeUp( boolean full ) {
        if( full || temperature <= 0 ) {
            temperature = 1;
        }
    }

    public double getTemperature() {
        return temperature;
    }

    boolean isAsleep() {
        return temperature <= 0;
    }

    void cool( double amount ) {
        temperature = Math.max(0, temperature - amount);
    }

    /**
     *  Attaches the driver and calls its initialize() with this body.
     */
    public void setControlDriver( AbstractControlDriver<K, S> driver ) {
        this.driver = driver;
        if( driver != null ) {
            driver.initialize(this);
        }
    }

    AbstractControlDriver<K, S> getControlDriver() {
        return driver;
    }

    /**
     *  Returns position + orientation * local in store, or in a new vector
     *  when store is null.
     */
    public Vec3d localToWorld( Vec3d local, Vec3d store ) {
        if( store == null ) {
            store = new Vec3d();
        }
        return orientation.mult(local, store).addLocal(position);
    }

    @Override
    public String toString() {
        return "RigidBody[id=" + id + ", shape=" + shape + ", position=" + position + "]";
    }
}
