/*
 * Static factories build Behaviors. Constant installs a default action and a steering primitive on
 * the agent when started. Limited wraps another behavior and reports it finished once a time
 * budget runs out.
 */
package zenratia.sim.ai;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Behaviors {

    static Logger log = LoggerFactory.getLogger(Behaviors.class);

    public static Behavior constant( Brain brain, String defaultAction, SteeringPrimitive steering ) {
        return new Constant(brain, defaultAction, steering);
    }
    
    public static Behavior limited( Behavior delegate, double timeout ) {
        return new Limited(delegate, timeout);
    }

    private static class Limited extends AbstractBehavior {
        private Behavior delegate;
        private double timeout;
        private double time;

        public Limited( Behavior delegate, double timeout ) {
            // Limited passes a null Brain, so getBrain returns null inside this class.
            super(null);
            this.delegate = delegate;
            this.timeout = timeout;
        }

        @Override
        public void start() {
            // Resetting the elapsed time gives a restarted wrapper its full timeout again.
            time = 0;
            delegate.start();
        }

        @Override
        public boolean update( long frameTime, double step ) {
            time += step;
            // The delegate is updated even on the frame the timeout expires. For example, a
            // timeout of 2.0 with steps of 0.5 returns true three times and false on the fourth
            // update.
            boolean result = delegate.update(frameTime, step);
            return time < timeout && result;
        }

        @Override
        public void stop() {
            delegate.stop();
        }
    } 

    private static class Constant extends AbstractBehavior {

        private String defaultAction;
        private SteeringPrimitive steering;

        public Constant( Brain brain, String defaultAction, SteeringPrimitive steering ) {
            super(brain);
            this.defaultAction = defaultAction;
            this.steering = steering;
        }

        @Override
        public void start() {
            getBrain().getAgent().setDefaultAction(defaultAction);
            getBrain().getAgent().setSteering(steering);
        }

        /**
         * This always returns true, so the behavior never ends by itself.
         */
        @Override
        public boolean update( long frameTime, double step ) {
            return true;
        }
    } 
}
