package zenratia.world;

/**
 *  Gives the current time of the running world: the simulation's
 *  real time and the game time derived from it.
 */
public interface WorldTimeSource {

    /**
     * The simulation time in real nanoseconds.
     */
    public long getSimTime();

    /**
     * The game time in game seconds.
     */
    public double getGameTime();
}
