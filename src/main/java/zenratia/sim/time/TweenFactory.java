package zenratia.sim.time;

import com.simsilica.lemur.anim.Tween;

/**
 *  Turns pairs of starting and ending values into tweens.
 *
 */
public interface TweenFactory<T> {
    /**
     * length is in seconds; the tween should map its 0..1 progress onto start..end.
     */
    public Tween createTween( double length, T start, T end );
}
