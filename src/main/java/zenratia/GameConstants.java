package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;

/**
 *  Constants shared across the game's systems.
 */
public class GameConstants {

    /**
     * The grid that physics positions are kept in: 32 cells a side, like a leaf.
     */
    public static final Grid PHYSICS_GRID = new Grid(32, 32, 32);

    /**
     * The acceleration of gravity on bodies, in cells a second squared.
     */
    public static final Vec3d DEFAULT_GRAVITY = new Vec3d(0, -20, 0);

    /**
     * The weaker acceleration of gravity on bodies in water.
     */
    public static final Vec3d WATER_GRAVITY = new Vec3d(0, -2, 0);
}
