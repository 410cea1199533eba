package zenratia.sim.ai;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Todo:
 *  - put a framework in place for brains that can
 *    react to the environment... stopping to eat when hungry,
 *    being insterested in others... etc... this can be part of the
 *    overall behavior... might not even need it separated
 *  - set up flocking using the current state of the art
 *  - look at neural net with back propogation to see how easy it is
 *  
 *  Milling is pretty easy... should look at pathing... though pathing
 *  and mining a height map pose their own challenges.  Maybe look
 *  at climbing3... it's what we would need for AI anyway... but I don't
 *  have a tuned one... none are tuned. 
 *    
 *  
 */
public class Brain {

    static Logger log = LoggerFactory.getLogger(Brain.class);
    
    private EntityData ed;
    
    /**
     * Perception ranges are set here once, so every later near/far body query can rely on them
     * being initialized.
     */
    private AgentDriver agent;

    
    // If nobody told this guy to do anything else then he just idles.
    // This default behavior is used by the faller at the bottom so I'm
    // trying to keep the framework here generic.
    private Behavior defaultBehavior = Behaviors.constant(this, "Idle", SteeringPrimitives.scaleSpeed(SteeringPrimitives.wander(4, 1, .5), 0.25));
    
    
    private Behavior globalBehavior;

    
    private Behavior currentBehavior;
    
    private double hunger = 0;
    private double lonely = 0;
    
    private String name;
    
    // Just temporary
    private String behaviorName;
    
    public Brain( EntityData ed, AgentDriver agent ) {
        this.ed = ed;
        this.agent = agent;
        
        // Set up initial perception so it can be assumed
        // as initialized forever more
        agent.setNearPerception(new Vec3d(0, .25, 1), 3);
        agent.setFarPerception(new Vec3d(0, .25, 2), 6);
        
        // Eat stands still and drains hunger at five times the rate globalDrives adds it, so a session
        // started at hunger 60 lasts about 12 seconds of step.
        Behavior eat = new AbstractBehavior(this) {
        
            @Override
            public void start() {
                behaviorName = "Eat";
                    
                agent.setDefaultAction("Eat");
                agent.setSteering(SteeringPrimitives.constant(0, 0, 0));
            }

            @Override
            public boolean update( long frameTime, double step ) {
                hunger -= step * 5;
                // Returning false once hunger reaches zero makes update() fall back to the default
                // idle behavior.
                return hunger > 0;
            }
        };
        
        
        // Runs every update before the current behavior; it only adjusts drives and swaps the
        // current behavior, and always returns true.
        Behavior globalDrives = new Behavior() {

            private double flockCheck = 0;
            private Behavior lastFlock;
            
            @Override
            public void start() {
            }

            @Override
            public boolean update( long frameTime, double step ) {
                hunger += step;
                flockCheck += step;
                // Neighbours are checked every 5 seconds of accumulated step, not every frame; the
                // counter is zeroed rather than reduced, so leftover time is dropped.
                if( flockCheck > 5 ) {
                    flockCheck = 0;
                    
                    // Check to see if we have anyone that's near
                    List<RigidBody<EntityId, MBlockShape>> bodies = agent.queryNearBodies();
                    if( bodies.isEmpty() ) {
                        // Then we are feeling lonely
                        log.info(agent.getEntityId() + " is getting lonelier.");
                        lonely++;
                    } else {
                        // At least one body is on or nearish to us
                        lonely = 0;
                        // A nearby body while running something other than our own flock resets to
                        // default, which also cuts short an eat session started by the hunger > 10
                        // check.
                        if( lastFlock != getCurrentBehavior() ) {
                            // then we aren't part of a flock ourself, we
                            // might have just joined one
                            log.info(agent.getEntityId() + " canceling flock.");
                            setCurrentBehavior(null);
                        }
                    }
                }                
                 
                // Above 60, hunger wins over loneliness and no flock search happens this update.
                if( hunger > 60 ) {
                    setCurrentBehavior(eat);
                    return true;
                } else if( lonely > 5 ) {
                    log.info(agent.getEntityId() + " is very lonely:" + lonely);
                    // lastFlock matches only while the flock we created is still current; once
                    // limited() ends it, a new target is picked.
                    if( lastFlock != getCurrentBehavior() ) {
                        log.info(agent.getEntityId() + ":************** I'm lonely....");
                    
                        // Then we want to find someone to meander/flock with
                        // First check who is closest/visible
                        List<RigidBody<EntityId, MBlockShape>> bodies = agent.queryFarBodies();
                        RigidBody<EntityId, MBlockShape> found = null;
                        if( !bodies.isEmpty() ) {
                                    
                            RigidBody<EntityId, MBlockShape> nearest = null;
                            double minDist = Double.POSITIVE_INFINITY;                    
                            
                            RigidBody<EntityId, MBlockShape> nearestUs = null;
                            double minDistUs = Double.POSITIVE_INFINITY;
                            ShapeInfo ourShape = ed.getComponent(agent.getEntityId(), ShapeInfo.class);
                            
                            // Find the closest
                            Vec3d ourLoc = agent.getLocation();
                            // The nearest body of any shape is tracked separately from the nearest
                            // sharing our shape id, and the same-shape one is preferred.
                            for( RigidBody<EntityId, MBlockShape> b : bodies ) {
                                // We will prefer to flock with the same type though
                                // and prefer closer ones
                                double d1 = ourLoc.distanceSq(b.position);
                                if( d1 < minDist ) {
                                    nearest = b;
                                    minDist = d1;
                                }
                                if( d1 < minDistUs ) {
                                    // Assumes every far body and this agent carry a ShapeInfo; a
                                    // missing one throws here.
                                    ShapeInfo shape = ed.getComponent(b.id, ShapeInfo.class);                            
                                    if( shape.getShapeId() == ourShape.getShapeId() ) {
                                        nearestUs = b;
                                        minDistUs = d1;
                                    }
                                }
                            }
                            log.info("Nearest:" + nearest + "  nearestUs:" + nearestUs);
                            if( nearestUs != null ) {
                                found = nearestUs;
                            } else {       
                                found = nearest;
                            }
                        }
                        log.info("------------------------Found:" + found);
                        if( found != null ) {                        
                            // Create a flocking behavior to this body then
                            // because while it's tricky to get it right in all
                            // cases, it's pretty easy to get it right enough
                            // for the terrain we're using.
                            SteeringPrimitive go = SteeringPrimitives.arrive(agent, found.position, 1);
                            go = SteeringPrimitives.scaleSpeed(go, 0.5);
                            Behavior flock = Behaviors.constant(Brain.this, "Idle", go);
                            // limited() with 30 presumably ends the flock after a time, letting
                            // the next lonely check re-target.
                            flock = Behaviors.limited(flock, 30);
                            
                            ShapeInfo shape = ed.getComponent(found.id, ShapeInfo.class);
                            if( shape != null ) { 
                                behaviorName = "flock:" + shape.getShapeName(ed);
                            } else {                        
                                behaviorName = "flock:" + found.id.getId();
                            }
                            lastFlock = flock;
                            setCurrentBehavior(flock);
                        }
                    } else {
                        log.info(agent.getEntityId() + ":is already flocking");
                    }
                } else if( hunger > 10 ) {
                    // Loneliness comes first, so eating does not replace a lonely agent's flock.
                    setCurrentBehavior(eat);
                    return true;
                }
                
                return true;
            }

            @Override
            public void stop() {
            }            
        };
        globalBehavior = globalDrives;
    }

