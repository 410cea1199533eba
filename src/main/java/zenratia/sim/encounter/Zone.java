package zenratia.sim.encounter;

import com.simsilica.mworld.LeafId;

/**
 *  An abstraction around the idea of a zone which can be used
 *  to coordinate the creation of encounters.
 *
 */
public interface Zone {
    /**
     * Identifies the zone by the leaf it is keyed to.
     */
    public LeafId getZoneId();
    
    public void addGenerator( EncounterGenerator gen );
    
    public void removeGenerator( EncounterGenerator gen );
    
    /**
     * Per-type storage slot: at most one value per class, replaced by set().
     */
    public <T> T get( Class<T> type );
    
    public <T> void set( Class<T> type, T value );

    /**
     *  Called by the encounter generators when an encounter 
     *  becomes "active" as determined by their rules.
     */
    public void activate( String generatorId, Encounter e );
    public void deactivate( String generatorId );

    /**
     * Reports whether the given generator has an active encounter within radius.
     */
    public boolean isActive( String generatorId, int radius );

    public Encounter getActiveNeighbor( String generatorId, int radius );
    
    
}
