/*
 * Turns a WaterBody into a bit stream and back: write emits an 8-bit protocol version, then each
 * field at a fixed bit width, and read takes them back in exactly the same order and widths, so
 * the two methods must change together.
 */
package zenratia.world.river;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaterBodyProtocol implements ObjectProtocol<WaterBody> {
		
	/**
	 * Field widths set the layout of the stream; a changed width shifts every field after it, so
	 * data written with other widths reads back wrong.
	 */
	public static final int X_BITS = 32;
	public static final int Y_BITS = 10;
	public static final int Z_BITS = 32;
	public static final int TYPE_BITS = 8;
	/**
	 * A width of n bits leaves room for 2^n values, so depth has 64 (such as 0 to 63), radius 256,
	 * and influence 1024.
	 */
	public static final int DEPTH_BITS = 6;
	public static final int RADIUS_BITS = 8;
	public static final int INFLUENCE_BITS = 10;
	public static final int CARVE_RADIUS_BITS = 8;
	public static final int CARVE_INFLUENCE_BITS = 10;
	public static final int VARIATION_BITS = 8;

	/**
	 * Written as the first 8 bits of every object.
	 */
	private int version = 0;
		
	static Logger log = LoggerFactory.getLogger( WaterBodyProtocol.class );

	public WaterBodyProtocol() {
	}

	public int getProtocolVersion() {
		return version;
	}
	
	@Override
	public void write( WaterBody data, BitOutputStream out ) throws IOException {
		out.writeBits( version, 8 );  // protocol version id
		out.writeBits( data.getType(), TYPE_BITS );
		Vec3i center = data.getCenter();
		out.writeBits( center.x, X_BITS );  // Want at least this much range
		out.writeBits( center.y, Y_BITS );
		out.writeBits( center.z, Z_BITS );
		out.writeBits( data.getDepth(), DEPTH_BITS ); 
		out.writeBits( data.getRadius(), RADIUS_BITS );
		out.writeBits( data.getInfluence(), INFLUENCE_BITS );
		// An elevation, so it gets Y_BITS like center.y, and read mirrors it. Because
		// getCarveElevation is called, values below 128 are stored already shifted, so they read
		// back within 128..1023 and the shift is not applied again.
		out.writeBits( data.getCarveElevation(), Y_BITS );  // always relative
		out.writeBits( data.getCarveRadius(), CARVE_RADIUS_BITS ); 
		out.writeBits( data.getCarveInfluence(), CARVE_INFLUENCE_BITS );
		out.writeBits( data.getVariation(), VARIATION_BITS );
	}

	@Override
	public WaterBody read( BitInputStream in ) throws IOException {
		// The first 8 bits are the version written by write; they must be consumed before the
		// fields.
		int version = in.readBits(8);  // version id
		int type = in.readBits(TYPE_BITS);
		int x = in.readBits(X_BITS);
		int y = in.readBits(Y_BITS);
		int z = in.readBits(Z_BITS);
		Vec3i center = new Vec3i( x, y, z );
		int depth = in.readBits(DEPTH_BITS);
		int radius = in.readBits(RADIUS_BITS);
		int influence = in.readBits(INFLUENCE_BITS);
		int carveElevation = in.readBits(Y_BITS);
		int carveRadius = in.readBits(CARVE_RADIUS_BITS);
		int carveInfluence = in.readBits(CARVE_INFLUENCE_BITS);
		int variation = in.readBits(VARIATION_BITS);
		
		// carveElevation is passed as stored, so a value shifted by the getter during write stays
		// at 128 or above.
		return new WaterBody( type, center, depth, radius, influence, 
							  carveElevation, carveRadius, carveInfluence, variation );
	}
}
