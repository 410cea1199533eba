package zenratia.sim.ai;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Used by the Brain for information about its host.
 */
public interface Agent {
    public Vec3d getLocation();
    public Quatd getOrientation();
    /**
     * AgentDriver returns the body velocity minus the velocity of the ground it stands on.
     */
    public Vec3d getLinearVelocity();
}
