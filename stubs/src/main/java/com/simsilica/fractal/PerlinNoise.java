// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

import java.util.Random;

/**
 *  Seeded 3D gradient noise.  The value is 0 at every integer lattice
 *  point and stays roughly within [-1, 1], with most values inside
 *  +/- 1/sqrt(2).  The lattice permutation is shuffled from the seed, so
 *  the same seed always gives the same field.
 */
public class PerlinNoise implements Sampler {

    private final long seed;
    private final int[] perm = new int[512];

    public PerlinNoise( long seed ) {
        this.seed = seed;
        int[] p = new int[256];
        for( int i = 0; i < 256; i++ ) {
            p[i] = i;
        }
        // Scramble the seed first so that neighboring seeds give unrelated shuffles
        Random rand = new Random(mix(seed));
        for( int i = 255; i > 0; i-- ) {
            int j = rand.nextInt(i + 1);
            int swap = p[i];
            p[i] = p[j];
            p[j] = swap;
        }
        for( int i = 0; i < 512; i++ ) {
            perm[i] = p[i & 255];
        }
    }

    @Override
    public double getSample( double x, double y, double z ) {
        int xi = floor(x);
        int yi = floor(y);
        int zi = floor(z);
        x -= xi;
        y -= yi;
        z -= zi;
        xi &= 255;
        yi &= 255;
        zi &= 255;

        double u = fade(x);
        double v = fade(y);
        double w = fade(z);

        int a = perm[xi] + yi;
        int aa = perm[a] + zi;
        int ab = perm[a + 1] + zi;
        int b = perm[xi + 1] + yi;
        int ba = perm[b] + zi;
        int bb = perm[b + 1] + zi;

        double x1 = lerp(u, grad(perm[aa], x, y, z), grad(perm[ba], x - 1, y, z));
        double x2 = lerp(u, grad(perm[ab], x, y - 1, z), grad(perm[bb], x - 1, y - 1, z));
        double y1 = lerp(v, x1, x2);
        x1 = lerp(u, grad(perm[aa + 1], x, y, z - 1), grad(perm[ba + 1], x - 1, y, z - 1));
        x2 = lerp(u, grad(perm[ab + 1], x, y - 1, z - 1), grad(perm[bb + 1], x - 1, y - 1, z - 1));
        double y2 = lerp(v, x1, x2);
        return lerp(w, y1, y2);
    }

    private static int floor( double v ) {
        int i = (int)v;
        return v < i ? i - 1 : i;
    }

    private static double fade( double t ) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp( double t, double a, double b ) {
        return a + t * (b - a);
    }

    /**
     *  Dot product of the offset with one of the 12 cube-edge gradient
     *  directions picked by the hash.
     */
    private static double grad( int hash, double x, double y, double z ) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    static long mix( long h ) {
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }

    @Override
    public String toString() {
        return "PerlinNoise[seed=" + seed + "]";
    }
}
