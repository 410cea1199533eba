package zenratia.sim.ai;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Need to make the server and client agree about movement.
 *  So needs to be simplistic.  Needs to be isolated from all 
 *  but the pieces it needs to work with.
 *  
 *  
 */
public class RigidBodyMover {

    static Logger log = LoggerFactory.getLogger(RigidBodyMover.class);
    
    private static final double HALF_PI = Math.PI / 2;
    private static final double TWO_PI = Math.PI * 2;
    
    private RigidBody<EntityId, MBlockShape> body;
    private double yaw;
    private double pitch;
    private double averageYaw;
    private int windowSize = 5;
    
    private double yawSpeed = TWO_PI;
    private double pitchSpeed = TWO_PI;    
    
    private Vec3d targetVelocity = new Vec3d();    
    private double maxSpeed = 2;
    private Vec3d force = new Vec3d();
    
    public RigidBodyMover( RigidBody<EntityId, MBlockShape>  body ) {
        this.body = body;
        
        // Set the view directions to defaults from the body
        // so we don't get any snapping at connect time.
        double[] angles = body.orientation.toAngles(null);
        yaw = angles[1];
        pitch = 0;
    }
    
    /**
     * Wraps by only one period, so a value more than a full range outside stays out of range.
     */
    private double wrap( double val, double min, double max ) {
        if( val < min ) {
            val += max - min;
        } else if( val > max ) {
            val -= max - min;
        }
        return val;
    }
    
    public void steer( AgentMovementInput input, Vec3d actualVelocity, boolean onGround, double step ) {
        
        // For now... our movement depends entirely on yaw and pitch 
        yaw += input.move.x * yawSpeed * step;
        yaw = wrap(yaw, 0, Math.PI * 2);
        pitch += input.move.y * pitchSpeed * step;
        // Pitch stops at straight up or down.
        pitch = Math.max(-HALF_PI, Math.min(HALF_PI, pitch));
        averageYaw = yaw; 
        
        // Set the rotation to the average yaw         
        body.orientation.fromAngles(pitch, averageYaw, 0);
        // Rotation is driven purely by yaw/pitch each step, so physics spin is cleared.
        body.setRotationalVelocity(0, 0, 0);
        
        // And apply the forward force until we reach the desired speed
        targetVelocity.set(0, 0, maxSpeed * input.move.z);
 
        // Rotating into world space is skipped for a zero vector, which is unchanged by rotation
        // anyway.
        if( targetVelocity.lengthSq() > 0 ) {
            body.orientation.mult(targetVelocity, targetVelocity);
        }
        force.set(targetVelocity).subtractLocal(actualVelocity);
        // Only horizontal force is applied; vertical motion is left to the physics.
        force.y = 0;
        if( force.lengthSq() > 0.0001 ) {
            // Force has a fixed magnitude of 100 in the direction of the velocity error, not
            // proportional to it; errors below 0.01 units/s add nothing.
            force.normalizeLocal().multLocal(100);
            body.addForce(force);
        }
    }
    
}
