// Stand-in for the maker's game-system library: the base class of managed systems, written from this project's callers.
package com.simsilica.sim;

/**
 *  Base class for a system run by a GameSystemManager.  The manager
 *  calls initialize() once, then start(), update(SimTime) every frame,
 *  stop() and finally terminate().  Subclasses look up other registered
 *  systems and objects with getSystem().
 */
public abstract class AbstractGameSystem {

    private GameSystemManager manager;

    /**
     *  Called by the manager when this system is registered.
     */
    void setManager( GameSystemManager manager ) {
        this.manager = manager;
    }

    protected GameSystemManager getManager() {
        return manager;
    }

    /**
     *  Returns the system or object registered for the type, or null
     *  if there is none.
     */
    protected <T> T getSystem( Class<T> type ) {
        return manager.get(type, false);
    }

    /**
     *  Returns the system or object registered for the type.  When there
     *  is none, throws IllegalArgumentException if failOnMiss is true and
     *  returns null otherwise.
     */
    protected <T> T getSystem( Class<T> type, boolean failOnMiss ) {
        return manager.get(type, failOnMiss);
    }

    protected abstract void initialize();

    protected abstract void terminate();

    public void start() {
    }

    public void update( SimTime time ) {
    }

    public void stop() {
    }
}
