// Stand-in for the maker's body position tracking: an entity's live location, written from this project's callers.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  A component whose one instance stays on a body's entity and is kept up
 *  to date by the physics system: getLastLocation() gives the location
 *  (the body's shape origin) after the latest physics frame, or null before
 *  the first.  It is not saved with the world.  Safe to read from any thread.
 */
public class BodyPosition implements EntityComponent {

    private volatile Vec3d lastLocation;

    public BodyPosition() {
    }

    /**
     *  Records a copy of the location.
     */
    public void setLastLocation( Vec3d location ) {
        this.lastLocation = location.clone();
    }

    public Vec3d getLastLocation() {
        return lastLocation;
    }

    @Override
    public String toString() {
        return "BodyPosition[" + lastLocation + "]";
    }
}
