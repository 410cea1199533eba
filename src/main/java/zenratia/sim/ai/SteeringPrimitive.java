package zenratia.sim.ai;

/**
 *  Behaviors are built out of simpler primitives like wander and arrive.
 *  This interface just describes one of them.
 *  For now they are entirely stateless on a persistance level but likely
 *  stateful as a practical matter.
 *  
 */
public interface SteeringPrimitive {

    /**
     *  Fills in the input values as appropriate.  Returns true if any
     *  changes were made and false if there is to be no update or any
     *  times/steps to be logged... the primitive for example might be "done".
     *  <p>AbstractAgents should add no control forces when false is returned.</p> 
     */
    public boolean calculateSteering( AgentMovementInput movement );
}
