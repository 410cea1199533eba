// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  Like FractalSum but adds the absolute value of each octave, giving a
 *  billowy field from 0 up to the source's largest magnitude (about
 *  0..1/sqrt(2) for PerlinNoise).
 */
public class Turbulence implements Sampler {

    private final Sampler source;
    private final int octaves;
    private final double totalAmplitude;

    public Turbulence( Sampler source, int octaves ) {
        this.source = source;
        this.octaves = octaves;
        this.totalAmplitude = 2.0 - Math.pow(0.5, octaves - 1);
    }

    @Override
    public double getSample( double x, double y, double z ) {
        double sum = 0;
        double amplitude = 1;
        double frequency = 1;
        for( int i = 0; i < octaves; i++ ) {
            sum += Math.abs(source.getSample(x * frequency, y * frequency, z * frequency)) * amplitude;
            amplitude *= 0.5;
            frequency *= 2;
        }
        return sum / totalAmplitude;
    }

    @Override
    public String toString() {
        return "Turbulence[" + source + ", octaves=" + octaves + "]";
    }
}
