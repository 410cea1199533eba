/*
 * Pairs a Class with a long id as a serializable key. Two keys are equal only when their ids match
 * and they hold the very same Class object, and the hash mixes the class name with the id so that
 * equal keys hash alike.
 */
package zenratia.world.tile;

import java.io.Serializable;
import java.util.Objects;

/**
 *  Identifies a stored feature by its type and a long id, such as a
 *  sedectile, tile or entity id.
 */
public class FeatureId<T> implements Serializable {

    static final long serialVersionUID = 42;

    private Class<T> type;
    private long id;

    protected FeatureId( Class<T> type, long id ) {
        this.type = type;
        this.id = id;
    }

    public static <T> FeatureId<T> create( Class<T> type, long id ) {
        return new FeatureId<>(type, id);
    }

    public Class<T> getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof FeatureId) ) {
            return false;
        }
        FeatureId other = (FeatureId)o;
        // Classes are compared by reference, so create(String.class, 5) equals another
        // create(String.class, 5) but not create(Integer.class, 5).
        return id == other.id && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.getName(), id);
    }

    @Override
    public String toString() {
        return "FeatureId[" + type.getSimpleName() + ", " + id + "]";
    }
}
