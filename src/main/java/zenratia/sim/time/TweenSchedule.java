/*
 * Maps a repeating world-time interval onto a looping chain of tweens. at() records value
 * keyframes at offsets within the interval. getMasterTween() lazily chains one tween per gap
 * between consecutive keyframes, plus a gap that wraps from the last keyframe back to the first
 * value at the interval's end. accept() positions that chain at the game time modulo the interval,
 * and any change to interval, factory or events drops the cached chain so the next accept()
 * rebuilds it.
 */
package zenratia.sim.time;

import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.Tweens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates a schedule for starting tweens at particular times
 *  of day.  
 *
 */
public class TweenSchedule<T> implements Consumer<WorldTime> {
    static Logger log = LoggerFactory.getLogger(TweenSchedule.class);
 
    private TimeInterval interval;
    private TweenFactory<T> tweenFactory;
    
    private List<Event> eventList = new ArrayList<>();
    private Tween masterTween;

    /**
     * Leaves interval and factory null; both must be set before the first accept().
     */
    public TweenSchedule() {
    }    
    
    public TweenSchedule( TimeInterval interval, TweenFactory<T> tweenFactory ) {
        this.interval = interval;
        this.tweenFactory = tweenFactory;
    }

    public void setInterval( TimeInterval interval ) {
        this.interval = interval;
        masterTween = null;  
    }
    
    public TimeInterval getInterval() {
        return interval;
    }
    
    public void setTweenFactory( TweenFactory<T> tweenFactory ) {
        this.tweenFactory = tweenFactory;
        this.masterTween = null;
    }
    
    public TweenFactory<T> getTweenFactory() {
        return tweenFactory;
    }

    @Override
    public void accept(WorldTime time) {
        
        double gameSecs = time.getGameTime();

        // Position within the repeating interval
        double intervalSecs = gameSecs % interval.getTotalSeconds();
        
        getMasterTween().interpolate(intervalSecs);        
    }
 
    public TweenSchedule<T> at( String time, T value ) {
        return at(TimeInterval.parseInterval(time), value);    
    }
    
    public TweenSchedule<T> at( TimeInterval time, T value ) {
        eventList.add(new Event(time, value));
        masterTween = null;
        return this;
    }
    
    protected Tween getMasterTween() {
        if( masterTween != null )
            return masterTween;
            
        int count = eventList.size();
        if( count == 0 )
            throw new RuntimeException("No events scheduled.");
        Event start = eventList.get(0);
        if( start.time.getTotalSeconds() > 0 )
            throw new RuntimeException( "No 0 starting event." );
        
        // Copy the list of events but go ahead a put a "wrap around"
        // event at the end so we have an interpolation between the last
        // and first values.
        List<Event> loop = new ArrayList<>(eventList);
        // Example: interval 24:00 with 00:00→0.2 and 12:00→1.0 gives a 43,200 s tween from 0.2 to
        // 1.0 and a 43,200 s tween back to 0.2, so 3,600 s into the day interpolates to about
        // 0.27.
        loop.add(new Event(interval, start.value));
             
        Tween[] tweens = new Tween[count];
        if( log.isTraceEnabled() )
            log.trace("count:" + count);
        for( int i = 0; i < count; i++ ) {
            Event last = loop.get(i);
            Event current = loop.get(i+1);
            // Lengths are differences of consecutive entries, so events must be added in ascending
            // time order and lie within the interval to give non-negative lengths.
            long length = current.time.getTotalSeconds() - last.time.getTotalSeconds(); 
            if( log.isTraceEnabled() )
                log.trace( "[" + i + "] length:" + length + "  last:" + last.value + "  current:" + current.value );

            tweens[i] = tweenFactory.createTween(length, last.value, current.value);
            if( log.isTraceEnabled() )
                log.trace( "    tween:" + tweens[i] );
        }
        masterTween = Tweens.sequence(tweens);
        return masterTween;  
    }
    
    private class Event {
        private TimeInterval time;
        private T value;
    
        public Event( TimeInterval time, T value ) {
            this.time = time;
            this.value = value;
        }    
    }
}
