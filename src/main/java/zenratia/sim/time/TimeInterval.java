/*
 * Holds a span of world time as a single count of minutes on a calendar of 28-day months and
 * 4-month years. It is built from calendar parts or parsed text, and split back into normalized
 * parts for display. Constructors and parseInterval only add parts up, so oversized parts carry
 * over when the getters read them back. asTimeString prints the compact slash form and toString a
 * labelled form.
 */
package zenratia.sim.time;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A time interval.
 *
 */
public class TimeInterval implements Cloneable {
    static Logger log = LoggerFactory.getLogger(TimeInterval.class);

    //    year / month / day hour:time
    private static final Pattern TIME_PATTERN = Pattern.compile("((\\d{1,})/)??((\\d{1,2})/)?((\\d{1,2})\\s+)?(\\d{1,2}):(\\d{2})");

    private static final long MINS_PER_HOUR = 60L;
    private static final long MINS_PER_DAY = MINS_PER_HOUR * 24;
    private static final long MINS_PER_MONTH = MINS_PER_DAY * 28;
    /**
     * One month is 40,320 minutes and one year is 4 × 28 days, so 161,280 minutes.
     */
    private static final long MINS_PER_YEAR = MINS_PER_MONTH * 4;

    private long intervalMinutes;

    public TimeInterval() {
    }
    
    public TimeInterval( int year, int month, int day ) {
        this(year, month, day, 0, 0);    
    }
 
    /**
     * Parts are summed without range checks, so new TimeInterval(0, 5, 0) stores 201,600 minutes
     * and reads back as 1 year, 1 month.
     */
    public TimeInterval( int year, int month, int day, int hours, int minutes ) {
        intervalMinutes = year * MINS_PER_YEAR;
        intervalMinutes += month * MINS_PER_MONTH;
        intervalMinutes += day * MINS_PER_DAY;
        intervalMinutes += hours * MINS_PER_HOUR;
        intervalMinutes += minutes;
    }
    
    /**
     * "1/2 03:05" parses as month 1, day 2, 3 hours, 5 minutes; a leading number is the year only
     * when month and day follow. Non-matching input throws IllegalArgumentException.
     */
    public static TimeInterval parseInterval( String s ) {
        Matcher m = TIME_PATTERN.matcher(s);
        if( !m.matches() )
            throw new IllegalArgumentException( "Invalid world time format:" + s );
        // Groups 2, 4 and 6 are the digits inside the optional year, month and day groups; an
        // absent group yields null and counts as zero.
        int year = (m.group(2) != null ? Integer.parseInt(m.group(2)) : 0);
        int month = (m.group(4) != null ? Integer.parseInt(m.group(4)) : 0);
        int days = (m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        int hours = (m.group(7) != null ? Integer.parseInt(m.group(7)) : 0);
        int minutes = (m.group(8) != null ? Integer.parseInt(m.group(8)) : 0);
        return new TimeInterval( year, month, days, hours, minutes );
    }
    
    public long getTotalSeconds() {
        // Seconds, not minutes: 12:00 is 720 minutes and returns 43,200.
        return intervalMinutes * 60;
    }
 
    public int getYears() {
        return (int)(intervalMinutes / MINS_PER_YEAR);
    }
 
    public int getMonths() {
        // Each getter takes the remainder below the next larger unit and then divides, so 201,600
        // minutes gives (201,600 % 161,280) / 40,320 = 1 month.
        return (int)((intervalMinutes % MINS_PER_YEAR) / MINS_PER_MONTH);
    }
 
    public int getDays() {
        return (int)((intervalMinutes % MINS_PER_MONTH) / MINS_PER_DAY);
    }
 
    public int getHours() {
        return (int)((intervalMinutes % MINS_PER_DAY) / MINS_PER_HOUR);
    }
 
    public int getMinutes() {
        return (int)(intervalMinutes % MINS_PER_HOUR);
    }
 
    public String asTimeString() {
        int minutes = getMinutes();
        int hours = getHours();
        int days = getDays();
        int months = getMonths();
        int years = getYears();
        
        StringBuilder sb = new StringBuilder();                        
        // Leading parts are dropped while zero, but once a larger part is written every smaller
        // one follows even when zero: 1 day 3:05 gives "01 03:05" and one year gives "001/0/00
        // 00:00".
        if( years > 0 ) {
            sb.append(String.format("%03d/", years));
        }
        if( months > 0 || sb.length() > 0 ) {
            sb.append(String.format("%d/", months));
        }       
        if( days > 0 || sb.length() > 0 ) {
            sb.append(String.format("%02d ", days));
        }
        sb.append(String.format("%02d:%02d", hours, minutes));
        return sb.toString();        
    }
    
    @Override
    public String toString() {
        int minutes = getMinutes();
        int hours = getHours();
        int days = getDays();
        int months = getMonths();
        int years = getYears();
        
        StringBuilder sb = new StringBuilder();            
        // Same rule in labelled form, e.g. one year prints as "1 yrs, 0 months, 0 days, 00:00".
        if( years > 0 ) {
            sb.append(String.format("%d yrs, ", years));
        }
        if( months > 0 || sb.length() > 0 ) {
            sb.append(String.format("%d months, ", months));
        }          
        if( days > 0 || sb.length() > 0 ) {
            sb.append(String.format("%d days, ", days));
        }
        sb.append(String.format("%02d:%02d", hours, minutes));        
        return sb.toString();        
    }
}
