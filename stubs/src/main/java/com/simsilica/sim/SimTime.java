// Stand-in for the maker's game-system library: the simulation clock, written from this project's callers.
package com.simsilica.sim;

/**
 *  The simulation clock: a time in nanoseconds that advances by the
 *  real time elapsed between frames and can be moved to any value
 *  (for example a saved world age), after which it keeps counting from there.
 */
public class SimTime {

    private static final double NANOS_PER_SECOND = 1000000000.0;

    private long time;
    private long lastRealNanos;
    private boolean hasLastRealNanos;

    public SimTime() {
    }

    /**
     *  Advances the clock by the real nanoseconds elapsed since the
     *  previous call.  The first call only records the reference point.
     */
    void update( long realNanos ) {
        if( hasLastRealNanos ) {
            time += realNanos - lastRealNanos;
        }
        lastRealNanos = realNanos;
        hasLastRealNanos = true;
    }

    /**
     *  Sets the current time in nanoseconds.  Later frames continue
     *  counting from this value.
     */
    public void setCurrentTime( long time ) {
        this.time = time;
    }

    /**
     *  Returns the current time in nanoseconds.
     */
    public long getTime() {
        return time;
    }

    /**
     *  Returns the time, in nanoseconds, that lies the given number of
     *  seconds after the current time.
     */
    public long getFutureTime( double seconds ) {
        return time + (long)(seconds * NANOS_PER_SECOND);
    }

    @Override
    public String toString() {
        return "SimTime[time=" + time + "]";
    }
}