    public AgentDriver getAgent() {
        return agent;
    }

    /**
     * Skips the entity write when the name is unchanged, since update() rebuilds it every frame.
     */
    protected void setName( String name ) {
        if( Objects.equals(this.name, name) ) {
            return;
        }
        this.name = name;
        log.info("setName(" + name +")");
        ed.setComponent(agent.getEntityId(), new Name(name));
    }
    
    public void setCurrentBehavior( Behavior currentBehavior ) {
    
        // Early out for equal behaviors because needing to 
        // fill in the behavior object param is cumbersome for the
        // initial case.
        // i.e. limit an idle with eat behavior:s
        if( this.currentBehavior != null && this.currentBehavior == currentBehavior ) {
            return; 
        }
            
        if( this.currentBehavior != null ) {
            this.currentBehavior.stop();
        }
    
        // Null means the default behavior; behaviorName is only reset here because other behaviors
        // set their own name in start().
        if( currentBehavior == null ) {
            behaviorName = "default";
        }    
        this.currentBehavior = currentBehavior == null ? defaultBehavior : currentBehavior;
        if( this.currentBehavior != null ) {
            this.currentBehavior.start();
        }
    }
    
    public Behavior getCurrentBehavior() {
        return currentBehavior;
    }
    
    public void update( long frameTime, double step ) {
    
        if( globalBehavior != null ) {
            globalBehavior.update(frameTime, step);
        }
    
        // First update has no current behavior, so this installs the default before it is used
        // below.
        if( currentBehavior == null ) {
            setCurrentBehavior(null);
        }
        // A behavior returning false is stopped and replaced by the default.
        if( !currentBehavior.update(frameTime, step) ) {
            setCurrentBehavior(null);
        }
        
        // Print out our status  -- needs to be fixed so we can turn
        // it off later.
        String s = String.format("H:%.02f L:%.02f", hunger, lonely);
        // Status is published through the entity Name, e.g. "Eat:Eat:H:12.50 L:0.00".
        setName(behaviorName + ":" + agent.getDefaultAction() + ":" + s);
    }
}
