package zenratia.sim.ai;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.sim.AnimPump;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This class updates the rig shape to look and feel right based on
 *  current movement and external forces.
 *
 */
public class RigAnimator {

    static Logger log = LoggerFactory.getLogger(RigAnimator.class);
    
    private RigShape rigShape;
    
    private AnimPump animPump;
    
    // Just a smoothy
    private double averageWalkSpeed = 0;
    private String defaultAction = "Idle"; 
    
    public RigAnimator( RigShape rigShape ) {
        this.rigShape = rigShape;
        
        // Starts in Idle and updates the shape once so it has a valid pose before the first
        // update().
        this.animPump = new AnimPump(rigShape, null);
        animPump.setCurrentAction("Idle", 1);
        rigShape.update();
    }

    public void setDefaultAction( String defaultAction ) {
        this.defaultAction = defaultAction;
    }    
    
    public String getDefaultAction() {
        return defaultAction;
    }    
        
    public void update( AgentMovementInput input, Vec3d actualVelocity, boolean onGround, double step ) {
        // Zero or negative steps are ignored so the smoothing and animation never advance on an
        // empty frame.
        if( step <= 0 ) {
            return;
        }
        
        // Set the animation playback with the desired speed.
        String action = defaultAction;
        double animSpeed = 1;        
        
        double effectiveSpeed;
        if( !onGround ) {
            // Then we need to fall down... use the run animation
            // at half playback speed
            effectiveSpeed = 0;
            action = "Run"; 
            animSpeed = 0.5;
        } else {
            // Ignore the y axis... only take walking speeds
            Vec3d walkVelocity = actualVelocity.clone();
            walkVelocity.y = 0;
            effectiveSpeed = walkVelocity.length();
        }          
                
        
        // Starting from rest, the average jumps straight to the first nonzero speed instead of
        // ramping up from 0.
        if( effectiveSpeed != 0 && averageWalkSpeed == 0  ) {
            averageWalkSpeed = effectiveSpeed;
        } else {
            
            // Exponential smoothing, weight 1/5 to the new sample: average 1.0 and speed 0 give
            // 0.8.
            averageWalkSpeed = ((averageWalkSpeed * 4) + effectiveSpeed) / 5;
        }
        if( log.isTraceEnabled() ) {
            log.trace(String.format("averageWalkSpeed: %.04f  effectiveSpeed: %.04f", averageWalkSpeed, effectiveSpeed));        
        }
            
        double mag = Math.abs(averageWalkSpeed);
        // Below 0.01 the chosen action stays as set above: the default action, or Run at half
        // speed while airborne.
        if( mag < 0.01 ) {
            // Then we have stopped... we should slow the animation
            // down to default but it may take a while as our momentum
            // winds down.
        } else {
            // Check the actual speed instead of just key state
            if( mag <= 0.7 ) {
                // walk...
                action = "Walk";
                // Walk plays at twice its ratio to 0.7: speed 0.35 gives playback 1.0, speed 0.7
                // gives 2.0.
                animSpeed = 2 * (averageWalkSpeed / 0.7);
            } else if( mag < 5 ) {
                // run...
                action = "Run";
                // Speeds of 5 or more match neither branch and keep the default action at speed 1.
                animSpeed = averageWalkSpeed / 0.7;
            }
        }
        if( log.isTraceEnabled() ) {
            log.trace("     action:" + action + "   animSpeed:" + animSpeed);
        }
        if( action != null ) {
            animPump.setCurrentAction(action, animSpeed);
            animPump.update(step);
            
            // Still need to update the shape itself.
            // But maybe that's okay... in another view we
            // might not even calculate indices and vertex positions.
            rigShape.update();
        }
    }
}
