/*
 * Declares a morphology that exposes an integer bounding box, a center point, a tile intersection
 * test and a type byte with named subtract and add values.
 */
package zenratia.world.cave;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.morph.Morphology;

public interface Influencer extends Morphology {
    public static final byte TYPE_SUBTRACT = 0;
    public static final byte TYPE_ADD = 1;
 
    public Vec3i getMin();

    public Vec3i getMax();
 
    public Vec3d getCenter();

    public boolean intersects(TileId tileId);

    public byte getType();
}
