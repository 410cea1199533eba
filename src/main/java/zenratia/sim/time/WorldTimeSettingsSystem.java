/*
 * Runs every registered WorldTime consumer once per simulation update, passing each the same
 * WorldTime. The WorldTime can be set directly, or else initialize() looks it up among the game
 * systems. Consumers live in a list that is copied into a cached array, which add and remove
 * invalidate.
 */
package zenratia.sim.time;

import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A very generic system that allows for setting up 
 *  functions that update some value or state as the 
 *  WorldTime updates.
 */
public class WorldTimeSettingsSystem extends AbstractGameSystem {
    static Logger log = LoggerFactory.getLogger(WorldTimeSettingsSystem.class);

    private List<Consumer<WorldTime>> settings = new ArrayList<>();
    private Consumer[] settingsArray;

    private WorldTime worldTime;

    public void setWorldTime( WorldTime worldTime ) {
        this.worldTime = worldTime;
    }
    
    public WorldTime getWorldTime() {
        return worldTime;
    }
     
    public void addSetting( Consumer<WorldTime> setting ) {
        log.info("addSetting(" + setting + ")");
        settings.add(setting);
        settingsArray = null;
    }

    public void removeSetting( Consumer<WorldTime> setting ) {
        log.info("removeSetting(" + setting + ")");
        settings.remove(setting);
        settingsArray = null;
    }

    /**
     * Rebuilt only after a change; update() loops over this snapshot, so adding or removing a
     * setting from inside a consumer takes effect on the next update, not the current loop.
     */
    protected Consumer[] getArray() {
        if( settingsArray == null )
            settingsArray = settings.toArray(new Consumer[0]);
        return settingsArray;    
    } 

    @Override
    protected void initialize() {
        log.info("initialize()");
        if( worldTime == null )
            worldTime = getSystem(WorldTime.class, true);
    }

    @Override
    protected void terminate() {
    }    

    @Override
    public void update( SimTime time ) {
        assert worldTime != null : "WorldTime was never set";
        for( Consumer c : getArray() ) {
            c.accept(worldTime);
        }
    }
 
}
