package zenratia.world.tile;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  When constructing a local region index, contains
 *  one "contiguous" bit of categorized space.  This
 *  could represent continuous land, sea, or ice sheet.
 *  (Or anything else we decide to index.)
 *
 *  <p>One contiguous run of same-typed points within a single sedectile, built by
 *  LocalRegionIndex.</p>
 */
public class LocalRegion {
 
    static Logger log = LoggerFactory.getLogger(LocalRegion.class);
 
    private SedectileId sedectileId;
    private long worldRegionId;
    private int localId;
    private int type;
    /**
     * Points are stored as Vec3i with y always 0 when filled by LocalRegionIndex; x and z are
     * sedectile-local cells.
     */
    private List<Vec3i> points = new ArrayList<>();
 
    public LocalRegion( SedectileId sedectileId, int localId, int type ) {
        this.sedectileId = sedectileId;
        this.localId = localId;
        this.type = type;
    }   
 
    /**
     * Area counts cells, so it is only accurate if no point is added twice.
     */
    public int getArea() {
        return points.size();
    }
    
    public void addPoint( Vec3i point ) {
        points.add(point);
    }
    
    public void addAllPoints( List<Vec3i> points ) {
        this.points.addAll(points);
    }
    
    /**
     * Returns the live list; callers that modify it change this region's area.
     */
    public List<Vec3i> getPoints() {
        return points;
    }

    /**
     *  Used to update local IDs when two regions are
     *  merged.
     */ 
    public void setLocalId( int localId ) {
        this.localId = localId;
    }
    
    public int getLocalId() {
        return localId;
    }
    
    public int getType() {
        return type;
    }
 
    /**
     *  Set later in the indexing process when the global
     *  regions will be created.
     */
    public void setWorldRegionId( long worldRegionId ) {
        this.worldRegionId = worldRegionId;
    }
    
    /**
     * Stays 0 until setWorldRegionId is called.
     */
    public long getWorldRegionId() {
        return worldRegionId;
    }
    
    public SedectileId getSedectileId() {
        return sedectileId;
    }
    
    @Override
    public String toString() {
        return "LocalRegion[sedectileId:" + sedectileId
             + ", worldRegionId:" + worldRegionId
             + ", localId:" + localId
             + ", type:" + type
             + ", points.size:" + points.size() + "]";
    } 
}
