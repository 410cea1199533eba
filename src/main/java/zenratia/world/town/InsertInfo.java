/*
 * Carries one insert's type name, location, size and facing, set at construction and read back
 * through getters.
 */
package zenratia.world.town;

import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertInfo implements Serializable {

    static Logger log = LoggerFactory.getLogger(InsertInfo.class);

    private static final long serialVersionUID = 42;

    private String type;
    /**
     * Kept as a byte, so facings outside -128..127 wrap in the constructor's cast (200 becomes
     * -56), and getFacing sign-extends it back to int.
     */
    private byte facing;
    private Vec3i location;
    private Vec3i size;

    public InsertInfo(String type, Vec3i location, Vec3i size) {
        // Defaults facing to -1, which the byte cast keeps unchanged.
        this(type, location, size, -1);
    }

    public InsertInfo(String type, Vec3i location, Vec3i size, int facing) {
        this.type = type;
        this.location = location;
        this.size = size;
        this.facing = (byte)facing;
    }

    public String getType() {
        return type;
    }

    public Vec3i getLocation() {
        return location;
    }

    public Vec3i getSize() {
        return size;
    }

    public int getFacing() {
        return facing;
    }

    public String toString() {
        return getClass().getSimpleName() + "[type:" + type + ", location:" + location
                + ", size:" + size + ", facing:" + facing + "]";
    }

}
