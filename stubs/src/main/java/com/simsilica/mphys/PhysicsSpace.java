// Stand-in for the maker's physics engine: the simulated space of bodies, written from this project's callers.
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.List;

/**
 *  Holds the rigid bodies and steps them.  One step (update()):
 *  <ol>
 *  <li>finds each body's contacts and passes them to its driver's newContact(),</li>
 *  <li>calls each driver's update(),</li>
 *  <li>moves each awake body: velocity += (acceleration + force * inverse mass) * step,
 *      ground friction, damping, then position += velocity * step stopped at solid
 *      space, and turns it by its rotational velocity,</li>
 *  <li>pushes overlapping bodies apart.</li>
 *  </ol>
 *  The geometry comes from the Collisions given at construction.  Meant to
 *  be stepped and queried from one thread; getBinIndex() may be read from any.
 */
public class PhysicsSpace<K, S> {

    /**
     *  Contacts whose normal's y is at least this hold the body up.
     */
    private static final double GROUND_UP = 0.7;
    /**
     *  Slower than this (in cells a second) a resting body cools down.
     */
    private static final double REST_SPEED = 0.05;

    private final Collisions<K, S> collisions;
    private final BinIndex<K, S> binIndex = new BinIndex<>();

    public PhysicsSpace( Collisions<K, S> collisions ) {
        this.collisions = collisions;
    }

    public BinIndex<K, S> getBinIndex() {
        return binIndex;
    }

    public void addBody( RigidBody<K, S> body ) {
        binIndex.add(body);
    }

    public void removeBody( RigidBody<K, S> body ) {
        binIndex.remove(body);
    }

    /**
     *  Passes to the listener, right away, the contacts of the shape placed
     *  at pos and rot with the bodies and world cells the filter selects.
     *  The contacts have a null body1 (the query shape).
     */
    public void queryContacts( Vec3d pos, Quatd rot, S shape, QueryFilter filter, ContactListener<K, S> listener ) {
        List<RigidBody<K, S>> bodies = filter.accepts(QueryFilter.BODY) ? binIndex.getBodies() : List.of();
        collisions.query(pos, rot, shape, bodies, filter.accepts(QueryFilter.WORLD), listener);
    }

    /**
     *  Runs one step of step seconds; frameTime is the step's time in nanoseconds.
     */
    public void update( long frameTime, double step ) {
        List<RigidBody<K, S>> bodies = binIndex.getBodies();

        for( RigidBody<K, S> body : bodies ) {
            body.grounded = false;
            body.groundFriction = 0;
            AbstractControlDriver<K, S> driver = body.getControlDriver();
            collisions.findContacts(body, bodies, contact -> {
                if( driver != null ) {
                    driver.newContact(contact);
                }
                // Read after the driver, which may change the friction
                if( contact.contactNormal.y >= GROUND_UP ) {
                    body.grounded = true;
                    body.groundFriction = Math.max(body.groundFriction, contact.friction);
                }
            });
        }

        for( RigidBody<K, S> body : bodies ) {
            AbstractControlDriver<K, S> driver = body.getControlDriver();
            if( driver != null ) {
                driver.update(frameTime, step);
            }
        }

        for( RigidBody<K, S> body : bodies ) {
            integrate(body, step);
        }

        for( int i = 0; i < bodies.size(); i++ ) {
            for( int j = i + 1; j < bodies.size(); j++ ) {
                RigidBody<K, S> a = bodies.get(i);
                RigidBody<K, S> b = bodies.get(j);
                if( collisions.separate(a, b) ) {
                    a.wakeUp();
                    b.wakeUp();
                }
            }
        }
    }

    protected void integrate( RigidBody<K, S> body, double step ) {
        Vec3d force = body.getForce();
        if( body.isAsleep() ) {
            if( body.grounded ) {
                force.set(0, 0, 0);
                return;
            }
            body.wakeUp();
        }
        boolean pushed = force.lengthSq() > 0;

        Vec3d acceleration = body.getLinearAcceleration();
        Vec3d v = body.getLinearVelocity();
        v.addLocal(acceleration.x * step, acceleration.y * step, acceleration.z * step);
        double scale = body.getInverseMass() * step;
        v.addLocal(force.x * scale, force.y * scale, force.z * scale);

        // Sliding friction on the ground: slows the horizontal motion by
        // friction * |acceleration| without reversing it
        if( body.grounded && body.groundFriction > 0 ) {
            double speed = Math.sqrt(v.x * v.x + v.z * v.z);
            if( speed > 0 ) {
                double drop = Math.min(speed, body.groundFriction * acceleration.length() * step);
                v.x -= v.x / speed * drop;
                v.z -= v.z / speed * drop;
            }
        }

        v.multLocal(Math.pow(body.getLinearDamping(), step));

        collisions.move(body, v.mult(step));

        rotate(body, step);

        force.set(0, 0, 0);

        if( body.grounded && !pushed && v.lengthSq() < REST_SPEED * REST_SPEED ) {
            body.cool(step);
        } else {
            body.wakeUp(true);
        }
    }

    /**
     *  Turns the orientation by the rotational velocity over the step.
     */
    protected void rotate( RigidBody<K, S> body, double step ) {
        Vec3d w = body.getRotationalVelocity();
        double rate = w.length();
        if( rate == 0 ) {
            return;
        }
        double half = rate * step * 0.5;
        double s = Math.sin(half) / rate;
        Quatd turn = new Quatd(w.x * s, w.y * s, w.z * s, Math.cos(half));
        Quatd q = turn.mult(body.orientation, body.orientation);
        double n = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
        q.set(q.x / n, q.y / n, q.z / n, q.w / n);
    }
}
