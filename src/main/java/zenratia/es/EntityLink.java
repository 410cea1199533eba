package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A state object that represents the stuff needed to link
 *  two entities together.  Generally, this can be attached
 *  to an entity used to represent the link type but it may
 *  also be used as a shortcut to combining links or moving
 *  link information between systems.
 *
 */
public class EntityLink implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(EntityLink.class);

    // The entity that is linked "from"... the order of the link is meaningless but
    // this makes things easier.  In the case of scripting, the source
    // would generally be the entity with the script.
    private EntityId source;
    /**
     * Either end may be null; equals() and hashCode() go through Objects, so null ends compare and
     * hash without error.
     */
    private EntityId target;
    private int typeId;
    
    public EntityLink() {
    }
    
    public EntityLink( EntityId source, EntityId target, int typeId ) {
        this.source = source;
        this.target = target;
        this.typeId = typeId;
    }
    
    /**
     * Reuses the type name's string id if one exists and creates it only when the lookup returns
     * negative.
     */
    public static EntityLink create( EntityId source, EntityId target, String typeName, EntityData ed ) {
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new EntityLink(source, target, id);
    }
    
    public EntityId getSource() {
        return source;
    }
    
    public EntityId getTarget() {
        return target;
    }
 
    public int getTypeId() {
        return typeId;
    }
        
    public String getTypeName( EntityData ed ) {
        // An id of -1 stands for no type name, so null is returned without a string table lookup.
        if( typeId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(typeId);
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }        
        EntityLink other = (EntityLink)o;
        // Source and target order counts in equality, so a link A to B is not equal to a link B to
        // A of the same type.
        if( other.typeId != typeId ) {
            return false;
        }
        if( !Objects.equals(source, other.source) ) {
            return false;
        }
        if( !Objects.equals(target, other.target) ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target, typeId); 
    }

    @Override
    public String toString() {
        return toString( null );
    }    
    
    /**
     * With no EntityData the raw type id is printed, so the plain toString() needs no string
     * table.
     */
    public String toString( EntityData ed ) {
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("source", source)
                .add("target", target)
                .add("typeId", s)
                .toString();
    } 
}
