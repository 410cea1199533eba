package zenratia.sim;

import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.sim.AnimPump;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.phys.MBlockContact;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldView;

import java.util.HashMap;
import java.util.Map;

import zenratia.GameConstants;
import zenratia.es.MovementInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a player's rigid body from movement input on each physics step. It handles walking,
 * swimming, jumping, autoclimb, keeping the body upright, a drag-driven swing pose and periodic
 * spawn position writes.
 */
public class PlayerDriver extends AbstractControlDriver<EntityId, MBlockShape> {

    static Logger log = LoggerFactory.getLogger( PlayerDriver.class );

    private static final int phase = 2;

    private EntityData ed;

    private EntityId player;

    private Vec3d vTemp = new Vec3d();

    private double walkSpeed = 3.5;
    private double runSpeed = 3.25;

    private double groundImpulse = 200;

    // Desired velocities
    private Vec3d desiredFlatVelocity = new Vec3d();
    private Vec3d desiredNaturalVelocity = new Vec3d();

    private Vec3d flatForward = new Vec3d();
    private Vec3d naturalForward = new Vec3d();
    private Vec3d sideways = new Vec3d();
    private Quatd facing = new Quatd();
    private Quatd flatFacing = new Quatd();
    private Vec3d flatDir = new Vec3d();
    private boolean jump;
    private boolean running;
    private Vec3d walkVelocity = new Vec3d();
    private double averageWalkSpeed = 0;

    private double upThreshold = 0.7;
    private double verticalThreshold = 0.42;
    private double jumpForce = 9;
    private boolean shortJumps = true;
    private boolean autoBounce = true;

    // Frame-by-frame collision data
    private int groundContactCount = 0;
    private Vec3d groundVelocity = new Vec3d();
    private EntityId groundEntity;
    private boolean standing = false;
    private boolean canJump = false;
    private boolean isJumping = false;

    private boolean autoclimbEnabled = true;
    /**
     * Gravity's y is negative, so negating it gives its size. Climbing therefore pushes 4 units
     * above gravity's pull, and update scales this by mass.
     */
    private double climbForce = 4.0 + -GameConstants.DEFAULT_GRAVITY.y;
    private double highestSideContact = 0;
    private boolean autoclimb = false;
    private boolean isClimbing = false;

    private Vec3d force = new Vec3d();

    private double[] angles = new double[3];

    private boolean noGravity = false;

    private boolean enabled = true;

    private RigShape rigShape;
    private AnimPump animPump;

    private boolean drag1 = false;
    private AttachmentPoint dragAttachmentPoint;
    private Vec3d dragOffset = new Vec3d(0, 0, 1);
    private Quatd dragOrientation = new Quatd();
    private double xDrag = 0;
    private double yDrag = 0;
    private boolean drag1Blocked = false;
    private Vec3d blockNormal = new Vec3d();
    /**
     * Keyed by contactToId so the same body and part pair matches across steps. newContacts fills
     * during a step and oldContacts holds the step before it.
     */
    private Map<String, MBlockContact> newContacts = new HashMap<String, MBlockContact>();
    private Map<String, MBlockContact> oldContacts = new HashMap<String, MBlockContact>();

    private WorldView worldView;

    public PlayerDriver( World world, EntityData ed, EntityId player ) {
        this.ed = ed;
        this.player = player;
        this.worldView = new WorldView( world );
    }

