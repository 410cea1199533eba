/*
 * Models game time as a nanosecond count, baseOffset plus realTimeNanos, that runs at 60 game
 * seconds per real second, on a calendar of 7-day weeks, 28-day months and 4 months, so 112-day
 * years. Each getter converts the total to game seconds through getGameTime and slices out one
 * field. Each setter shifts baseOffset by the difference to the wanted value, converted to nanos,
 * leaving realTimeNanos and the other fields as they were. parseWorldTime and the constructors
 * turn a calendar date into realTimeNanos, and asFullString formats the total back into a date
 * string.
 */
package zenratia.world;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldTime implements Cloneable {

    static Logger log = LoggerFactory.getLogger(WorldTime.class);

    public static final long NANOS_PER_SECOND = 1000000000;
    public static final double REAL_SECS_PER_GAME_SECOND = 1.0 / 60;
    public static final long GAME_SECONDS_PER_REAL_SEC = 60;

    private static final double TO_GAME_SECONDS = 1.0/1000000000 * 60;
    private static final double TO_MINUTES = 1.0/60;
    private static final double TO_HOURS = (1.0/60)/60;
    private static final double TO_DAYS = ((1.0/60)/60)/24;

    private static long DAYS_TO_SECONDS = 24 * 60 * 60;
    public static final int MONTHS_IN_A_YEAR = 4;
    public static final int DAYS_IN_A_WEEK = 7;
    public static final int DAYS_IN_A_MONTH = DAYS_IN_A_WEEK * 4;
    public static final int DAYS_IN_A_YEAR = DAYS_IN_A_MONTH * MONTHS_IN_A_YEAR;

    /**
     * Accepts [year/][month/][day ]H:MM, with the month a single digit. The reluctant year group
     * means a lone prefix is read as the month: "2/15 06:30" is month 2, day 15, while "3/2/15
     * 06:30" adds year 3.
     */
    private static final Pattern TIME_PATTERN 
            = Pattern.compile("((\\d{1,})/)??((\\d{1})/)?((\\d{1,2})\\s+)?(\\d{1,2}):(\\d{2})");

    /**
     * Added to realTimeNanos in every reading; the setters change only this value.
     */
    private long baseOffset;
    private long realTimeNanos;

    public WorldTime() {
    }

   public WorldTime( int year, int month, int day ) {
        this(year, month, day, 0, 0);
    }

    /**
     * Year, month and day are zero-based counts here. Example: year 1, month 0, day 0 is 112 days,
     * 9,676,800 game seconds, which is 161,280 real seconds of nanos. The int product year *
     * DAYS_IN_A_YEAR is computed before widening to long.
     */
    public WorldTime( int year, int month, int day, int hours, int minutes ) {
        // Calculate real time nanos from the game time

        long days = year * DAYS_IN_A_YEAR;
        days += month * DAYS_IN_A_MONTH;
        days += day;
        
        // Example: day 3 at 06:30 gives 259,200 + 21,600 + 1,800 = 282,600 game seconds, so 4,710
        // real seconds of nanos.
        long gameSeconds = days * DAYS_TO_SECONDS;
        gameSeconds += hours * 60 * 60;
        gameSeconds += minutes * 60;
        
        // Whole game minutes, each one real second of nanos.
        this.realTimeNanos = gameSeconds / GAME_SECONDS_PER_REAL_SEC * NANOS_PER_SECOND;
    }

    @Override
    public WorldTime clone() {
        try {
            // A field-by-field copy is complete because the whole state is two longs.
            return (WorldTime)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException( "What are you going to do about it?", e );
        }
    }

    public static WorldTime parseWorldTime( String s ) {
 
        Matcher m = TIME_PATTERN.matcher(s);       
        if( !m.matches() ) {
            throw new IllegalArgumentException("Invalid world time format:" + s);
        }
        int year = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
        // Month and day are 1-based in the text and 0-based in the constructor; hours and minutes
        // are never null because their groups are required by the pattern.
        int month = m.group(4) != null ? Integer.parseInt(m.group(4)) - 1 : 0;
        int days = m.group(6) != null ? Integer.parseInt(m.group(6)) - 1 : 0;
        int hours = m.group(7) != null ? Integer.parseInt(m.group(7)) : 0;
        int minutes = m.group(8) != null ? Integer.parseInt(m.group(8)) : 0;

        return new WorldTime(year, month, days, hours, minutes);        
    }

    public void setRealTimeNanos( long realTimeNanos ) {
        this.realTimeNanos = realTimeNanos;
    }

    public long getRealTimeNanos() {
        return realTimeNanos;
    }

    public void setBaseOffset( long baseOffset ) {
        this.baseOffset = baseOffset;
    }

    public long getBaseOffset() {
        return baseOffset;
    }

    public int getYear() { 
        double seconds = getGameTime();
        // Truncates toward zero: 9,676,800 game seconds is 112.0 days, giving year 1.
        int days = (int)(seconds * TO_DAYS);
        return days / DAYS_IN_A_YEAR;
    }

    public void setYear( int year ) {
        int current = getYear();
        // Example: going from year 0 to 1 is 9,676,800 game seconds, or 161,280 real seconds, so
        // 161,280,000,000,000 nanos are added to baseOffset.
        long delta = (year - current) * DAYS_IN_A_YEAR * 24 * 60 * 60;
        double offset = delta * REAL_SECS_PER_GAME_SECOND * WorldTime.NANOS_PER_SECOND;
        baseOffset = baseOffset + (long)offset;        
    }
    
    public int getMonth() {
        double seconds = getGameTime();
        int days = (int)(seconds * TO_DAYS);
        return (days % DAYS_IN_A_YEAR) / DAYS_IN_A_MONTH;
    }

    public void setMonth( int month ) {
        int current = getMonth();
        // The month is not range-checked: setMonth(5) from month 0 adds 140 days, which the
        // getters then read as the next year, month 1.
        long delta = (month - current) * DAYS_IN_A_MONTH * 24 * 60 * 60;
        double offset = delta * REAL_SECS_PER_GAME_SECOND * WorldTime.NANOS_PER_SECOND;
        baseOffset = baseOffset + (long)offset;        
    }
        
    public int getDay() {
        double seconds = getGameTime();
        int days = (int)(seconds * TO_DAYS);
        return days % DAYS_IN_A_MONTH;
    }

    public void setDay( int day ) {
        int current = getDay();
        long delta = (day - current) * 24 * 60 * 60;
        double offset = delta * REAL_SECS_PER_GAME_SECOND * WorldTime.NANOS_PER_SECOND;
        baseOffset = baseOffset + (long)offset;        
    }
        
    public int getHour() {
        double seconds = getGameTime();
        return ((int)(seconds * TO_HOURS)) % 24;
    }

    public void setHour( int hour ) {
        int current = getHour();
        long delta = (hour - current) * 60 * 60;
        double offset = delta * REAL_SECS_PER_GAME_SECOND * WorldTime.NANOS_PER_SECOND;
        baseOffset = baseOffset + (long)offset;        
    }
    
    public int getMinute() {
        double seconds = getGameTime();
        return ((int)(seconds * TO_MINUTES)) % 60;
    }

    public void setMinute( int minute ) {
        int current = getMinute();
        long delta = (minute - current) * 60;
        double offset = delta * REAL_SECS_PER_GAME_SECOND * WorldTime.NANOS_PER_SECOND;
        baseOffset = baseOffset + (long)offset;        
    }
        
    public double getGameTime() {
        // Nanos times 60/1e9, so one real second of nanos reads as 60 game seconds.
        return (baseOffset + realTimeNanos) * ((1.0/1000000000) * GAME_SECONDS_PER_REAL_SEC);
    }

    public String asFullString() {
        double seconds = getGameTime();  
        // Whole game seconds from integer nanos
        seconds = ((baseOffset + realTimeNanos) / (NANOS_PER_SECOND / GAME_SECONDS_PER_REAL_SEC));
 
        long gameMinutes = (long)(seconds * TO_MINUTES);
        long gameMinutes2 = ((baseOffset + realTimeNanos) / (NANOS_PER_SECOND)) / 60L / 60L;
 
        int minute = ((int)(seconds * TO_MINUTES)) % 60;
        int hour = ((int)(seconds * TO_HOURS)) % 24;
        int days = (int)(seconds * TO_DAYS);
        int day = 1 + (days % DAYS_IN_A_MONTH);
        // Month and day are shown 1-based while the year stays 0-based, which is the form
        // parseWorldTime reads back.
        int month = 1 +  (days % DAYS_IN_A_YEAR) / DAYS_IN_A_MONTH;
        int year = days / DAYS_IN_A_YEAR;        
        return String.format( "%03d/%01d/%02d %02d:%02d", year, month, day, hour, minute );
    }

    
}
