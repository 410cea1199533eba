/*
 * Encodes a LineInfluencer as a fixed-width bit record and rebuilds it from one. write emits an
 * 8-bit version, then the start and end coordinates, both radii, the type, the fluid level and the
 * fluid type. read consumes the same fields in the same order and passes them to the full
 * LineInfluencer constructor. Each record is 8 + 2 × 74 + 36 = 192 bits, or 24 bytes.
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
 *  Serialization protocol for line influencers
 */
public class LineInfluencerProtocol implements ObjectProtocol<LineInfluencer> {

    static Logger log = LoggerFactory.getLogger(LineInfluencerProtocol.class);

    /**
     * write and read share these widths, so changing one changes the layout on both sides, and
     * records saved with the old widths will no longer parse. Y gets 10 bits, which is 1024
     * values, and each radius gets 7 bits, which is 128 values.
     */
    public static final int X_BITS = 32;
    public static final int Y_BITS = 10;
    public static final int Z_BITS = 32;
    public static final int RADIUS_BITS = 7;
    public static final int TYPE_BITS = 4;
    public static final int FLUID_LEVEL_BITS = 10;
    public static final int FLUID_TYPE_BITS = 8;
 
    /**
     * This is the only value written as the first 8 bits of each record.
     */
    private int version = 0;

    public int getProtocolVersion() {
        return version;
    }

    @Override    
    public void write( LineInfluencer data, BitOutputStream out ) throws IOException {
        // All our protocols write their version so that they can be
        // made backwards compatible if they need to be.  Unlike things
        // that have to go over the wire, we're writing these, some of which
        // could be saved.
        out.writeBits(version, 8);
                
        Vec3i start = data.getStart();
        Vec3i end = data.getEnd();
        out.writeBits(start.x, X_BITS);
        out.writeBits(start.y, Y_BITS);
        out.writeBits(start.z, Z_BITS);
        
        out.writeBits(end.x, X_BITS);
        out.writeBits(end.y, Y_BITS);
        out.writeBits(end.z, Z_BITS);
        
        out.writeBits(data.getInnerRadius(), RADIUS_BITS);
        out.writeBits(data.getOuterRadius(), RADIUS_BITS); 
        out.writeBits(data.getType(), TYPE_BITS);
        out.writeBits(data.getFluidLevel(), FLUID_LEVEL_BITS);
        out.writeBits(data.getFluidType(), FLUID_TYPE_BITS);
    }
    
    @Override    
    public LineInfluencer read( BitInputStream in ) throws IOException {
        // Protocol version
        in.readBits(8);
        
        // The version bits read just above are discarded, so every record is decoded with the
        // current field layout.
        int x = in.readBits(X_BITS);
        int y = in.readBits(Y_BITS);
        int z = in.readBits(Z_BITS);
        Vec3i start = new Vec3i(x, y, z);
        x = in.readBits(X_BITS);
        y = in.readBits(Y_BITS);
        z = in.readBits(Z_BITS);
        Vec3i end = new Vec3i(x, y, z);
        int inner = in.readBits(RADIUS_BITS);
        int outer = in.readBits(RADIUS_BITS);
        byte type = (byte)in.readBits(TYPE_BITS);        
        int fluidLevel = in.readBits(FLUID_LEVEL_BITS);
        byte fluidType = (byte)in.readBits(FLUID_TYPE_BITS);
        
        // The constructor throws IllegalArgumentException when the decoded start equals the
        // decoded end.
        return new LineInfluencer(start, end, inner, outer, type, fluidLevel, fluidType);
    }
}
