package zenratia.sim.ai;

import com.simsilica.mathd.Vec3d;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Just grouping because Java doesn't do first-class functions very
 *  well or all that conveniently.
 *  
 */
public class SteeringPrimitives {

    static Logger log = LoggerFactory.getLogger(SteeringPrimitives.class);
    
    private static final double TWO_PI = Math.PI * 2;
    
    public static SteeringPrimitive constant( double x, double y, double z ) {
        return new Constant(x, y, z);
    }
    
    public static SteeringPrimitive wander( double distance, double radius, double rate ) {
        return wander(null, distance, radius, rate);
    }
    
    public static SteeringPrimitive wander( Random rand, double distance, double radius, double rate ) {
        return new Wander(rand, distance, radius, rate);
    }
    
    public static SteeringPrimitive arrive( AgentDriver agent, Vec3d location, double distance ) {
        return new Arrive(agent, location, distance);
    }

    public static SteeringPrimitive scaleSpeed( SteeringPrimitive delegate, double scale ) {
        return new ScaleSpeed(delegate, scale);
    }

    
    private static class Arrive implements SteeringPrimitive {
   
        private AgentDriver agent;
        private Vec3d target;
        private double distance;
        private double distanceSq;
        
        public Arrive( AgentDriver agent, Vec3d location, double distance ) {
            this.agent = agent;
            this.target = location;
            this.distance = distance;
            this.distanceSq = distance * distance;
        }
 
        public boolean calculateSteering( AgentMovementInput movement ) {
        
            // Aim for the location passed in...
            // +Z is the agent's current forward
            Vec3d dir = agent.getOrientation().mult(Vec3d.UNIT_Z);
            Vec3d left = agent.getOrientation().mult(Vec3d.UNIT_X);
            Vec3d loc = agent.getLocation();
            Vec3d relative = target.subtract(loc);
            // Returns false once inside the arrival distance, so limited/scaleSpeed wrappers see
            // it as done.
            if( relative.lengthSq() < distanceSq ) {
                // We've arrived
                return false;
            }
        
            double targetDistance = relative.length();
            Vec3d targetDir = relative.mult(1.0 / targetDistance);
            
            // Start thinking about slowing down
            if( targetDistance < 2 * distance ) {
                // We'll start linearly slowing down
                double scale = (targetDistance - distance) / distance;
                movement.move.z = 0.25 + scale * .75;
            } else {
                movement.move.z = 1;
            }
            
            // The dot of our facing with the target direction or a simple
            // +/- value if the dot is less than 0.
            // (Left is negative to turn toward positive directions. -1 means exactly -X.)
            double fwd = dir.dot(targetDir);
            double turn = left.dot(targetDir);
            
            // With the target behind, a full-rate turn replaces the proportional one so it does
            // not stall near the rear axis.
            if( fwd < 0 ) {
                // We're facing the wrong way
                if( turn != 0 ) {
                    turn = Math.signum(turn);
                } else {
                    turn = 1;
                }
                
                // Slow way down
                movement.move.z *= 0.25;
            }                      
            movement.move.x = turn;
            return true;
        }
    }

    private static class ScaleSpeed implements SteeringPrimitive {
        private SteeringPrimitive delegate;
        private double scale;
        public ScaleSpeed( SteeringPrimitive delegate, double scale ) {
            this.delegate = delegate;
            this.scale = scale;
        }
    
        public boolean calculateSteering( AgentMovementInput movement ) {
            if( delegate.calculateSteering(movement) ) {
                // Only forward speed is scaled; turning is left as the delegate set it.
                movement.move.z *= scale;
                return true;
            }
            return false;        
        }
    }
        
    private static class Constant implements SteeringPrimitive {
        private double x, y, z;
        public Constant( double x, double y, double z ) {
            this.x = x;
            this.y = y;
            this.z = z;
        } 
        
        public boolean calculateSteering( AgentMovementInput movement ) {
            movement.move.set(x, y, z);
            return true;
        }
    }
    
    private static class Wander implements SteeringPrimitive {
    
        private Random rand;
        private double distance;
        private double radius;
        private double rate;
        
        // The targets angle... the angle in the unit circle chosen last
        // and never reset.
        private double angle = 0;
        
        // Current seek target in local space
        private Vec3d seekTarget = new Vec3d();
        
        public Wander( Random rand, double distance, double radius, double rate )  {
            this.rand = rand;
            this.distance = distance;
            this.radius = radius;
            this.rate = rate;
        }
        
        protected void resetSeekTarget() {
            // And our local unit circle angle
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            
            // Wander is in local coordinates so when we compute
            // seek it should be computed from the current facing.
            seekTarget.set(0, 0, distance);
            // The seek point sits on a circle of radius around a point distance ahead, e.g. angle
            // 0 gives (0, 0, distance + radius).
            seekTarget.addLocal(sin * radius, 0, cos * radius);
        } 
        
        public boolean calculateSteering( AgentMovementInput movement ) {
            double r = rand != null ? rand.nextDouble() : Math.random();
            r -= 0.5;
            // Random drift in [-rate/2, rate/2) per call, wrapped once into 0..2pi.
            angle += r * rate;
        
            if( angle < 0 ) {
                angle += TWO_PI;
            } else if( angle > TWO_PI ) {
                angle -= TWO_PI;
            }
        
            // Reset our seek target to the new angle
            resetSeekTarget();
                        
            Vec3d dir = seekTarget.normalize();                
                 
            // Use the sign of the value for steering.
            // (Left is negative to turn toward positive directions. -1 means exactly -X.)
                        
            // Control the spin
            double turn = dir.x;
            // Only when radius exceeds distance can the seek point fall behind, making z negative.
            if( dir.z < 0 ) {
                // We're facing the wrong way... keep at least a
                // consistent spin direction until the back part
                // of the quadrant goes away.
                turn = Math.signum(dir.x);            
            } 
        
            // Reports a change only when turn moved more than 0.001; otherwise the previous input
            // is left untouched and false is returned.
            if( Math.abs(turn - movement.move.x) > 0.001 ) {
                movement.move.x = turn;
                // We'll always be walking forward
                movement.move.z = 1;
                return true;
            }
            return false;            
        }
    }
    
}
