// Stand-in for the maker's UI animation library: the base tween, written from this project's callers.
package com.simsilica.lemur.anim;

/**
 *  A tween of fixed length that turns the time into a 0..1 fraction
 *  for doInterpolate().
 */
public abstract class AbstractTween implements Tween {

    private final double length;

    protected AbstractTween( double length ) {
        this.length = length;
    }

    @Override
    public double getLength() {
        return length;
    }

    /**
     *  Clamps t to 0..length and calls doInterpolate(t / length); a zero
     *  length always gives the fraction 1.
     */
    @Override
    public boolean interpolate( double t ) {
        double clamped = Math.max(0, Math.min(length, t));
        double fraction = length == 0 ? 1 : clamped / length;
        doInterpolate(fraction);
        return t < length;
    }

    protected abstract void doInterpolate( double fraction );
}
