package zenratia.world.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

/**
 *  The age of a world (or of its simulation) in real nanoseconds,
 *  kept with the entity so that the clock resumes after a restart.
 */
public class WorldAge implements EntityComponent, PersistentComponent {

    private long age;

    /**
     * Leaves age at 0. Only this class can call it.
     */
    private WorldAge() {
    }

    public WorldAge( long age ) {
        this.age = age;
    }

    public long getAge() {
        return age;
    }

    @Override
    public String toString() {
        return "WorldAge[" + age + "]";
    }
}
