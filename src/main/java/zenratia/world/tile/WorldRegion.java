/*
 * Groups local regions under one world region id. It keeps the running sum of their areas and the
 * ids of the sedectiles they were added from.
 */
package zenratia.world.tile;

import com.simsilica.mworld.SedectileId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldRegion {
    static Logger log = LoggerFactory.getLogger(WorldRegion.class);

    private long regionId;
    private long knownArea;
    private List<SedectileId> sedectiles = new ArrayList<>();
    private Set<LocalRegion> children = new HashSet<>();

    public WorldRegion( long regionId ) {
        this.regionId = regionId;
    }

    /**
     * Empty means no children, whatever the sedectile list or knownArea hold.
     */
    public boolean isEmpty() {
        return children.isEmpty();
    }

    public long getId() {
        return regionId;
    }

    /**
     * A duplicate child is only logged. Otherwise the child is tagged with this id, its sedectile
     * id is appended (so the list can repeat a sedectile), and its area is added to knownArea.
     */
    public void addChildRegion( LocalRegion region ) {
        if( !children.add(region) ) {
            log.warn("Child already added, child:" + region + " worldRegionId:" + regionId);
            return;
        }
        sedectiles.add(region.getSedectileId());
        region.setWorldRegionId(regionId);
        this.knownArea += region.getArea();
    }

    /**
     * Sets the child's world region id to -1 and subtracts its area; the sedectile list is left
     * unchanged.
     */
    public void removeChildRegion( LocalRegion region ) {
        if( !children.remove(region) ) {
            log.warn("Child does not exist in world region, child:" + region + " worldRegionId:" + regionId);
            return;
        }
        region.setWorldRegionId(-1L);
        this.knownArea -= region.getArea();
    }

    public long getKnownArea() {
        return knownArea;
    }

    public List<SedectileId> getSedectiles() {
        return sedectiles;
    }

    public Set<LocalRegion> getChildren() {
        return children;
    }
}
