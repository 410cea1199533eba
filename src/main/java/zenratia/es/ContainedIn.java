package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Linking component for now to remember and 
 *  track which block an item is in.
 *
 */
public class ContainedIn implements EntityComponent, PersistentComponent {
    
    static Logger log = LoggerFactory.getLogger(ContainedIn.class);
    
    private EntityId root;  // set base is in... might be the same as providing.
    private EntityId container; // the entity that actually provides the slots/blocks
    /**
     * Slot coordinates are stored as bytes, so x and y outside -128..127 wrap when passed in; 200
     * reads back as -56.
     */
    private byte x;
    private byte y;
    
    public ContainedIn() {
    } 
   
    /**
     * Single-container form: the root also provides the slots, so both fields hold the same id.
     */
    public ContainedIn( EntityId root, int x, int y ) {
        this(root, root, x, y);
    } 
    
    public ContainedIn( EntityId root, EntityId container, int x, int y ) {
        this.root = root;
        this.container = container;
        this.x = (byte)x;
        this.y = (byte)y;
    } 
 
    /**
     *  The DisplayBlock that contains the entity.  This may
     *  be the same as "container".
     */
    public EntityId getRoot() {
        return root;
    }
   
    /**
     *  The entity that is providing the location/block of the item.
     */
    public EntityId getContainer() {
        return container;
    }
    
    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
    
    /**
     * Compares only root and container, ignoring x and y, so two items in different slots of one
     * container match here but not in equals(). Assumes other is not null.
     */
    public boolean sameContainer( ContainedIn other ) {
        if( !Objects.equals(root, other.root) ) {
            return false;
        }
        if( !Objects.equals(container, other.container) ) {
            return false;
        }
        return true;
    }  
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }        
        ContainedIn other = (ContainedIn)o;
        if( !sameContainer(other) ) {
            return false;
        }
        if( other.x != x ) {
            return false;
        }
        if( other.y != y ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals() compares, keeping equal instances in the same
        // hash bucket.
        return Objects.hash(root, container, x, y); 
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("root", root)
                .add("container", container)
                .add("x", x)
                .add("y", y)
                .toString();
    }
}
