// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

/**
 *  Static helpers for shaping sample values.
 */
public class FractalUtils {

    private FractalUtils() {
    }

    /**
     *  Hermite ramp: 0 at edge0, 1 at edge1, smooth in between and flat
     *  outside.  With edge0 > edge1 the ramp falls as x rises.
     */
    public static double smoothStep( double edge0, double edge1, double x ) {
        double t = clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     *  0 when x is below edge, else 1.
     */
    public static double step( double edge, double x ) {
        return x < edge ? 0 : 1;
    }

    /**
     *  Maps min to 0 and max to 1, without clamping.
     */
    public static double normalize( double v, double min, double max ) {
        return (v - min) / (max - min);
    }

    public static double clamp( double v, double min, double max ) {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     *  Linear blend: a at t = 0, b at t = 1.
     */
    public static double mix( double a, double b, double t ) {
        return a + (b - a) * t;
    }

    /**
     *  Reshapes the slope of v while keeping its sign: the magnitude is
     *  raised to the given power, which flattens values near 0 and
     *  steepens those toward +/-1.  So that the flattest part does not
     *  go dead, within +/-edge of 0 the curve is instead a straight line
     *  of the given slope, and past edge the power curve continues from
     *  where that line ends.  For v in [-1, 1] the result stays in [-1, 1]
     *  as long as edge * slope is small.  Example: (0.5, 2, 0.005, 0.8)
     *  gives 0.004 + 0.495^2 = 0.249.
     */
    public static double reslope( double v, double power, double edge, double slope ) {
        double a = Math.abs(v);
        double result;
        if( a <= edge ) {
            result = a * slope;
        } else {
            result = edge * slope + Math.pow(a - edge, power);
        }
        return v < 0 ? -result : result;
    }
}
