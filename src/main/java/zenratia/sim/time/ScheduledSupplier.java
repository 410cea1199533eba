/*
 * Supplies a double that follows a time-of-day schedule. Each get() feeds the current WorldTime
 * into a TweenSchedule, whose tweens, built by the inner factory, write the interpolated value
 * into the shared volume field that get() then returns. A value at time zero must be added with
 * at() before the first get(), or the schedule throws.
 */
package zenratia.sim.time;

import com.simsilica.lemur.anim.AbstractTween;
import com.simsilica.lemur.anim.Tween;

import java.util.function.Supplier;

import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages a changing supplier.
 *
 */
public class ScheduledSupplier implements Supplier<Double> {
    static Logger log = LoggerFactory.getLogger(ScheduledSupplier.class);

    private WorldTime time;
    private TweenSchedule<Double> schedule;
    private double volume;

    public ScheduledSupplier( WorldTime time, TimeInterval baseInterval ) {
        this.time = time;
        this.schedule = new TweenSchedule<>( baseInterval, new VolumeTweenFactory() );
    }

    @Override
    public Double get() {
        schedule.accept(time);
        return volume;
    }
    
    public ScheduledSupplier at( String time, Double value ) {
        return at(TimeInterval.parseInterval(time), value);    
    }
    
    public ScheduledSupplier at( TimeInterval time, Double value ) {
        this.schedule.at(time, value);     
        return this;
    }
        
    private class VolumeTweenFactory implements TweenFactory<Double> {
        @Override
        public Tween createTween( double length, Double start, Double end ) {
            return new AbstractTween(length) {
                public void doInterpolate( double t ) {
                    // Linear blend over the tween's progress t from 0 to 1, e.g. start 0.2, end
                    // 1.0, t 0.5 gives 0.6; a null start or end fails here on unboxing.
                    volume = start + (end-start) * t;
                }
            };
        }
    }
}
