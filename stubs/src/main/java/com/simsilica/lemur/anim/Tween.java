// Stand-in for the maker's UI animation library: the tween contract, written from this project's callers.
package com.simsilica.lemur.anim;

/**
 *  Something that changes over a length of time and can be set to any
 *  point in that time.
 */
public interface Tween {

    /**
     *  Returns the length of this tween in seconds.
     */
    public double getLength();

    /**
     *  Sets this tween to the state at time t in seconds.  Returns true
     *  while t is still before the end.
     */
    public boolean interpolate( double t );
}
