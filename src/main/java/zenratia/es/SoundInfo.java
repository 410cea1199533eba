/*
 * Describes a sound to play: a string-table sound id, a type of effect or ambient, a start time, a
 * volume and a looping flag. The create methods resolve a sound name to an id in the EntityData
 * string index, adding it when absent. The shorter constructor and create both default the type to
 * TYPE_EFFECT. changeVolume and changeStartTime return new instances with all other fields copied.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Marks an entity (potentially a Script entity)
 *  as "play a sound".
 *  
 */
public class SoundInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(SoundInfo.class);
    
    public static final byte TYPE_EFFECT = 0;
    public static final byte TYPE_AMBIENT = 1;
    
    /**
     * Starts at -1 for an instance built by the no-argument constructor. -1 is the no-sound value:
     * getSoundName returns null for it, and toString prints the raw id instead of a name.
     */
    private int soundId = -1;
    private long startTime;
    private double volume;
    private boolean looping;
    private byte type;
    
    private SoundInfo() {
    }
    
    public SoundInfo( int soundId, long startTime, double volume, boolean looping ) {
        this(soundId, TYPE_EFFECT, startTime, volume, looping);
    }
    
    public SoundInfo( int soundId, byte type, long startTime, double volume, boolean looping ) {
        this.soundId = soundId;
        this.type = type;
        this.startTime = startTime;
        this.volume = volume;
        this.looping = looping;
    }
    
    public static SoundInfo create( String soundName, long startTime, double volume, boolean looping, EntityData ed ) {
        return create(soundName, TYPE_EFFECT, startTime, volume, looping, ed);
    }
    
    public static SoundInfo create( String soundName, byte type, long startTime, double volume, boolean looping, EntityData ed ) {
        int id = ed.getStrings().getStringId(soundName, false);
        // A negative result from the lookup that does not add means the name is new, so the second
        // call adds it and returns its id.
        if( id < 0 ) {
            id = ed.getStrings().getStringId(soundName, true);
        }
        return new SoundInfo(id, type, startTime, volume, looping);
    }
    
    public SoundInfo changeVolume( double volume ) {
        return new SoundInfo(soundId, type, startTime, volume, looping);
    }
 
    public SoundInfo changeStartTime( long startTime ) {
        return new SoundInfo(soundId, type, startTime, volume, looping);
    }
    
    public int getSoundId() {
        return soundId;
    }
    
    public String getSoundName( EntityData ed ) {
        if( soundId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(soundId);
    }
    
    public byte getType() {
        return type;
    }
        
    public long getStartTime() {
        return startTime;
    }
    
    public double getVolume() {
        return volume;
    }
 
    public boolean isLooping() {
        return looping;
    }
    
    public String toString( EntityData ed ) {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName());
        // The name is printed only when both a real id and an EntityData are available. Otherwise
        // the numeric id is shown, for example soundId=-1 for an unset sound.
        if( soundId != -1 && ed != null ) {
            helper.add("soundName", getSoundName(ed));
        } else {
            helper.add("soundId", soundId);
        }
        helper.add("type", type)
            .add("startTime", startTime)
            .add("volume", volume)
            .add("looping", looping);
        return helper.toString();    
    }

    @Override
    public String toString() {
        return toString(null);
    }
        
}
