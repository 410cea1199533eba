package zenratia.world.tile;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sedectile implements Serializable {

    static Logger log = LoggerFactory.getLogger(Sedectile.class);

    // In-plane (XZ) direction bit masks for the 8 neighbors, skipping the center cell
    public static final int[][] DIR_MASKS = new int[3][3];
    static {
        int mask = 1;
        for( int x = 0; x < 3; x++ ) {
            for( int z = 0; z < 3; z++ ) {
                if( x == 1 && z == 1 )
                    continue;
                DIR_MASKS[x][z] = mask;
                mask <<= 1;
            }
        }
    }
    
    /**
     * Fixed serialVersionUID: changing fields breaks compatibility with stored instances unless
     * kept deserializable.
     */
    private static final long serialVersionUID = 42;

    private SedectileId id;
    
    /**
     * Each flag byte holds one bit per neighbour direction from DIR_MASKS.
     */
    private byte inFlags;
    private byte outFlags;
    
    private SetMultimap<TileId,FeatureId> featureIndex = MultimapBuilder.hashKeys().hashSetValues().build();
    
    private SedectileData data;    
    private Map<Class,Object> generationStates = new HashMap<>();
        
    public Sedectile( SedectileId id ) {
        this.id = id;
    }
    
    public SedectileId getSedectileId() {
        return id;
    }
    
    /**
     * Created lazily on first access with all arrays zeroed until initialize is run.
     */
    public SedectileData getSedectileData() {
        if( data == null ) {
            data = new SedectileData(id);
        }
        return data;
    }

    /**
     *  Sets an arbitrary state for the given class name.  Each
     *  generator can use whatever it needs to here to remember
     *  aspects of its generation.  For example, a cave generator
     *  could save a collection of cave coordinates and so on.
     *  Only one state can be saved per generation type.
     */ 
    public void setGenerationState( Class generationType, Object state ) {
        generationStates.put(generationType, state);
    }
    
    /**
     *  Returns the previously stored generation state for
     *  particular generation type or the specified defaultValue
     *  if there was no state.
     */    
    public <T> T getGenerationState( Class generationType, T defaultValue ) {
        T result = (T)generationStates.get(generationType);
        return result == null ? defaultValue : result;
    }   
 
    /**
     * Arguments are offsets in -1..1; (0,0) returns 0 and anything outside throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getDirMask( int xRelative, int zRelative ) {
        return DIR_MASKS[xRelative + 1][zRelative + 1];
    }
    
    /**
     * Flags are OR-ed in, never cleared, despite the set name.
     */
    public void setInFlags( int flags ) {
        this.inFlags |= flags;
    }
    
    public byte getInFlags() {
        return inFlags;
    }
    
    public void setOutFlags( int flags ) {
        this.outFlags |= flags;
    }
    
    public byte getOutFlags() {
        return outFlags;
    }
    
    public boolean hasInFlag( int mask ) {
        return (inFlags&mask) != 0;
    }
    
    public boolean hasOutFlag( int mask ) {
        return (outFlags&mask) != 0;
    }
    
    public boolean isOutComplete() {
        // -1 as a byte means all eight direction bits are set.
        return this.outFlags == -1;
    }
    
    public boolean isComplete() {
        return this.outFlags == -1 && this.inFlags == -1;
    } 
    
    /**
     * Only tiles inside this sedectile are indexed; returns false if the feature touches none of
     * them.
     */
    public boolean addFeature( Feature<? extends Feature> feature ) {
        int count = 0;
        for( TileId tileId : feature.getAffectedTiles() ) {
            if( Objects.equals(tileId.getSedectileId(), id) ) {
                featureIndex.put(tileId, feature.getFeatureId());
                count++;
            }
        }
        return count > 0;
    }
    
    public <T extends Feature> List<FeatureId<T>> getFeatureIds( TileId tileId, Class<T> featureType ) {
        List<FeatureId<T>> results = new ArrayList<>();
        for( FeatureId id : featureIndex.get(tileId) ) {
            // Matches subtypes too, so asking for Feature returns every ID on the tile.
            if( featureType.isAssignableFrom(id.getType()) ) {
                results.add(id);
            }
        }
        return results;
    }
 
    @Override        
    public String toString() {
        return "Sedectile[id=" + getSedectileId() 
                    + ", inFlags=" + Integer.toHexString(inFlags) 
                    + ", outFlags=" + Integer.toHexString(outFlags) + "]"; 
    }
}
