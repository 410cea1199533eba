/*
 * Encodes a road section as a fixed run of bit fields and decodes it back. The fields are an 8-bit
 * version, the start and end coordinates, then width and type. The stream carries no tags or
 * lengths, so read must consume the fields in exactly the order and widths that write emits them.
 */
package zenratia.world.path;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoadSectionProtocol implements ObjectProtocol<RoadSection> {

    static Logger log = LoggerFactory.getLogger(RoadSectionProtocol.class);

    /**
     * These per-field bit widths are shared by write and read, and changing one changes the wire
     * layout for both sides. Each endpoint takes 32 + 10 + 32 = 74 bits, so a whole section is 8 +
     * 148 + 7 + 8 = 171 bits.
     */
    public static final int X_BITS = 32;
    public static final int Y_BITS = 10;
    public static final int Z_BITS = 32;
    public static final int TYPE_BITS = 8;
    public static final int WIDTH_BITS = 7;

    private int version = 0;

    public RoadSectionProtocol() {}

    public int getProtocolVersion() {
        return version;
    }

    @Override
    public void write(RoadSection data, BitOutputStream out) throws IOException {
        out.writeBits(version, 8);

        Vec3i start = data.getStart();
        Vec3i end = data.getEnd();

        out.writeBits(start.x, X_BITS);
        out.writeBits(start.y, Y_BITS);
        out.writeBits(start.z, Z_BITS);

        out.writeBits(end.x, X_BITS);
        out.writeBits(end.y, Y_BITS);
        out.writeBits(end.z, Z_BITS);

        // Width goes before type here, and read takes them back in that same order.
        out.writeBits(data.getWidth(), WIDTH_BITS);
        out.writeBits(data.getType(), TYPE_BITS);
    }

    @Override
    public RoadSection read(BitInputStream in) throws IOException {
        // The version is read only to step past it and is never checked, so every stream is
        // decoded with the current layout.
        in.readBits(8);

        int x = in.readBits(X_BITS);
        int y = in.readBits(Y_BITS);
        int z = in.readBits(Z_BITS);
        Vec3i start = new Vec3i(x, y, z);

        x = in.readBits(X_BITS);
        y = in.readBits(Y_BITS);
        z = in.readBits(Z_BITS);
        Vec3i end = new Vec3i(x, y, z);

        int width = in.readBits(WIDTH_BITS);
        int type = in.readBits(TYPE_BITS);

        return new RoadSection(start, end, width, type);
    }
}
