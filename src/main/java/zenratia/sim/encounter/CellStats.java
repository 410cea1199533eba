/*
 * Per-zone counters of leaf, grass and up-facing water cells. CellStatsInitializer fills them in
 * and RandomLocations reads them; clear zeroes all three so a zone can be recounted in place.
 */
package zenratia.sim.encounter;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellStats {
    static Logger log = LoggerFactory.getLogger(CellStats.class);
    
    public int leafBlocks;
    public int waterBlocks;
    public int grassBlocks;
    
    public void clear() {
        leafBlocks = 0;
        waterBlocks = 0;
        grassBlocks = 0;
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("leafBlocks", leafBlocks)
                    .add("grassBlocks", grassBlocks)
                    .add("waterBlocks", waterBlocks)
                    .toString();
    }
}
