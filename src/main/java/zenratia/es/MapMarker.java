/*
 * Marks an entity for the map by holding an optional owner, a string-table type id, a display size
 * and the packed id of the tile the marker sits in. The create methods turn a type name into an
 * id, adding it to the EntityData string index if absent. They also turn a world position into a
 * tile id. changeSize copies every other field into a new marker.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A state object that tells the mapping system that the entity
 *  is a map marker icon and of what type.  Also has a size field
 *  so that monsters and such can have different sized display
 *  markers.
 *
 */
public class MapMarker implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(MapMarker.class);
    
    private EntityId owner;
    private int typeId;
    private int size;
    private long tileId;
    
    private MapMarker() {
    }
    
    public MapMarker( EntityId owner, int typeId, int size, long tileId ) {
        this.owner = owner;
        this.typeId = typeId;
        this.size = size;
        this.tileId = tileId;
    }    
   
    public static MapMarker create( String type, int size, Vec3d pos, EntityData ed ) {
        // Delegates with a null owner, which getOwner then returns.
        return create(null, type, size, pos, ed);
    }
    
    public static MapMarker create( EntityId owner, String type, int size, Vec3d pos, EntityData ed ) {
        int id = ed.getStrings().getStringId(type, false);
        // A negative id from the non-adding lookup means the name is not yet indexed, so it is
        // looked up again with adding allowed.
        if( id < 0 ) {
            id = ed.getStrings().getStringId(type, true);
        }
        // Only the tile containing pos is kept, as its long id. The exact position within that
        // tile is not stored.
        TileId tile = TileId.fromWorld(pos);
        return new MapMarker(owner, id, size, tile.getId());
    }
 
    public MapMarker changeSize( int size ) {
        return new MapMarker(owner, typeId, size, tileId);
    }       

    /**
     *  Can be null.
     */
    public EntityId getOwner() {
        return owner;
    }
    
    public int getTypeId() {
        return typeId;
    }
    
    public String getTypeName( EntityData ed ) {
        if( typeId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(typeId);
    }
    
    public int getSize() {
        return size;
    }
    
    public long getTileId() {
        return tileId;
    }
 
    @Override
    public String toString() {
        return toString( null );
    }    

    public String toString( EntityData ed ) {
        // Without an EntityData the raw numeric type id is printed. With one, the type name is
        // printed, or null when the id is -1.
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("owner", owner)
                .add("typeId", s)
                .add("size", size)
                .add("tileId", tileId)
                .toString();
    }
}
