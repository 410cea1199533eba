package zenratia.sim.ai;

/**
 *  Highest-level action for our AI
 */
public interface Behavior {

    public void start();
    /**
     * Limited returns false once its timeout passes or its delegate returns false.
     */
    public boolean update( long frameTime, double step );
    public void stop();
}
