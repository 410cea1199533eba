/*
 * Keeps a sound entity in play as an encounter. It lasts at least until soundEnd, then for as long
 * as the entity still has SoundInfo, and release removes the entity.
 */
package zenratia.sim.encounter;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.sim.SimTime;

import zenratia.es.SoundInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Makes sure that a sound is created in the environment
 *  for a given period of time.
 */
public class SoundEncounter implements Encounter {

    static Logger log = LoggerFactory.getLogger(SoundEncounter.class);
    
    private EntityData ed;
    private EntityId sound;
    private long soundEnd;
    
    public SoundEncounter( EntityData ed, EntityId sound, long soundEnd ) {
        this.ed = ed;
        this.sound = sound;
        this.soundEnd = soundEnd;
    }

    @Override
    public long getEnd() {
        return soundEnd;
    }
    
    @Override
    public boolean update( SimTime time ) {
        long t = time.getTime();
        if( t < soundEnd ) {
            return true;
        }
        // Example: with soundEnd 100, an update at 90 returns true without checking the entity; at
        // 120 it returns true only while SoundInfo is still present.
        return ed.getComponent(sound, SoundInfo.class) != null;
    }

    @Override
    public void release() {
        ed.removeEntity(sound);
    }
}
