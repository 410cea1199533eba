// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  One lookup in the seeded cell pattern shared by the cellular samplers:
 *  space is cut into unit cubes, each holding one feature point placed
 *  by hashing the seed with the cube's coordinates.  The same seed gives
 *  the same points in every cellular sampler, so their cells line up.
 *  Holds the distances to the nearest (f1) and second nearest (f2)
 *  feature points and the location of the nearest one.
 */
class CellSearch {

    private static final double BITS_21 = 1.0 / (1 << 21);

    double f1;
    double f2;
    double nearestX;
    double nearestY;
    double nearestZ;

    CellSearch( long seed, double x, double y, double z ) {
        int xi = (int)Math.floor(x);
        int yi = (int)Math.floor(y);
        int zi = (int)Math.floor(z);

        double d1 = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        for( int i = xi - 1; i <= xi + 1; i++ ) {
            for( int j = yi - 1; j <= yi + 1; j++ ) {
                for( int k = zi - 1; k <= zi + 1; k++ ) {
                    long h = hash(seed, i, j, k);
                    double px = i + (h & 0x1FFFFF) * BITS_21;
                    double py = j + ((h >>> 21) & 0x1FFFFF) * BITS_21;
                    double pz = k + ((h >>> 42) & 0x1FFFFF) * BITS_21;
                    double dx = px - x;
                    double dy = py - y;
                    double dz = pz - z;
                    double d = dx * dx + dy * dy + dz * dz;
                    if( d < d1 ) {
                        d2 = d1;
                        d1 = d;
                        nearestX = px;
                        nearestY = py;
                        nearestZ = pz;
                    } else if( d < d2 ) {
                        d2 = d;
                    }
                }
            }
        }
        f1 = Math.sqrt(d1);
        f2 = Math.sqrt(d2);
    }

    private static long hash( long seed, long i, long j, long k ) {
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL
                 + j * 0x165667B19E3779F9L + k * 0x27D4EB2F165667C5L;
        return PerlinNoise.mix(h);
    }
}
