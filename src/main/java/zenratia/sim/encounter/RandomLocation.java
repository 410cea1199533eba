/*
 * Chooses a random cell of one kind in a zone, if any exist.
 */
package zenratia.sim.encounter;

import com.simsilica.mathd.Vec3i;

public interface RandomLocation {
    public boolean hasLocations( Zone zone );
    public Vec3i findLocation( Zone zone );
}
