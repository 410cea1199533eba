// Stand-in for the maker's UI animation library: tween combinators, written from this project's callers.
package com.simsilica.lemur.anim;

/**
 *  Factory methods that combine tweens.
 */
public class Tweens {

    private Tweens() {
    }

    /**
     *  Returns a tween that runs the given tweens one after another.
     */
    public static Tween sequence( Tween... tweens ) {
        return new Sequence(tweens.clone());
    }

    /**
     *  Runs tweens back to back.  interpolate(t) completes every segment
     *  before the one containing t (interpolating it at its end) and ends
     *  by interpolating the containing segment, so the last write is the
     *  one for t.  Times before 0 fall in the first segment and times past
     *  the end in the last.
     */
    private static class Sequence implements Tween {
        private final Tween[] tweens;
        private final double length;

        Sequence( Tween[] tweens ) {
            this.tweens = tweens;
            double sum = 0;
            for( Tween tween : tweens ) {
                sum += tween.getLength();
            }
            this.length = sum;
        }

        @Override
        public double getLength() {
            return length;
        }

        @Override
        public boolean interpolate( double t ) {
            if( tweens.length == 0 ) {
                return false;
            }
            double start = 0;
            int last = tweens.length - 1;
            for( int i = 0; i < last; i++ ) {
                double segLength = tweens[i].getLength();
                if( t < start + segLength ) {
                    tweens[i].interpolate(Math.max(0, t - start));
                    return true;
                }
                tweens[i].interpolate(segLength);
                start += segLength;
            }
            double local = Math.max(0, Math.min(tweens[last].getLength(), t - start));
            tweens[last].interpolate(local);
            return t < length;
        }
    }
}
