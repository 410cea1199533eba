/*
 * Describes an agent as a string-table type id plus a planner level, with LEVEL_HIGH, LEVEL_LOW
 * and LEVEL_PASSIVE as the defined levels. create resolves a type name to an id in the EntityData
 * string index and getTypeName maps it back. changeLevel returns a new instance rather than
 * altering this one.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

/**
 *  A state object that contains the type information 
 *  about an agent including its planner level.
 *
 */
public class AgentType implements EntityComponent, PersistentComponent {

    public static final int LEVEL_HIGH = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_PASSIVE = 2;
        
    private int typeId;
    private byte level;
    
    private AgentType() {
    }
    
    public AgentType( int typeId, int level ) {
        this.typeId = typeId;
        // The level is narrowed to a byte, so only values from -128 to 127 survive unchanged. The
        // three defined levels 0, 1 and 2 fit.
        this.level = (byte)level;
    }
    
    public static AgentType create( String typeName, int level, EntityData ed ) {
        // Looks the name up without adding it first. Only a negative result leads to the second
        // call that adds it, so a name already in the index keeps its existing id.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new AgentType(id, level);
    }
    
    public AgentType changeLevel(int level) {
        return new AgentType(typeId, level);
    }
 
    public int getTypeId() {
        return typeId;
    }
    
    public String getTypeName( EntityData ed ) {
        // An id of -1 yields null instead of a string-index lookup.
        if( typeId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(typeId);
    }
 
    public int getLevel() {
        return level;
    }
        
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }        
        AgentType other = (AgentType)o;
        if( other.typeId != typeId ) {
            return false;
        }
        if( other.level != level ) {
            return false;
        }       
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId, level); 
    }

    @Override
    public String toString() {
        return toString( null );
    }    
    
    public String toString( EntityData ed ) {
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("typeId", s)
                .add("level", level)
                .toString();
    } 
}
