// Stand-in for the maker's physics extension: the spawn position component, written from this project's callers.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Where an entity's body is (re)created: a location and orientation in
 *  the given grid's world space.  It persists with the world.
 */
public class SpawnPosition implements EntityComponent, PersistentComponent {

    private Vec3d location;
    private Quatd orientation;

    private SpawnPosition() {
    }

    public SpawnPosition( Grid grid, Vec3d location ) {
        this(grid, location, new Quatd());
    }

    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        // This stub ignores grid; the real class keeps the location's cell.
        this.location = location.clone();
        this.orientation = new Quatd().set(orientation);
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "SpawnPosition[" + location + ", " + orientation + "]";
    }
}
