// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  Worley noise: the distance from the point to the nearest seeded
 *  feature point, one feature point per unit cell.  0 at a feature point,
 *  rising to about 1 far from any.
 */
public class CellularNoise implements Sampler {

    private final long seed;

    public CellularNoise( long seed ) {
        this.seed = seed;
    }

    @Override
    public double getSample( double x, double y, double z ) {
        return new CellSearch(seed, x, y, z).f1;
    }

    @Override
    public String toString() {
        return "CellularNoise[seed=" + seed + "]";
    }
}
