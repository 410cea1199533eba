/*
 * Keeps a shared `WorldTime` in step with simulation time and persists the elapsed time as a
 * `WorldAge` component. `initialize` must run before `update`, since it sets `ed` and registers
 * the `WorldTime` instance with the manager. It also resumes the step time from the saved age and
 * sets the base offset from the world entity's age. Each later `update` copies the frame time into
 * `WorldTime` and saves it at most once per `updateInterval`.
 */
package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.world.WorldManager;
import zenratia.world.WorldTime;
import zenratia.world.WorldTimeSource;
import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldTimeService extends AbstractGameSystem implements WorldTimeSource {

    static Logger log = LoggerFactory.getLogger( WorldTimeService.class );

    /**
     * Fixed id under which the running age is both saved in `update` and read back in
     * `initialize`, so a restart finds the last saved value.
     */
    private static final EntityId SIM_ID = new EntityId( -1L );

    private EntityData ed;
    private EntityId worldEntity;

    private WorldTime worldTime = new WorldTime();

    private long nextTime = 0;
    private long updateInterval = 1000000000; // one second in nanoseconds

    @Override
    public long getSimTime() {
        // Returns the nanoseconds last copied in by `update`, so it lags the frame time until the
        // next update.
        return worldTime.getRealTimeNanos();
    }

    @Override
    public double getGameTime() {
        return worldTime.getGameTime();
    }

    public WorldTime getWorldTime() {
        return worldTime;
    }

    @Override
    protected void initialize() {
        ed = getSystem( EntityData.class, true );

        this.worldEntity = getSystem( WorldManager.class, true ).getWorldEntity();

        // Registers the same instance other systems reach, so they observe the times this service
        // sets.
        getManager().register( WorldTime.class, worldTime );

        // Resume the step time from the last saved age
        WorldAge age = ed.getComponent( SIM_ID, WorldAge.class );
        if( age != null ) {
            log.info( "initializing start time to:" + age.getAge() );
            // Resumes the step time from the saved age, so saved ages keep growing across restarts
            // rather than restarting from the initial time.
            getManager().getStepTime().setCurrentTime( age.getAge() );
        }

        // Set which age is "now" for calculating and visualizing
        WorldAge offset = ed.getComponent( worldEntity, WorldAge.class );
        if( offset != null ) {
            log.info( "Setting base offset to:" + offset.getAge() );
            worldTime.setBaseOffset( offset.getAge() );
        } else {
            log.warn( "No base offset for world entity:" + worldEntity );
        }
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
    }

    @Override
    public void update( SimTime time ) {

        // Update the world time and periodically save the current age
        long now = time.getTime();
        worldTime.setRealTimeNanos( now );

        // With `nextTime` starting at 0, the first update always saves. For example, a save at
        // now=5e9 sets `nextTime` to 6e9, an update at 5.5e9 is skipped, and one at 6.1e9 saves
        // again.
        if( now > nextTime ) {
            WorldAge age = new WorldAge( now );
            ed.setComponent( SIM_ID, age );
            nextTime = now + updateInterval;
        }
    }

    @Override
    public void stop() {
    }
}
