/*
 * Base for Behavior implementations: it keeps the Brain given at construction and supplies empty
 * start and stop, so subclasses need only update.
 */
package zenratia.sim.ai;

public abstract class AbstractBehavior implements Behavior {

    private Brain brain;

    protected AbstractBehavior( Brain brain ) {
        this.brain = brain;
    }

    protected Brain getBrain() {
        return brain;
    }

    @Override
    public void start() {
    }

    @Override
    public abstract boolean update( long frameTime, double step );

    @Override
    public void stop() {
    }
}
