/*
 * Encounter logic that a zone updates each tick and releases on expiry.
 */
package zenratia.sim.encounter;

import com.simsilica.sim.SimTime;

public interface EncounterGenerator {
    boolean isValid();
    void update( SimTime time );
    void release();
}
