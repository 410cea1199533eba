/*
 * Holds one version number for each of three stores: the world, tile and entity databases. Only
 * the constructor sets them; the no-argument form leaves all three at zero. Two instances are
 * equal when they have the exact same class and all three numbers match, and hashCode uses the
 * same three fields.
 */
package zenratia.world;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the update versions for each of the three DB 
 *  components.  
 *
 */
public class WorldDbVersions {

    static Logger log = LoggerFactory.getLogger(WorldDbVersions.class);
 
    private int worldDb;
    private int tileDb;
    private int entityDb;
    
    public WorldDbVersions() {
    }
    
    public WorldDbVersions( int worldDb, int tileDb, int entityDb ) {
        this.worldDb = worldDb;
        this.tileDb = tileDb;
        this.entityDb = entityDb;
    } 
    
    public int getWorldDbVersion() {
        return worldDb;
    }
    
    public int getTileDbVersion() {
        return tileDb;
    }
    
    public int getEntityDbVersion() {
        return entityDb;
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        // The exact class comparison means a subclass instance never equals a base instance, even
        // with the same numbers.
        if( o == null || o.getClass() != getClass() ) return false;
 
        WorldDbVersions other = (WorldDbVersions)o;
        if( other.worldDb != worldDb ) return false;
        if( other.tileDb != tileDb ) return false;
        if( other.entityDb != entityDb ) return false;
 
        return true;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(worldDb, tileDb, entityDb);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("entityDb", entityDb)
                .add("tileDb", tileDb)
                .add("worldDb", worldDb)
                .toString();
    }   
}
