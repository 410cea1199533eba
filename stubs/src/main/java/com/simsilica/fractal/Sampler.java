// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  A 3D scalar field: returns a value for any point.  Implementations
 *  give a deterministic toString() because world fractal hashes are
 *  built from it.
 */
public interface Sampler {

    public double getSample( double x, double y, double z );
}
