/*
 * Serializes a WallInfluencer to a fixed-width bit stream and reads it back. The stream holds an
 * 8-bit version, then the start and end corners, then height, the inner and outer radius, type,
 * fluid level and fluid type. Because the fields carry no tags, read must consume them in exactly
 * the order and widths that write produces. One record is 8 + 2*(32+10+32) + 7+7+7+4+10+8 = 199
 * bits.
 */
package zenratia.world.cave;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WallInfluencerProtocol implements ObjectProtocol<WallInfluencer> {

    static Logger log = LoggerFactory.getLogger(WallInfluencerProtocol.class);

    /**
     * Each constant sets a field's width on the wire. An n-bit field holds at most 2^n distinct
     * values; for example, Y_BITS of 10 allows 1024 heights.
     */
    public static final int X_BITS = 32;
    public static final int Y_BITS = 10;
    public static final int Z_BITS = 32;
    public static final int RADIUS_BITS = 7;
    public static final int HEIGHT_BITS = 7;
    public static final int TYPE_BITS = 4;
    public static final int FLUID_LEVEL_BITS = 10;
    public static final int FLUID_TYPE_BITS = 8;

    private int version = 0;

    public WallInfluencerProtocol() {
    }

    public int getProtocolVersion() {
        return version;
    }

    @Override
    public void write( WallInfluencer data, BitOutputStream out ) throws IOException {
        // The version is written but never checked on read, so it only reserves the first byte of
        // the record.
        out.writeBits( version, 8 );

        Vec3i start = data.getStart();
        Vec3i end = data.getEnd();

        out.writeBits( start.x, X_BITS );
        out.writeBits( start.y, Y_BITS );
        out.writeBits( start.z, Z_BITS );

        out.writeBits( end.x, X_BITS );
        out.writeBits( end.y, Y_BITS );
        out.writeBits( end.z, Z_BITS );

        out.writeBits( data.getHeight(), HEIGHT_BITS );
        out.writeBits( data.getInnerRadius(), RADIUS_BITS );
        out.writeBits( data.getOuterRadius(), RADIUS_BITS );
        out.writeBits( data.getType(), TYPE_BITS );

        out.writeBits( data.getFluidLevel(), FLUID_LEVEL_BITS );
        out.writeBits( data.getFluidType(), FLUID_TYPE_BITS );
    }

    /**
     * Rebuilds the influencer by mirroring write field by field. Changing any width or order on
     * one side alone shifts every later field.
     */
    @Override
    public WallInfluencer read( BitInputStream in ) throws IOException {
        // Protocol version, currently unused
        in.readBits( 8 );

        int x = in.readBits( X_BITS );
        int y = in.readBits( Y_BITS );
        int z = in.readBits( Z_BITS );
        Vec3i start = new Vec3i(x, y, z);

        x = in.readBits( X_BITS );
        y = in.readBits( Y_BITS );
        z = in.readBits( Z_BITS );
        Vec3i end = new Vec3i(x, y, z);

        int height = in.readBits( HEIGHT_BITS );
        int inner = in.readBits( RADIUS_BITS );
        int outer = in.readBits( RADIUS_BITS );
        // A 4-bit type and an 8-bit fluid type are narrowed to byte to match the WallInfluencer
        // constructor.
        byte type = (byte)in.readBits( TYPE_BITS );
        int fluidLevel = in.readBits( FLUID_LEVEL_BITS );
        byte fluidType = (byte)in.readBits( FLUID_TYPE_BITS );

        return new WallInfluencer( start, end, height, inner, outer, type,
                                   fluidLevel, fluidType );
    }
}