    public void setEnabled( boolean f ) {
        this.enabled = f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void initialize( RigidBody<EntityId, MBlockShape> body ) {
        super.initialize( body );
        log.info( "initialize(" + body + ")" );
        // With noGravity the body gets zero acceleration, so nothing pulls it down.
        if( noGravity ) {
            body.setLinearAcceleration( new Vec3d( 0, 0, 0 ) );
        }
        body.setLinearDamping( 0.2 );

        // Animation exists only for rig shapes. For other shapes rigShape and animPump stay null.
        if( body.shape instanceof RigShape ) {
            this.rigShape = (RigShape)body.shape;
            this.animPump = new AnimPump( rigShape, null );
            animPump.setCurrentAction( "Idle", 1 );
            rigShape.update();
            log.info( "rig shape:" + rigShape );
        }
    }

    /**
     * Turns input into desired velocities, a heading and drag values. update works from whatever
     * was last set here.
     */
    public void applyMovementInput( MovementInput input ) {
        if( log.isTraceEnabled() ) {
            log.trace( "applyInput(" + input + ")" );
        }

        this.jump = input.isJumping();
        this.drag1 = input.isDrag1();

        // Outside a drag the body follows the input facing. Drag state is reset so the next drag
        // looks up the hand point again.
        if( !drag1 ) {
            facing.set( input.getFacing() );
            dragAttachmentPoint = null;
            drag1Blocked = false;
        } else {

            // The hand point needs rigShape, which initialize sets only for RigShape bodies.
            if( dragAttachmentPoint == null && rigShape != null ) {
                dragAttachmentPoint = rigShape.getAttachmentPoint( "hand.right" );
                log.info( "Found attachment point:" + dragAttachmentPoint );
            }
            // Figure out the x/y spin differently if it is a drag
            getBody().orientation.inverse().mult( input.getFacing(), dragOrientation );
            // dragOrientation is the input facing relative to the body. Rotating unit Z by it
            // gives the look direction in body space.
            dragOffset.set( 0, 0, 1 );
            dragOrientation.mult( dragOffset, dragOffset );
            // A NaN look direction falls back to straight ahead.
            if( Double.isNaN( dragOffset.x ) ) {
                log.info( "NaN drag offset, facing:" + input.getFacing() );
                dragOffset.set( 0, 0, 1 );
            }
            Vec3d xz = new Vec3d( dragOffset.x, 0, dragOffset.z );
            double length = xz.length();
            xz.multLocal( 1.0 / length );

            // xAngle is yaw away from body forward and yAngle is pitch above the horizontal.
            double xAngle = Math.atan2( xz.x, xz.z );
            double yAngle = Math.atan2( dragOffset.y, length );
            double minAngle, maxAngle;
            minAngle = -Math.PI * 0.5;
            maxAngle = Math.PI * 0.5;
            // Yaw is clamped to plus or minus 90 degrees and mapped to 0..1. For example, -90
            // gives 0, 0 gives 0.5 and 90 gives 1.
            if( xAngle < minAngle ) {
                xAngle = minAngle;
            } else if( xAngle > maxAngle ) {
                xAngle = maxAngle;
            }
            double xNewDrag = (xAngle - minAngle) / (maxAngle - minAngle);

            // Pitch is clamped to plus or minus 0.15 pi, about 27 degrees, and mapped to 0..1 the
            // same way. Level gives 0.5.
            minAngle = -Math.PI * 0.15;
            maxAngle = Math.PI * 0.15;
            if( yAngle < minAngle ) {
                yAngle = minAngle;
            } else if( yAngle > maxAngle ) {
                yAngle = maxAngle;
            }
            double yNewDrag = (yAngle - minAngle) / (maxAngle - minAngle);

            // drag1Blocked is set by newContact during the last step when a non-rig part touched
            // something.
            boolean haltDrag = this.drag1Blocked;

            // Calculate the direction
            Vec3d dragDir = new Vec3d( xNewDrag - xDrag, yNewDrag - yDrag, 0 );
            dragDir.normalizeLocal();

            // blockNormal is in world space, so it is rotated into body space before the dot with
            // the drag change.
            if( haltDrag ) {
                // Let the drag continue if it moves away from the blocking surface
                Vec3d localNormal = getBody().orientation.inverse().mult( blockNormal );
                double dot = localNormal.dot( dragDir );
                log.info( "*** dot:" + dot );
                if( dot > 0 ) {
                    haltDrag = false;
                }
            }

            // While halted, xDrag and yDrag keep their old values, so the swing pose holds still.
            if( !haltDrag ) {
                this.xDrag = xNewDrag;
                this.yDrag = yNewDrag;
                log.info( "xDrag:" + xDrag + "   yDrag:" + yDrag );
            }
        }

        // move.z is forward, move.x sideways and move.y up. A magnitude above 1 on x or z means
        // running.
        Vec3d move = input.getMove();
        double up = move.y;
        running = false;
        flatForward.set( 0, 0, move.z );
        naturalForward.set( 0, 0, move.z );
        // The 0.001 dead band keeps near-zero input from being normalized.
        if( Math.abs( move.z ) > 0.001 ) {
            // flatForward drops the pitch and is rescaled to the input size, so looking down does
            // not slow walking. naturalForward keeps the pitch for swimming.
            facing.mult( flatForward, flatForward );
            flatForward.y = 0;
            flatForward.normalizeLocal().multLocal( Math.abs( move.z ) );

            facing.mult( naturalForward, naturalForward );

            if( Math.abs( move.z ) > 1 ) {
                running = true;
            }
        }

        sideways.set( move.x, 0, 0 );
        if( Math.abs( move.x ) > 0.001 ) {
            facing.mult( sideways, sideways );
            sideways.y = 0;
            sideways.normalizeLocal().multLocal( Math.abs( move.x ) );
            if( Math.abs( move.x ) > 1 ) {
                running = true;
            }
        }

        // For example, walking with move.z 0.5 gives 0.5 * 3.5 = 1.75. Running with move.z 2 gives
        // 2 * 3.25 = 6.5.
        if( running ) {
            flatForward.multLocal( runSpeed );
            naturalForward.multLocal( runSpeed );
            sideways.multLocal( runSpeed );
            up = up * runSpeed;
        } else {
            flatForward.multLocal( walkSpeed );
            naturalForward.multLocal( walkSpeed );
            sideways.multLocal( walkSpeed );
            up = up * walkSpeed;
        }

        // Up input rides in the y of the flat velocity. The natural velocity's y comes only from
        // the facing's pitch.
        desiredFlatVelocity.set( flatForward ).addLocal( sideways );
        desiredFlatVelocity.y += up;

        desiredNaturalVelocity.set( naturalForward ).addLocal( sideways );

        // Set the flat direction from the forward/sideways movement
        Vec3d dir = facing.mult( Vec3d.UNIT_Z );
        // There should, really, be dead zone stuff
        // or something since otherwise we snap heading for the slightest movements
        if( (flatForward.lengthSq() > 0 || sideways.lengthSq() > 0) && !drag1 ) {
            // When moving without a drag, the heading follows the move direction. Backing up flips
            // it, so the body keeps facing forward.
            Vec3d flatMove = flatForward.add( sideways ).normalizeLocal();
            if( flatForward.dot( dir ) < 0 ) {
                // Going backward, reverse the direction we calculated
                flatMove = flatMove.mult( -1 );
            }
            dir = flatMove;
        }

        // A NaN or infinite yaw falls back to 0, which faces +Z.
        double flatRads = Math.atan2( dir.x, dir.z );
        if( Double.isNaN( flatRads ) || Double.isInfinite( flatRads ) ) {
            flatRads = 0;
        }
        // flatDir is the unit heading. update uses it to give the animation speed its sign.
        flatFacing.fromAngles( 0, flatRads, 0 );
        this.flatDir = flatFacing.mult( Vec3d.UNIT_Z, flatDir );
    }

    /**
     * Builds "body1:part1->body2:part2", using the contact type where a part is null. The same
     * pair in the same order always gives the same key.
     */
    private String contactToId( MBlockContact contact ) {
        StringBuilder sb = new StringBuilder();

        if( contact.body1 != null ) {
            sb.append( String.valueOf( contact.body1.id ) );
        }
        sb.append( ":" );
        if( contact.part1 != null ) {
            sb.append( contact.part1.getName() );
        } else {
            sb.append( contact.type1 );
        }
        sb.append( "->" );
        if( contact.body2 != null ) {
            sb.append( String.valueOf( contact.body2.id ) );
        }
        sb.append( ":" );
        if( contact.part2 != null ) {
            sb.append( contact.part2.getName() );
        } else {
            sb.append( contact.type2 );
        }

        return sb.toString();
    }

    /**
     * Called for each contact during a physics step. It accumulates ground and side data that
     * update consumes and invalidateCollisionData clears.
     */
    public void newContact( Contact<EntityId, MBlockShape> contact ) {
        // We want to know if the world is blocking
        // the drag
        MBlockContact mContact = (MBlockContact)(Object)contact;
        String name1 = mContact.part1 == null ? null : mContact.part1.getName();
        String name2 = mContact.part2 == null ? null : mContact.part2.getName();

        // Any named part other than "rig" touching something blocks the drag. The last such
        // contact's normal wins.
        if( name1 != null && !"rig".equals( name1 ) ) {
            drag1Blocked = true;
            blockNormal.set( contact.contactNormal );

            String id = contactToId( mContact );
            newContacts.put( id, mContact );
        }

        // upness is the cosine between the normal and up: 1 on flat ground, 0 on a wall. Below
        // 0.7, about 46 degrees from up, the contact is a side contact.
        double upness = Vec3d.UNIT_Y.dot( contact.contactNormal );
        if( upness < upThreshold ) {
            // Then not ground.

            // Filter the x/z plane so that we don't stop in the walls of
            // cubes.
            contact.friction = 0;

            // A negative dot means the desired motion pushes into the surface. The highest such
            // point above the body origin is kept for autoclimb.
            double dot = desiredFlatVelocity.dot( contact.contactNormal );
            if( dot < 0 ) {

                // High side contact, how far?
                double yRelative = contact.contactPoint.y - getBody().position.y;
                highestSideContact = Math.max( yRelative, highestSideContact );
                autoclimb = autoclimbEnabled;
            }
            return;
        }

        // Ground data is taken only from contacts that list this body first.
        if( contact.body1 == getBody() ) {
            if( upness > verticalThreshold ) {
                canJump = true;
                standing = true;
            } else {
                canJump = autoclimbEnabled;
            }

            // And add it to the ground collision data...
            if( contact.body2 instanceof RigidBody ) {
                // Ground velocities are summed here and averaged in calculateCollisionData. Only
                // rigid bodies count, and groundEntity is the last one seen.
                groundVelocity.addLocal( ((RigidBody)contact.body2).getLinearVelocity() );
                groundContactCount++;
                groundEntity = (EntityId)contact.body2.id;
            }
        }

    }

    /**
     * Turns the sum into a mean. With no ground contacts it stays zero from the last
     * invalidateCollisionData.
     */
    protected void calculateCollisionData() {

        // Average all of the groundVelocities
        if( groundContactCount > 0 ) {
            groundVelocity.multLocal( 1.0 / groundContactCount );

            if( log.isDebugEnabled() ) {
                log.debug( "walk: groundVelocity:" + groundVelocity );
            }
        }
    }

    /**
     * Runs at the end of update so the next step's contacts start from zero. Contacts absent last
     * step are logged, then new replaces old.
     */
    protected void invalidateCollisionData() {
        groundEntity = null;
        groundContactCount = 0;
        groundVelocity.set( 0, 0, 0 );
        canJump = false;
        standing = false;
        highestSideContact = 0;
        autoclimb = false;
        isClimbing = false;

        // Clear out the new-contact information and
        // make the old new
        for( Map.Entry<String, MBlockContact> e : newContacts.entrySet() ) {
            if( oldContacts.containsKey( e.getKey() ) ) {
                continue;
            }
            log.info( "New contact:" + e );
        }

        oldContacts.clear();
        oldContacts.putAll( newContacts );
        newContacts.clear();

        drag1Blocked = false;
    }

    /**
     * Forces pitch and roll to zero in both orientation and spin, so the body only turns about Y.
     */
    protected void killVerticalRotation( RigidBody<EntityId, MBlockShape> body ) {

        // This should probably be type dependent in the future.  For example, with the new
        // physics stuff, we could make them rigsticks and let them tip over or run on the
        // wall etc...  But for now, we're going to enfoce that the player is always upright.

        // First we need to reset the facing such that it has no pitch or rotation around Z
        body.orientation.toAngles( angles );
        // Orientation is rewritten only when pitch or roll is nonzero.
        if( angles[0] != 0 || angles[2] != 0 ) {
            angles[0] = 0;
            angles[2] = 0;
            body.orientation.fromAngles( angles );
        }

        // Most of the pitch and roll motion should be reflected in the impact force
        // but there could be some odd scenarios.  Regardless, it's just a blocky guy
        // so we want him standing upright, period.
        Vec3d rot = body.getRotationalVelocity();
        if( rot.x != 0 || rot.z != 0 ) {
            rot.x = 0;
            rot.z = 0;
            body.setRotationalVelocity( rot );
        }

        // Check for the guys that fall down a lot
        if( body.position.y < 0 ) {
            // A body below y 0 is moved to y 700. Its velocity is left unchanged.
            body.position.y = 700;
        }
    }

    /**
     * Swaps gravity between WATER_GRAVITY and DEFAULT_GRAVITY. It returns true only on the change
     * from dry to wet, and false when unchanged or drying.
     */
    protected boolean setWet( boolean wet, RigidBody<EntityId, MBlockShape> body ) {
        if( this.wet == wet ) {
            return false;
        }
        this.wet = wet;
        if( wet ) {
            // switch the gravity
            body.setLinearAcceleration( GameConstants.WATER_GRAVITY );

            // Coming from a fall?
            if( body.getLinearVelocity().y < -5.0 ) {
                // Entering water while falling faster than 5 downward counts as a splash.
                log.info( "***** SPLASH *****" );
            }

            return true;
        }
        body.setLinearAcceleration( GameConstants.DEFAULT_GRAVITY );
        return false;
    }

    private long nextSpawnUpdateTime = 0;
    /**
     * Added to frameTime, so it is in frameTime's units.
     */
    private long updateInterval = 5000000000L;

    private boolean wet;

    /**
     * Order matters. Ground data from the last step's contacts is averaged before forces use it,
     * and it is cleared only after animation has read it.
     */
    public void update( long frameTime, double step ) {
        if( !enabled ) {
            return;
        }

        // Apply force to the body
        RigidBody<EntityId, MBlockShape> body = getBody();

        if( log.isTraceEnabled() ) {
            log.trace( "update(" + step + ")  temperature:" + body.getTemperature() );
        }

        calculateCollisionData();

        // Keep them upright for now
        killVerticalRotation( body );

        // See if they are in a fluid
        int fluid = worldView.getFluid( body.position.add( 0, 1.2, 0 ) );
        // Fluid is sampled 1.2 above the body position, so only fluid reaching that height makes
        // the player wet.
        int fluidType = FluidUtils.getType( fluid );

        boolean splash = false;
        if( fluidType != 0 ) {
            int level = FluidUtils.getLevel( fluid );

            // We're floating...
            splash = setWet( true, body );
        } else {
            splash = setWet( false, body );
        }


        // The heading from applyMovementInput overwrites orientation each step, after the upright
        // fix.
        body.orientation.set( flatFacing );

        Vec3d velocity = body.getLinearVelocity();

        // Measured against the ground, so riding a moving body does not read as rising or falling.
        double verticalVelocity = velocity.y - groundVelocity.y;

        // Swimming: up comes from the look pitch, raised by explicit up input or jump.
        if( wet ) {
            double up = desiredNaturalVelocity.y;

            // On the bottom, looking down does not push into the ground.
            if( standing && up < 0 ) {
                up = 0;
            }

            if( desiredFlatVelocity.y > 0 ) {
                up = Math.max( desiredFlatVelocity.y, up );
            }

            // Jumping in water swims up at least at walk or run speed.
            if( jump ) {
                if( running ) {
                    up = Math.max( up, runSpeed );
                } else {
                    up = Math.max( up, walkSpeed );
                }
            }

            // On the bottom the flat velocity is used. Otherwise the natural velocity is used, so
            // swimming follows the look direction.
            if( standing ) {
                if( up != 0 || desiredFlatVelocity.lengthSq() > 0 ) {
                    force.set( desiredFlatVelocity );
                    force.y = up;
                    force.subtractLocal( velocity );
                    force.addLocal( groundVelocity );

                    // Shut off any vertical motion
                    if( up == 0 ) {
                        force.y = 0; // kill vertical motion
                    }

                    // Force is the velocity error times 2000. For example, being 1 short gives a
                    // force of 2000.
                    force.multLocal( groundImpulse * 10 );

                    body.addForce( force );
                }
            } else {
                if( up != 0 || desiredNaturalVelocity.lengthSq() > 0 ) {
                    force.set( desiredNaturalVelocity );
                    force.y = up;
                    force.subtractLocal( velocity );
                    force.addLocal( groundVelocity );

                    log.info( "wet up:" + up + "  force:" + force + " velocity:" + velocity );

                    // Shut off any vertical motion
                    if( up == 0 ) {
                        force.y = 0; // kill vertical motion
                    }

                    force.multLocal( groundImpulse * 10 );

                    body.addForce( force );
                }
            }
        } else if( noGravity ) {
            // No gravity, so just hold the body still
            body.getLinearVelocity().set( 0, 0, 0 );
        } else {
            // With no up input the force's y is zeroed, so gravity alone drives rising and
            // falling.
            if( desiredFlatVelocity.lengthSq() > 0 ) {
                force.set( desiredFlatVelocity ).subtractLocal( velocity );

                // Might need know the ground velocity, if any
                force.addLocal( groundVelocity );

                // Shut off any vertical motion
                if( desiredFlatVelocity.y == 0 ) {
                    force.y = 0; // kill vertical motion
                }

                force.multLocal( groundImpulse * 10 );

                // Climbs only when not jumping and when every blocking side contact this step was
                // at or below the body origin.
                if( !isJumping && autoclimb && highestSideContact <= 0 ) {
                    // Push upward to climb over the side contact
                    double mass = 1 / body.getInverseMass();
                    force.y += climbForce * mass;
                    isClimbing = true;
                }

                body.addForce( force );
            }

            // A jump starts only while isJumping is false. With autoBounce, holding jump jumps
            // again after landing, because isJumping clears once descending.
            if( jump ) {

                // If canJump and we haven't been, then jump
                if( (isClimbing || canJump) && !isJumping ) {

                    if( log.isDebugEnabled() ) {
                        log.debug( "walk: -------------------JUMP!   velocity.y:" + velocity.y );
                    }

                    // This makes the jump feel like it's
                    // always the same height
                    // If the ground is moving under us we jump relative to it.
                    velocity.y = groundVelocity.y; // off to a clean start
                    velocity.y += jumpForce;
                    isJumping = true;
                }
            } else {

                // Releasing jump while rising caps upward speed at 2 above the ground. For
                // example, rising at 7 drops to 2.
                if( shortJumps && isJumping && verticalVelocity > 0 ) {
                    // Then we're cutting it short
                    if( log.isDebugEnabled() ) {
                        log.debug( "walk: ---------------KILL JUMP!" );
                    }
                    velocity.y = Math.min( velocity.y, groundVelocity.y + 2 );
                }
                isJumping = false;
            }

            if( isJumping && log.isDebugEnabled() ) {
                log.debug( "walk:  y velocity:" + verticalVelocity );
            }

            if( autoBounce && isJumping && verticalVelocity <= 0 ) {
                // Then we're on the way down
                isJumping = false;
                if( log.isDebugEnabled() ) {
                    log.debug( "walk: ---------------Jump done, faling." );
                }
            }
        }

        // During a drag the swing is posed directly: xDrag is the time and yDrag the mix.
        if( drag1 && animPump != null ) {
            animPump.setCurrentAction( "Swing", 0 );
            animPump.setTime( xDrag );
            rigShape.setMix( "Swing", yDrag );
            rigShape.update();
        } else if( animPump != null && step > 0 ) {
            // Update the animation, if any
            String action = "Idle";
            double animSpeed = 1;

            // TODO: if up is not zero anymore then we may need to adjust the verticalVelocity so we
            //       can determine walking or just falling...

            double effectiveSpeed;
            // Any vertical motion over 0.01 plays as idle.
            if( Math.abs( verticalVelocity ) > 0.01 ) {
                effectiveSpeed = 0;  // effectively idle in a fall
            } else {
                // Calculate our effective speed in the facing direction
                // So effective speed is character speed minus the ground
                // (foot) speed on the walk direction
                walkVelocity.set( velocity );
                walkVelocity.subtractLocal( groundVelocity );

                // When wet, the y counts too.
                if( !wet ) {
                    walkVelocity.y = 0;
                }
                effectiveSpeed = walkVelocity.length();

                // The sign marks motion against the heading.
                if( walkVelocity.dot( flatDir ) < 0 ) {
                    effectiveSpeed = -effectiveSpeed;
                }
            }

            // Each step halves the gap to the new sample. For example, 2 then 0 gives 1, then 0.5.
            // The first nonzero sample after zero is taken whole.
            if( effectiveSpeed != 0 && averageWalkSpeed == 0 ) {
                averageWalkSpeed = effectiveSpeed;
            } else {
                averageWalkSpeed = (averageWalkSpeed + effectiveSpeed) / 2;
            }

            double moveThreshold = Math.abs( averageWalkSpeed );

            // Under 0.001 is idle, under 1.8 is walk, and anything faster is jog.
            if( moveThreshold < 0.001 ) {
                // then just do the default idle
            } else if( moveThreshold < 1.8 ) {
                action = "Walk";

                // This is a weird calculation but we need to run animSpeed with the walk
                animSpeed = 9 * (averageWalkSpeed / 2);
            } else {
                action = "Jog";
                animSpeed = averageWalkSpeed;
            }

            if( action != null ) {
                animPump.setCurrentAction( action, animSpeed );
                animPump.update( step );
                rigShape.update();
            }
        }

        body.wakeUp( true );

        invalidateCollisionData();

        // Update our location, if needed
        if( frameTime > nextSpawnUpdateTime ) {

            // We're often going to want newer information than
            // this so we'll do it ourselves even if there is a SpawnPosition system
            nextSpawnUpdateTime = frameTime + updateInterval;

            // Written here rather than only by a spawn position system, so the stored position
            // stays recent.
            Vec3d wPos = body.shape.getWorldShapeOrigin( body );
            ed.setComponent( player, new SpawnPosition( GameConstants.PHYSICS_GRID, wPos, body.orientation ) );
        }
    }


}
