// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  The inverse of CellularNoise's picture: high inside each cell and 0
 *  on the borders between cells, computed from the gap between the
 *  second nearest and nearest feature point distances (f2 - f1).  When
 *  normalized, the gap is divided by f2, giving exactly 1 at the feature
 *  point and 0 on the borders; otherwise the raw gap is returned (also
 *  about 0..1).  Thin bands near 0 trace the cell borders, so callers
 *  smoothStep small values to get rims and cracks.
 */
public class InvertedCellularNoise implements Sampler {

    private final long seed;
    private final boolean normalized;

    public InvertedCellularNoise( long seed, boolean normalized ) {
        this.seed = seed;
        this.normalized = normalized;
    }

    @Override
    public double getSample( double x, double y, double z ) {
        CellSearch cell = new CellSearch(seed, x, y, z);
        double gap = cell.f2 - cell.f1;
        return normalized ? gap / cell.f2 : gap;
    }

    @Override
    public String toString() {
        return "InvertedCellularNoise[seed=" + seed + ", normalized=" + normalized + "]";
    }
}
