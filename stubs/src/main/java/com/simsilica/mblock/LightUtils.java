// Stand-in for the maker's block library: packing of light cell values, written from this project's callers.
package com.simsilica.mblock;

/**
 *  Packs and unpacks light cell values: local (block) light 0..15 in
 *  bits 0-3 and sun light 0..15 in bits 4-7.
 */
public class LightUtils {

    public static int toLight( int sun, int local ) {
        return ((sun & 0xf) << 4) | (local & 0xf);
    }

    public static int sun( int light ) {
        return (light >> 4) & 0xf;
    }

    public static int localLight( int light ) {
        return light & 0xf;
    }

    /**
     *  The effective light: the brighter of sun and local light.
     */
    public static int getLight( int light ) {
        return Math.max(sun(light), localLight(light));
    }
}
