// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  Base class for samplers that declare the range of values they
 *  produce.  Subclasses supply getSample().
 */
public abstract class AbstractSampler implements Sampler {

    private final double min;
    private final double max;

    public AbstractSampler( double min, double max ) {
        this.min = min;
        this.max = max;
    }

    @Override
    public abstract double getSample( double x, double y, double z );

    /**
     *  Class name and declared range, so anonymous subclasses that do not
     *  override this still print the same text on every run.
     */
    @Override
    public String toString() {
        return getClass().getName() + "[" + min + ", " + max + "]";
    }
}
