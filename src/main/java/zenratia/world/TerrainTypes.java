/*
 * Defines the layout of the one-byte terrain type: base material in bits 0-2, foliage level in
 * bits 3-4, wetness level in bits 5-6 and a frozen flag in bit 7. The FOLIAGE and WET constants
 * are already shifted into place, while the getters return plain levels from 0 to 3 and the
 * setters take them.
 */
package zenratia.world;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerrainTypes {

    static Logger log = LoggerFactory.getLogger(TerrainTypes.class);

    public static final byte TYPE_SAND = 0x00;
    public static final byte TYPE_DIRT = 0x01;
    public static final byte TYPE_STONE1 = 0x02;
    public static final byte TYPE_STONE2 = 0x03;
    public static final byte TYPE_STONE3 = 0x04;
    public static final byte TYPE_STONE4 = 0x05;
    public static final byte TYPE_STONE5 = 0x06;
    public static final byte TYPE_ICE = 0x07;

    public static final byte FOLIAGE0 = 0x00;
    public static final byte FOLIAGE1 = 0x08;
    public static final byte FOLIAGE2 = 0x10;
    public static final byte FOLIAGE3 = 0x18;

    public static final byte WET0 = 0x00;
    public static final byte WET1 = 0x20;
    public static final byte WET2 = 0x40;
    public static final byte WET3 = 0x60;

    public static final byte FROZEN = (byte)0x80;

    public static int getBaseType( int type ) {
        return type & 0x7;
    }

    /**
     * Each setter clears only its own field and keeps the other bits. Levels outside 0 to 3 are
     * masked, so a level of 5 is stored as 1.
     */
    public static byte setBaseType( int current, int newType ) {
        int result = current & ~0x7;
        result |= (newType & 0x7);
        return (byte)result;
    }

    public static int getFoliageLevel( int type ) {
        return (type & 0x18) >> 3;
    }

    public static byte setFoliageLevel( byte current, int newLevel ) {
        int result = current & ~0x18;
        result |= ((newLevel & 0x3) << 3);
        return (byte)result;
    }

    public static int getWetnessLevel( int type ) {
        return (type & 0x60) >> 5;
    }

    public static byte setWetnessLevel( byte current, int newLevel ) {
        int result = current & ~0x60;
        result |= ((newLevel & 0x3) << 5);
        return (byte)result;
    }

    /**
     * Tests every bit above bit 6, so a type byte that has been sign-extended to a negative int,
     * such as (byte)0x80, reads as frozen.
     */
    public static boolean isFrozen( int type ) {
        return (type & ~0x7f) != 0;
    }

}
