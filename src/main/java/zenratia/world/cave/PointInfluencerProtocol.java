/*
 * Writes a PointInfluencer to a bit stream and reads it back as a fixed sequence of fields: an
 * 8-bit version, then the point's x, y and z, the inner and outer radii, the type, the fluid level
 * and the fluid type, each with its own bit width. read must consume the fields in exactly the
 * order and widths that write emits, so changing any constant or the field order breaks streams
 * already written.
 */
package zenratia.world.cave;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides serialization support for the point influencer.  May be
 *  able to use standard java serialization for this.
 *
 */
public class PointInfluencerProtocol implements ObjectProtocol<PointInfluencer> {
    static Logger log = LoggerFactory.getLogger( PointInfluencerProtocol.class );
     
    public static final int X_BITS = 32;
    /**
     * Ten bits cover 0 to 1023, so a point's y must lie in that range; the influencers only carve
     * up to 640.
     */
    public static final int Y_BITS = 10;
    public static final int Z_BITS = 32;
    /**
     * Both radii use this width, so each must be 0 to 127.
     */
    public static final int RADIUS_BITS = 7;
    public static final int TYPE_BITS = 4;
    public static final int FLUID_LEVEL_BITS = 10;
    public static final int FLUID_TYPE_BITS = 8;
              
    private int version = 0;
     
    public PointInfluencerProtocol() {
    }
     
    public int getProtocolVersion() {
    return version;
    }
     
    public void write( PointInfluencer data, final BitOutputStream out ) throws IOException {
    out.writeBits( version, 8 );
     
    Vec3i point = data.getPoint();
     
    out.writeBits( point.x, X_BITS );
    out.writeBits( point.y, Y_BITS );
    out.writeBits( point.z, Z_BITS );
     
    out.writeBits( data.getInnerRadius(), RADIUS_BITS );
    out.writeBits( data.getOuterRadius(), RADIUS_BITS );
     
    out.writeBits( data.getType(), TYPE_BITS );
    out.writeBits( data.getFluidLevel(), FLUID_LEVEL_BITS );
    out.writeBits( data.getFluidType(), FLUID_TYPE_BITS );
    }
     
    public PointInfluencer read( final BitInputStream in ) throws IOException {
    // The version is read but not checked
    int version = in.readBits( 8 );
     
    int x = in.readBits( X_BITS );
    int y = in.readBits( Y_BITS );
    int z = in.readBits( Z_BITS );
     
    Vec3i point = new Vec3i( x, y, z );
     
    int inner = in.readBits( RADIUS_BITS );
    int outer = in.readBits( RADIUS_BITS );
     
    byte type = (byte)in.readBits( TYPE_BITS );
    int fluidLevel = in.readBits( FLUID_LEVEL_BITS );
    // The 8-bit value 0 to 255 becomes a byte, so values above 127 turn negative, matching the
    // constructor's own narrowing cast.
    byte fluidType = (byte)in.readBits( FLUID_TYPE_BITS );
         
    return new PointInfluencer( point, inner, outer, type, fluidLevel, fluidType );
    }
}
