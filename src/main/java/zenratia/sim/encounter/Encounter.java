package zenratia.sim.encounter;

import com.simsilica.sim.SimTime;

/**
 * A running effect owned by a generator, which releases it once update returns false.
 */
public interface Encounter {

    /**
     * Sim time at which the encounter is expected to end; neighbors use it to schedule their next
     * attempt.
     */
    public long getEnd();

    /**
     *  Can be asked periodically to update the encounter with the 
     *  new time.  If the encounter has not completed then it
     *  returns true and the call will be repeated.  Otherwise it returns
     *  false and is then released.
     */
    public boolean update( SimTime time );
    
    public void release();
}
