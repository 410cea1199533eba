package zenratia.world.town;

import com.simsilica.mathd.Vec3i;

/**
 *  One marker of an editor marker file: a location and a type, where
 *  types of 99 and up mark farms and lower ones fishing spots.
 */
public class Marker {

    private Vec3i location;
    /**
     * 99 and up marks a farm. Anything lower marks a fishing spot.
     */
    private int type;

    public Vec3i getLocation() {
        return location;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Marker[" + location + ", " + type + "]";
    }
}
