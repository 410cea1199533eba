package zenratia.sim.ai;

import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A simple structure that holds the inputs to a player's
 *  motor data.  In this case, it's basically just a requested
 *  movement.
 */
public class AgentMovementInput {

    static Logger log = LoggerFactory.getLogger(AgentMovementInput.class);

    /**
     * ContactAvoidance writes its turn into x and its forward speed into z.
     */
    public Vec3d move = new Vec3d();

    public AgentMovementInput() {
    }

    /**
     *  Sets all of the fields to their default values.
     *  (i.e. no movement)
     */
    public void clear() {
        move.set(0, 0, 0);
    }
}
