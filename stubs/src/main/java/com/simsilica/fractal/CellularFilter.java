// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  Gives every cell of the seeded cell pattern one flat value: the source
 *  sampled at the cell's feature point.  Each point reads the value of
 *  the cell whose feature point is nearest, so cells line up with
 *  CellularNoise and InvertedCellularNoise of the same seed.
 */
public class CellularFilter implements Sampler {

    private final long seed;
    private final Sampler source;

    public CellularFilter( long seed, Sampler source ) {
        this.seed = seed;
        this.source = source;
    }

    @Override
    public double getSample( double x, double y, double z ) {
        CellSearch cell = new CellSearch(seed, x, y, z);
        return source.getSample(cell.nearestX, cell.nearestY, cell.nearestZ);
    }

    @Override
    public String toString() {
        return "CellularFilter[seed=" + seed + ", " + source + "]";
    }
}
