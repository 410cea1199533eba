// Stand-in for the maker's game-system library: the system registry and lifecycle driver, written from this project's callers.
package com.simsilica.sim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the game's systems and shared objects by type, and drives the
 *  lifecycle of the registered AbstractGameSystems: initialize and start
 *  in registration order, update every frame in registration order, stop
 *  and terminate in reverse order.  Systems registered after initialize()
 *  or start() are brought up to the manager's current state.
 */
public class GameSystemManager {
    static Logger log = LoggerFactory.getLogger(GameSystemManager.class);

    private final Map<Class<?>, Object> index = new LinkedHashMap<>();
    private final List<AbstractGameSystem> systems = new ArrayList<>();
    private final SimTime stepTime = new SimTime();
    private boolean initialized;
    private boolean started;

    /**
     *  Registers the object under the given type.  An AbstractGameSystem
     *  also joins the lifecycle.
     */
    public <T> T register( Class<T> type, T object ) {
        index.put(type, object);
        if( object instanceof AbstractGameSystem ) {
            AbstractGameSystem system = (AbstractGameSystem)object;
            if( !systems.contains(system) ) {
                system.setManager(this);
                systems.add(system);
                if( initialized ) {
                    system.initialize();
                }
                if( started ) {
                    system.start();
                }
            }
        }
        return object;
    }

    /**
     *  Registers the system under its own class.
     */
    @SuppressWarnings("unchecked")
    public <T> T addSystem( T system ) {
        return register((Class<T>)system.getClass(), system);
    }

    /**
     *  Returns the object registered for the type or null.  When no object
     *  is registered under exactly that type, the first registered object
     *  that is an instance of it is returned.
     */
    public <T> T get( Class<T> type ) {
        return get(type, false);
    }

    /**
     *  Like get(type), but throws IllegalArgumentException when nothing
     *  is found and failOnMiss is true.
     */
    public <T> T get( Class<T> type, boolean failOnMiss ) {
        Object result = index.get(type);
        if( result == null ) {
            for( Object o : index.values() ) {
                if( type.isInstance(o) ) {
                    result = o;
                    break;
                }
            }
        }
        if( result == null && failOnMiss ) {
            throw new IllegalArgumentException("No system registered for:" + type);
        }
        return type.cast(result);
    }

    public SimTime getStepTime() {
        return stepTime;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isStarted() {
        return started;
    }

    public void initialize() {
        log.info("initialize()");
        // Systems registered during this loop are appended and reached by it
        for( int i = 0; i < systems.size(); i++ ) {
            systems.get(i).initialize();
        }
        initialized = true;
    }

    public void start() {
        log.info("start()");
        for( int i = 0; i < systems.size(); i++ ) {
            systems.get(i).start();
        }
        started = true;
    }

    /**
     *  Advances the step time by the real time since the previous frame
     *  and updates every system in registration order.
     */
    public void update() {
        stepTime.update(System.nanoTime());
        for( int i = 0; i < systems.size(); i++ ) {
            systems.get(i).update(stepTime);
        }
    }

    public void stop() {
        log.info("stop()");
        if( !started ) {
            return;
        }
        started = false;
        for( int i = systems.size() - 1; i >= 0; i-- ) {
            systems.get(i).stop();
        }
    }

    public void terminate() {
        log.info("terminate()");
        if( !initialized ) {
            return;
        }
        initialized = false;
        for( int i = systems.size() - 1; i >= 0; i-- ) {
            systems.get(i).terminate();
        }
    }
}
