// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  Ridged multifractal over six octaves of the source.  Each octave
 *  contributes (1 - |n|)^2, which peaks in sharp crests where the source
 *  crosses zero, weighted by the previous octave so detail collects on
 *  the crests.  Amplitudes halve per octave and the sum is not divided
 *  down: the result runs from 0 to just under 2, with the high crests
 *  around 1.5 and up.
 */
public class RidgeFractal implements Sampler {

    private static final int OCTAVES = 6;
    private static final double GAIN = 2.0;

    private final Sampler source;

    public RidgeFractal( Sampler source ) {
        this.source = source;
    }

    @Override
    public double getSample( double x, double y, double z ) {
        double result = 0;
        double weight = 1;
        double amplitude = 1;
        double frequency = 1;
        for( int i = 0; i < OCTAVES; i++ ) {
            double signal = 1.0 - Math.abs(source.getSample(x * frequency, y * frequency, z * frequency));
            signal *= signal;
            signal *= weight;
            result += signal * amplitude;
            weight = Math.min(1.0, Math.max(0.0, signal * GAIN));
            amplitude *= 0.5;
            frequency *= 2;
        }
        return result;
    }

    @Override
    public String toString() {
        return "RidgeFractal[" + source + ", octaves=" + OCTAVES + "]";
    }
}
