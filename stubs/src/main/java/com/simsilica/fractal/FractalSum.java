// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  Fractal Brownian motion: adds octaves of the source at doubling
 *  frequency and halving amplitude, divided by the total amplitude so
 *  the result stays in the source's range.  Until setFrequencyIterations()
 *  is called there is one octave, the source itself.
 */
public class FractalSum implements Sampler {

    private final Sampler source;
    private int octaves;
    private double totalAmplitude;

    public FractalSum( Sampler source ) {
        this(source, 1);
    }

    public FractalSum( Sampler source, int octaves ) {
        this.source = source;
        setFrequencyIterations(octaves);
    }

    public void setFrequencyIterations( int octaves ) {
        this.octaves = octaves;
        this.totalAmplitude = 2.0 - Math.pow(0.5, octaves - 1);
    }

    @Override
    public double getSample( double x, double y, double z ) {
        double sum = 0;
        double amplitude = 1;
        double frequency = 1;
        for( int i = 0; i < octaves; i++ ) {
            sum += source.getSample(x * frequency, y * frequency, z * frequency) * amplitude;
            amplitude *= 0.5;
            frequency *= 2;
        }
        return sum / totalAmplitude;
    }

    @Override
    public String toString() {
        return "FractalSum[" + source + ", octaves=" + octaves + "]";
    }
}
