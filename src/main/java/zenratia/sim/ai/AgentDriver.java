package zenratia.sim.ai;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.ContactListener;
import com.simsilica.mphys.QueryFilter;
import com.simsilica.mphys.RigidBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.es.AgentType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control driver for one agent body. Between updates the physics tick reports contacts through
 * newContact. Each update averages those ground contacts, derives velocity from movement, runs the
 * brain, blends steering, moves and animates, then clears the per-frame contact data.
 */
public class AgentDriver extends AbstractControlDriver<EntityId, MBlockShape> implements Agent {

    static Logger log = LoggerFactory.getLogger(AgentDriver.class);

    private MPhysSystem<MBlockShape> physics;
    private EntityData ed;
    private EntityId agent;
    private AgentType type;
    /**
     * A contact counts as ground when its normal's Y component is at least 0.7, roughly within 45
     * degrees of straight up.
     */
    private double upThreshold = 0.7;
    private boolean enabled = true;

    // collision data of interest
    private int groundContactCount = 0;
    private Vec3d groundVelocity = new Vec3d();
    private EntityId groundEntity;
    private boolean onGround = false;
    /**
     * Starts true, is set by side contacts facing against the heading, and is cleared at the end
     * of every update.
     */
    private boolean blocked = true;

    // for calculating our actual velocity
    private Vec3d lastPosition = new Vec3d();
    private Vec3d actualVelocity = new Vec3d();

    private double[] angles = new double[3];

    private ContactAvoidance nearContactSteering;
    private Brain brain;

    private Probe probe;

    // Stuff for the dummy AI
    private SteeringPrimitive steer;

    private RigidBodyMover mover;
    private AgentMovementInput movementInput = new AgentMovementInput();
    private AgentMovementInput probeMovementInput = new AgentMovementInput();
    private RigAnimator rigAnimator;

    private MBlockShape nearPerception;
    private MBlockShape farPerception;

    public AgentDriver( MPhysSystem<MBlockShape> physics, EntityId agent ) {
        this.physics = physics;
        this.ed = physics.getEntityData(); 
        this.agent = agent;
    }

    public EntityId getEntityId() {
        return agent;
    }

    public void setEnabled( boolean state ) {
        this.enabled = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Vec3d getLocation() {
        return getBody().position;
    }

    public Quatd getOrientation() {
        return getBody().orientation;
    }

    /**
     * groundVelocity is a raw sum while contacts arrive, an average only during update, and zero
     * right after update.
     */
    public Vec3d getLinearVelocity() {
        // Velocity is only "dynamic" velocity
        return getBody().getLinearVelocity().subtract(groundVelocity);
    }

    public Vec3d getProbeOffset() {
        return probe.offset;
    }

    public double getProbeRadius() {
        return probe.radius;
    }

    public void setNearPerception( Vec3d offset, double radius ) {
        nearPerception = MBlockShape.createGhost(radius);
        nearPerception.getPart().setLocalPosition(offset);
    }

    public void setFarPerception( Vec3d offset, double radius ) {
        farPerception = MBlockShape.createGhost(radius);
        farPerception.getPart().setLocalPosition(offset);
    }

    /**
     * Requires setNearPerception first. Each contact adds at most one body, preferring body1, so a
     * body touching in several places can appear more than once.
     */
    public List<RigidBody<EntityId, MBlockShape>> queryNearBodies() {

        RigidBody<EntityId, MBlockShape> body = getBody();

        QueryFilter filter = new QueryFilter(12);
        ContactResults contacts = new ContactResults();
        physics.getPhysicsSpace().queryContacts(body.position, body.orientation, 
                                                nearPerception, filter, contacts);

        List<RigidBody<EntityId, MBlockShape>> bodies = new ArrayList();        
        for( Contact<EntityId, MBlockShape> c : contacts ) {
            if( c.body1 != body && c.body1 != null && c.body1.id != null
                && c.body1 instanceof RigidBody ) {
                bodies.add(c.body1);
            } else if( c.body2 != body && c.body2 != null && c.body2.id != null
                && c.body2 instanceof RigidBody ) {
                bodies.add((RigidBody<EntityId, MBlockShape>)c.body2);
            }
        }
        return bodies;
    }

    /**
     * Same as queryNearBodies but uses the far ghost, so setFarPerception must have been called.
     */
    public List<RigidBody<EntityId, MBlockShape>> queryFarBodies() {

        RigidBody<EntityId, MBlockShape> body = getBody();

        QueryFilter filter = new QueryFilter(12);
        ContactResults contacts = new ContactResults();
        physics.getPhysicsSpace().queryContacts(body.position, body.orientation, 
                                                farPerception, filter, contacts);

        List<RigidBody<EntityId, MBlockShape>> bodies = new ArrayList();        
        for( Contact<EntityId, MBlockShape> c : contacts ) {
            if( c.body1 != body && c.body1 != null && c.body1.id != null
                && c.body1 instanceof RigidBody ) {
                bodies.add(c.body1);
            } else if( c.body2 != body && c.body2 != null && c.body2.id != null
                && c.body2 instanceof RigidBody ) {
                bodies.add((RigidBody<EntityId, MBlockShape>)c.body2);
            }
        }
        return bodies;
    }

    @Override
    public void initialize( RigidBody<EntityId, MBlockShape> body ) {
        super.initialize(body);

        log.info("initialize(" + body + ")");

        // Keeping a very light friction... and separate internal
        // 3D gravity will help keep the guys on the ground even
        // when they are on walls... but we still want their movement
        // primarily flat.
        body.setLinearDamping(0.999);

        if( body.shape instanceof RigShape ) {
            RigShape rig = (RigShape)body.shape;
            rigAnimator = new RigAnimator(rig);
            log.info("rig shape:" + rig);        
        }

        // Start off our last position as the initial position
        lastPosition.set(body.position);

        // Set up a default "steering behavior" so I can make
        // my bots walk around for testing.
        steer = SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, 0.5), 0.25 );

