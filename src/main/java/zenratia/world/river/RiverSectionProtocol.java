/*
 * Encodes a river section as fixed-width bit fields and decodes it back. The fields are an 8-bit
 * version, the start and end coordinates, then depth, influence and width. The order of read
 * matches write field for field.
 */
package zenratia.world.river;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *  A specialized protocol to encode river sections.
 *    
 */
public class RiverSectionProtocol implements ObjectProtocol<RiverSection> {
    
    static Logger log = LoggerFactory.getLogger(RiverSectionProtocol.class);

    /**
     * Bit widths shared by write and read. Depth, influence and width take 6, 8 and 7 bits, so
     * each section is 8 + 2 * 74 + 21 = 177 bits.
     */
    public static final int X_BITS = 32;
    public static final int Y_BITS = 10;
    public static final int Z_BITS = 32;
    public static final int DEPTH_BITS = 6;
    public static final int INFLUENCE_BITS = 8;
    public static final int WIDTH_BITS = 7;

    private int version = 0;

    public RiverSectionProtocol() {
    }

    public int getProtocolVersion() {
        return version;
    }

    @Override
    public void write( RiverSection s, BitOutputStream out ) throws IOException {
        out.writeBits(version, 8);
        
        Vec3i start = s.getStart();
        Vec3i end = s.getEnd();
        
        out.writeBits(start.x, X_BITS);
        out.writeBits(start.y, Y_BITS);
        out.writeBits(start.z, Z_BITS);
        
        out.writeBits(end.x, X_BITS);
        out.writeBits(end.y, Y_BITS);
        out.writeBits(end.z, Z_BITS);
        
        // Depth, influence and width are written in the same order as the RiverSection constructor
        // arguments that read later rebuilds.
        out.writeBits(s.getDepth(), DEPTH_BITS);
        out.writeBits(s.getInfluence(), INFLUENCE_BITS);
        out.writeBits(s.getWidth(), WIDTH_BITS);            
    }

    @Override
    public RiverSection read( BitInputStream in ) throws IOException {
        // The version is consumed only to advance the stream and is not compared against anything.
        in.readBits(8);
        
        int x = in.readBits(X_BITS);
        int y = in.readBits(Y_BITS);
        int z = in.readBits(Z_BITS);
        Vec3i start = new Vec3i(x, y, z);
        
        x = in.readBits(X_BITS);
        y = in.readBits(Y_BITS);
        z = in.readBits(Z_BITS);
        Vec3i end = new Vec3i(x, y, z);
        
        int depth = in.readBits(DEPTH_BITS);
        int influence = in.readBits(INFLUENCE_BITS);
        int width = in.readBits(WIDTH_BITS);
        
        return new RiverSection(start, end, depth, influence, width);            
    }
}
