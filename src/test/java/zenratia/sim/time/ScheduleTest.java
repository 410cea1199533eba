/*
 * Tests the time schedules against WorldTime, driving the clock through its real time setting.
 * ScheduledSupplier values are checked at points between their keyed times, including the span
 * that wraps past midnight on a later day, and a TweenSchedule is checked through a tween that
 * writes into an array. Parsing of world times and intervals is checked by reading the fields and
 * strings back.
 */
package zenratia.sim.time;

import com.simsilica.lemur.anim.AbstractTween;

import org.junit.Test;

import static org.junit.Assert.*;

import zenratia.world.WorldTime;

public class ScheduleTest {

    /**
     * Sets the clock to the given game hour of the day, through real time at 60x.
     */
    private static void setHour( WorldTime time, double hour ) {
        // At 60x a game hour takes 60 real seconds, so hour 1 gives 60 seconds, or 6e10
        // nanoseconds, and reads back as game time 3600.
        time.setRealTimeNanos((long)(hour * 3600 / 60 * 1e9));
    }

    @Test
    public void schedulesInterpolateBetweenTheirTimes() {
        WorldTime time = new WorldTime();
        setHour(time, 1);
        assertEquals(3600, time.getGameTime(), 1e-6);
        assertEquals("000/1/01 01:00", time.asFullString());

        ScheduledSupplier supplier = new ScheduledSupplier(time, TimeInterval.parseInterval("24:00"))
                .at("0:00", 0.0).at("12:00", 1.0).at("18:00", 0.5);
        setHour(time, 6);
        // At 6:00 the value is halfway from 0.0 at 0:00 to 1.0 at 12:00.
        assertEquals(0.5, supplier.get(), 1e-6);
        setHour(time, 15);
        // At 15:00 the value is halfway from 1.0 at 12:00 to 0.5 at 18:00.
        assertEquals(0.75, supplier.get(), 1e-6);
        setHour(time, 21 + 24);
        // Hour 45 is 21:00 on the next day; the 24 hour interval brings it back, halfway from 0.5
        // at 18:00 to 0.0 at the wrap to 0:00.
        assertEquals(0.25, supplier.get(), 1e-6);

        // The one-element array lets the tween's lambda write a result the test can read.
        double[] value = new double[1];
        TweenSchedule<Double> schedule = new TweenSchedule<>(TimeInterval.parseInterval("24:00"),
                (length, start, end) -> new AbstractTween(length) {
                    protected void doInterpolate( double t ) {
                        value[0] = start + (end - start) * t;
                    }
                });
        schedule.at("0:00", 10.0).at("6:00", 20.0);
        setHour(time, 3);
        schedule.accept(time);
        // At 3:00 the tween sits halfway from 10 at 0:00 to 20 at 6:00.
        assertEquals(15, value[0], 1e-6);
    }

    @Test
    public void parsedTimesReadBackAsWritten() {
        WorldTime time = WorldTime.parseWorldTime("2/3 10:00");
        assertEquals(0, time.getYear());
        // Month and day getters count from zero, so "2/3" reads as month 1 and day 2, while
        // asFullString prints them as written.
        assertEquals(1, time.getMonth());
        assertEquals(2, time.getDay());
        assertEquals(10, time.getHour());
        assertEquals(0, time.getMinute());
        assertEquals("000/2/03 10:00", time.asFullString());
        assertEquals("001/2/03 10:00", WorldTime.parseWorldTime("1/2/3 10:00").asFullString());

        TimeInterval interval = TimeInterval.parseInterval("1/2 03:05");
        // Interval parts are not shifted as date parts are: "1/2" gives 1 month and 2 days.
        assertEquals(0, interval.getYears());
        assertEquals(1, interval.getMonths());
        assertEquals(2, interval.getDays());
        assertEquals("1/02 03:05", interval.asTimeString());
    }
}