        // update uses mover, nearContactSteering and brain, so it must not run before initialize.
        mover = new RigidBodyMover(body);

        nearContactSteering = new ContactAvoidance();

        brain = new Brain(ed, this);
    }

    public void setSteering( SteeringPrimitive steer ) {
        this.steer = steer;
    }

    public void setDefaultAction( String s ) {
        if( rigAnimator != null ) {
            rigAnimator.setDefaultAction(s);
        }
    }

    public String getDefaultAction() {
        return rigAnimator != null ? rigAnimator.getDefaultAction() : null;
    }

    /**
     *  Called to respond to new agent components and ensure we at least
     *  have animation configuration in place.
     */
    public void changeAgentType( AgentType type ) {
        if( log.isTraceEnabled() )
            log.trace("changeAgentType(" + type + ")");
        // Repeated updates with an equal type (null included) skip rewriting the animation config.
        if( Objects.equals(this.type, type) )
            return;

        this.type = type;

        log.info("setting up animation config for:" + agent);

        // Make sure the Rig has whatever animation configs we need
        ComponentFilter<AnimationConfig> filter = Filters.fieldEquals(AnimationConfig.class, "target", agent);
        // Reuses any AnimationConfig already targeting this agent, so there is only one per agent.
        EntityId anim = ed.findEntity(filter, AnimationConfig.class);
        if( anim == null ) {
            log.info("Creating new anim entity...");
            anim = ed.createEntity();
        }
        ed.setComponents(anim, new AnimationConfig(agent, 
                                                   new LayerConfig(null,
                                                                   "Eat", "Idle", "Walk", "Run")
                                                      ));
        
        // The probe sits 0.25 up and 0.5 forward in body space, since local +Z is the facing.
        // Before the first call here, update skips the probe query and getProbeOffset or
        // getProbeRadius would fail.
        probe = new Probe(new Vec3d(0, 0.25, 0.5), 0.25);
    } 

    /**
     *  Called from the physics system on the physics tick
     *  to notify of new contacts for this entity.
     */
    public void newContact( Contact<EntityId, MBlockShape> contact ) {

        RigidBody<EntityId, MBlockShape> body = getBody(); 
 
        // Keep only a very light friction since we're
        // not forcing our motion in any way.
        contact.friction = 0.01;
        
        // See if this is a contact that should count as ground
        double upness = Vec3d.UNIT_Y.dot(contact.contactNormal);
        // Wall-like contact: it never counts as ground. Only one whose normal opposes the facing
        // marks blocked and feeds avoidance; the rest are ignored.
        if( upness < upThreshold ) {
            Vec3d dir = body.orientation.mult(Vec3d.UNIT_Z);
            double front = dir.dot(contact.contactNormal);
            if( front < 0 ) {
                blocked = true;                
                nearContactSteering.newContact(contact);
            }
            return;
        } 

        // This is the ground... the contact normal is roughly up 
        // so we treat whatever body contacted as that body 
        // we want to match velocity with.        
        onGround = true;
        
        // If neither body is this one, the contact still sets onGround but adds no velocity.
        RigidBody<EntityId, MBlockShape> other = null;        
        if( contact.body1 == body ) {
            if( contact.body2 instanceof RigidBody ) {
                other = (RigidBody<EntityId, MBlockShape>)contact.body2;
            }
        } else if( contact.body2 == body ) {
            if( contact.body1 instanceof RigidBody ) {
                other = (RigidBody<EntityId, MBlockShape>)contact.body1;
            }
        }
        
        // If we contacted some other dynamics body then add up velocities
        if( other != null ) {
            // Summed here, averaged in calculateCollisionData. For example, contacts moving at
            // (2,0,0) and (0,0,0) average to (1,0,0).
            groundVelocity.addLocal(other.getLinearVelocity());   
            groundContactCount++;
            // With several ground bodies, the last reported one is kept.
            groundEntity = other.id;
        }
    }

    /**
     *  Called once per frame, after physics and before our
     *  update, to do some intermediate calculations for
     *  the contacts.
     */
    protected void calculateCollisionData() {

        // Need to take our group velocity that we calculated as
        // a sum of contacts and divide by count for it to be meaningful
        if( groundContactCount > 0 ) {
            // Must divide only once per frame; update calls this once, and invalidateCollisionData
            // resets the sum afterwards.
            groundVelocity.multLocal(1 / (double)groundContactCount);

            if( log.isDebugEnabled() ) {
                log.debug("walk: groundVelocity:" + groundVelocity);
            }
        }
    }

    /**
     *  Should be called at the end of every frame update to
     *  reset per-frame data.
     */
    protected void invalidateCollisionData() {
        groundEntity = null;
        groundContactCount = 0;
        groundVelocity.set(0, 0, 0);
        onGround = false; 
        blocked = false;

        // Taken at the end of update, so the next delta spans exactly one update interval.
        lastPosition.set(getBody().position);
        
        // Recomputes the avoidance axes from the current pose for the contacts arriving before the
        // next update.
        nearContactSteering.reset();
    }

    /**
     *  If the RigidBody has collision rotation then this cancels
     *  out any pitch and roll.
     */
    protected void killVerticalRotation( RigidBody<EntityId, MBlockShape> body ) {
        // We want to make sure our characters are always vertically aligned
        // so that other characters can relate to their "head".

        // Kill rotations that could screw us over... don't cancel
        // turning left and right at least.

        body.orientation.toAngles(angles);
        if( angles[0] != 0 || angles[2] != 0 ) {        
            angles[0] = 0;
            angles[2] = 0;
            body.orientation.fromAngles(angles);
        }

        // Kill the body rotation if anything is trying to rotate it

        Vec3d rot = body.getRotationalVelocity();
        if( rot.x != 0 || rot.z != 0 ) {
            rot.x = 0;
            rot.z = 0;
            body.setRotationalVelocity(rot);
        } 

        // Put bodies that fell below the world back up high
        if( body.position.y < 0 ) {
            // Only the height is reset; velocity is left as it was.
            body.position.y = 700;
        }
    }
    
    /**
     * Tracks the nearest side contact ahead of the agent since the last reset and steers away from
     * it. reset must run before contacts so the distance starts at infinity and the axes are set.
     */
    private class ContactAvoidance implements SteeringPrimitive, ContactListener<EntityId, MBlockShape> {
        private Vec3d dir = new Vec3d();
        private Vec3d left = new Vec3d();
        private double minDistanceSq;
        private Contact<EntityId, MBlockShape> closest;
        private double forward;
        private double side;
        private Vec3d relative = new Vec3d();
        private List<Contact<EntityId, MBlockShape>> contacts = new ArrayList();

        public ContactAvoidance() {
        }

        public void reset() {
            minDistanceSq = Double.POSITIVE_INFINITY;
            closest = null;
            getBody().orientation.mult(Vec3d.UNIT_Z, dir);
            getBody().orientation.mult(Vec3d.UNIT_X, left);
            side = 0;
            forward = 0;
            contacts.clear();
        }

        public void newContact( Contact<EntityId, MBlockShape> contact ) {
            contacts.add(contact);

            // Vector from the body center to the contact point.
            relative.set(contact.contactPoint).subtractLocal(getBody().position);
            double facing = contact.contactNormal.dot(relative);
            if( facing > 0 ) {
                // The body is running away from the center... may already be clear
                // of the object
                return;
            }
            double fwd = relative.dot(dir);
            if( fwd < 0 ) {
                // The body overlaps just to the side or behind
                return;
            }

            // Same value as relative's squared length.
            double distSq = contact.contactPoint.distanceSq(getBody().position);
            if( distSq < minDistanceSq ) {
                closest = contact;
                minDistanceSq = distSq;
                side = relative.dot(left);
                forward = fwd;
            } 
        }

        @Override
        public boolean calculateSteering( AgentMovementInput target ) {
            // Stays false when no contact ahead was recorded since reset, or when the nearest lay
            // exactly level with the center.
            if( forward > 0 ) {
                // Weaker turn the further sideways the contact lies. For example, side 0.25 gives
                // 0.75, negated to -0.75 because the contact is on the +X side.
                double steer = Math.min(1.0, 1.0 - Math.abs(side));
                if( side > 0 ) {
                    steer = -steer;
                }
                // Forward speed is capped at 0.80 while avoiding.
                target.move.set(steer, 0, 0.80);
                return true;
            }
            return false;
        }
    }
    
    /**
     * Collects every contact from one query in arrival order.
     */
    private static class ContactResults implements ContactListener<EntityId, MBlockShape>,
                                                   Iterable<Contact<EntityId, MBlockShape>> {
        private List<Contact<EntityId, MBlockShape>> results = new ArrayList();

        public ContactResults() {
        }

        @Override
        public Iterator<Contact<EntityId, MBlockShape>> iterator() {
            return results.iterator();
        }

        @Override
        public void newContact( Contact<EntityId, MBlockShape> contact ) {
            results.add(contact);
        }
    }
    
    /**
     * Ghost sphere placed ahead of the body, with its own avoidance state separate from
     * nearContactSteering. Contacts involving this body are ignored.
     */
    private class Probe implements ContactListener<EntityId, MBlockShape> {
        private MBlockShape shape;
        private double radius;
        private Vec3d offset;
        private Quatd orientation = new Quatd();
        private QueryFilter filter = new QueryFilter(255);
        private Vec3d position = new Vec3d();

        private ContactAvoidance avoidance = new ContactAvoidance();

        public Probe( Vec3d offset, double radius ) {
            this.radius = radius;
            shape = MBlockShape.createGhost(radius);
            this.offset = offset;
        }
        
        public boolean calculateSteering( AgentMovementInput target ) {
            return avoidance.calculateSteering(target);
        }
        
        public void reset() {
            // With no offset the query position keeps its last value.
            if( offset != null ) {                
                getBody().localToWorld(offset, position);
            } 
            avoidance.reset();
        }

        @Override
        public void newContact( Contact<EntityId, MBlockShape> contact ) {
            if( contact.body1 == getBody() ||  contact.body2 == getBody() )
                return;

            avoidance.newContact(contact);            
        }
    } 
    
    private long nextSpawnUpdateTime = 0;
    /**
     * frameTime is in nanoseconds, so SpawnPosition is rewritten at most every 5 seconds.
     */
    private long updateInterval = 5_000_000_000L; // 5s

    /**
     *  Called by the physics system to update our control based 
     *  on the current frame state.
     */
    public void update( long frameTime, double step ) {

        // Nothing, really, to do if the agent is dead.
        if( !enabled ) {
            // A disabled agent skips the per-frame reset as well. Ground velocity keeps summing,
            // and the first update after re-enabling measures movement since lastPosition was last
            // set.
            return;
        }

        RigidBody<EntityId, MBlockShape> body = getBody();

        if( log.isTraceEnabled() )
            log.trace("update(" + step + ")" + "  temperature:" + body.getTemperature());

        // Clean-up for this frame so that we can make sure we always
        // have consistent information.
        calculateCollisionData();

        killVerticalRotation(body);

        // Calculate our actual velocity by delta of position... saves us a lot
        // of testing for grounding contacts and it saves the physics system from
        // having to return velocity.
        if( step > 0 ) {
            actualVelocity.set(body.position);
            actualVelocity.subtractLocal(lastPosition);
            // If the distance is really small, then just be zero
            if( actualVelocity.lengthSq() < 4e-06 ) {
                actualVelocity.set(0, 0, 0);  
            }
            actualVelocity.multLocal(1/step);
        } else {
            // A zero step cannot be divided by, so the body's own velocity is used.
            actualVelocity.set(body.getLinearVelocity());
        }

        // Actual velocity should always be after we account for any
        // ground motion.
        actualVelocity.subtractLocal(groundVelocity);

        // Runs before steering so a behavior can swap the steering primitive this frame.
        brain.update(frameTime, step);

        // Calculate our steering output for this frame
        movementInput.clear();
        probeMovementInput.clear();
        steer.calculateSteering(movementInput);

        // Merge rule: when both x values share a sign, the larger magnitude wins; otherwise a
        // nonzero avoidance x replaces it. Forward z is scaled by the avoidance's 0.80. The probe
        // is queried only when near contacts give no steering.
        if( nearContactSteering.calculateSteering(probeMovementInput) ) {
            Vec3d s = movementInput.move;
            Vec3d p = probeMovementInput.move;
            if( s.x < 0 && p.x < 0 ) {
                movementInput.move.x = Math.min(s.x, p.x);
            } else if( s.x > 0 && p.x > 0 ) {
                movementInput.move.x = Math.max(s.x, p.x);
            } else if( p.x != 0 ) {
                movementInput.move.x = p.x;
            }
            if( Math.abs(probeMovementInput.move.z) > 0 ) {
                movementInput.move.z = s.z * p.z;
            }
        } else if( probe != null ) {
            probe.reset();
            // The probe receives the query contacts through its own newContact.
            physics.getPhysicsSpace().queryContacts( probe.position, probe.orientation, probe.shape, probe.filter, probe );

            if( probe.calculateSteering(probeMovementInput) ) {
                Vec3d s = movementInput.move;
                Vec3d p = probeMovementInput.move;
                if( s.x < 0 && p.x < 0 ) {
                    movementInput.move.x = Math.min(s.x, p.x);
                } else if( s.x > 0 && p.x > 0 ) {
                    movementInput.move.x = Math.max(s.x, p.x);
                } else if( p.x != 0 ) {
                    movementInput.move.x = p.x;
                }
                if( Math.abs(probeMovementInput.move.z) > 0 ) {
                    movementInput.move.z = s.z * p.z;
                }
            }
        }

        if( blocked ) {
        } 

        // Apply our steering settings            
        mover.steer(movementInput, actualVelocity, onGround, step);
        
        // Animate the rigged agent
        if( rigAnimator != null ) {
            rigAnimator.update(movementInput, actualVelocity, onGround, step); 
        }

        // Make sure our agent is completely awake all the time
        body.wakeUp(true);
 
        // Reset the collision info for the next round based on
        // whatever the contact stream has from now until we're
        // called again.
        invalidateCollisionData();

        // nextSpawnUpdateTime starts at 0, so the first enabled update writes a SpawnPosition at
        // once.
        if( frameTime > nextSpawnUpdateTime ) {
            nextSpawnUpdateTime = frameTime + updateInterval;

            // Update our position for serialization
            Vec3d wPos = body.shape.getWorldShapeOrigin(body);
            ed.setComponent(agent, new SpawnPosition(GameConstants.PHYSICS_GRID, wPos, body.orientation));
        }
    }
}
