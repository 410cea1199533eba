/*
 * Drives one kind of encounter in one zone as a small state machine run from update. The first
 * update only schedules nextAttempt. After that, while an encounter is active it is updated until
 * it ends. Otherwise, once the time reaches nextAttempt, the generator rolls against probability,
 * backs off if the same encounter id is active within influenceRadius, and calls onTrigger to
 * create one, which it registers with the zone. Every path that does not start an encounter
 * reschedules through nextTriggerTime.
 */
package zenratia.sim.encounter;

import com.simsilica.sim.SimTime;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEncounterGenerator implements EncounterGenerator {
 
    static Logger log = LoggerFactory.getLogger(DefaultEncounterGenerator.class);

    /**
     * The defaults always win the roll, retry 1.0 ahead via getFutureTime, and report the zone as
     * invalid.
     */
    private static Supplier<Double> DEFAULT_PROBABILITY = ()-> 1.0;
    private static Function<SimTime,Long> DEFAULT_FUTURE = (st)->st.getFutureTime(1.0);
    private static Function<Zone,Boolean> DEFAULT_VALID_CHECK = (zone)->false;
    
    private final Zone zone;
    private final String encounterId;
    private int influenceRadius = 2;
    private Supplier<Double> probability = DEFAULT_PROBABILITY;
    private Function<SimTime,Long> nextTriggerTime = DEFAULT_FUTURE;
    private BiFunction<Zone, SimTime, Encounter> onTrigger;
    private Function<Zone,Boolean> validCheck = DEFAULT_VALID_CHECK;
    
    /**
     * A value of -1 means no attempt has been scheduled yet.
     */
    private long nextAttempt = -1;
    private Encounter activeEncounter;
 
    public DefaultEncounterGenerator( Zone zone, String encounterId ) {
        this.zone = zone;
        this.encounterId = encounterId;
    }    
 
    public void setInfluenceRadius( int influenceRadius ) {
        this.influenceRadius = influenceRadius;
    }

    public int getInfluenceRadius() {
        return influenceRadius;
    }

    public void setProbability( Supplier<Double> probability ) {
        this.probability = probability;
    }

    public Supplier<Double> getProbability() {
        return probability;
    }

    public void setNextTriggerTime( Function<SimTime,Long> nextTriggerTime ) {
        if( log.isTraceEnabled() ) {
            log.trace("setNextTriggerTime(" + nextTriggerTime + ")");        
        }
        this.nextTriggerTime = nextTriggerTime;
    }

    public Function<SimTime,Long> getNextTriggerTime() {
        return nextTriggerTime;
    }

    public void setOnTrigger( BiFunction<Zone,SimTime,Encounter> onTrigger ) {
        if( log.isTraceEnabled() ) {
            log.trace("setOnTrigger(" + onTrigger + ")");        
        }
        this.onTrigger = onTrigger;
    }

    public BiFunction<Zone,SimTime,Encounter> getOnTrigger() {
        return onTrigger;
    }

    public void setValidCheck( Function<Zone,Boolean> validCheck ) {
        this.validCheck = validCheck;
    }

    public Function<Zone,Boolean> getValidCheck() {
        return validCheck;
    }
    
    @Override
    public boolean isValid() {
        // A null check counts as invalid, as does the default check.
        return validCheck == null ? false : validCheck.apply(zone);
    }    
 
    @Override
    public void update( SimTime time ) {
    
        if( nextAttempt == -1 ) {
            nextAttempt = nextTriggerTime.apply(time);       
            return;
        }
        
        if( activeEncounter != null ) {
            // When the encounter ends, it is removed from the zone's active map before release so
            // neighboring zones stop seeing it. The next attempt is then timed from now.
            if( !activeEncounter.update(time) ) {
                // It did not want to sustain itself
                if( log.isTraceEnabled() ) {
                    log.trace(zone + " deactivating '" + encounterId + "'");
                }
                zone.deactivate(encounterId);
                activeEncounter.release();
                activeEncounter = null;
                nextAttempt = nextTriggerTime.apply(time);                
            }
            return;
        }
        
        long t = time.getTime();
        if( t < nextAttempt ) {
            return;
        }
        
        // It's time to roll against the probability
        double p = probability.get();
        // A p of 0 never triggers. Example: with p 0.25, a draw of 0.3 loses and reschedules,
        // while a draw of 0.2 goes on to the neighbor check.
        if( p == 0 || Math.random() > p ) {
            // It lost the roll...
            nextAttempt = nextTriggerTime.apply(time);
            return;
        }
        
        // Check to see if this encounter is already active in a neighboring zone
        Encounter neighbor = zone.getActiveNeighbor(encounterId, influenceRadius);
        if( neighbor != null ) {
            // Schedule the next attempt based on the neighbor's end  
            SimTime end = new SimTime();
            end.setCurrentTime(neighbor.getEnd());
            nextAttempt = nextTriggerTime.apply(end);
            return;
        }
                
        // Create the encounter
        activeEncounter = onTrigger.apply(zone, time);
        if( activeEncounter == null ) {
            // Again, schedule the next roll since something decided not to create one
            nextAttempt = nextTriggerTime.apply(time);
            return;
        }
        
        // Activate it        
        zone.activate(encounterId, activeEncounter);
    }

    @Override
    public void release() {
        if( activeEncounter != null ) {
            activeEncounter.release();
        }
    }
}
