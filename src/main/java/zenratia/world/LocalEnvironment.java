/*
 * Tracks the surroundings of a moving viewpoint in a World: which leaf and column its cell falls
 * in, the packed light and fluid values at that cell, how much of the view is underwater, and a
 * forest factor from nearby trees. setPosition and setLook only raise invalid flags, and update
 * then runs the validators in a fixed order (position, column, leaf, light, fluid). Each validator
 * clears its own flag and may raise later ones, so a cell change ripples down to fresh leaf data,
 * light and fluid in a single update. A listener registered on the world flags the current leaf
 * when it changes, and release unregisters it.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.CellChangeEvent;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;
import com.simsilica.mworld.util.AbstractColumnIndex;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalEnvironment {

    static Logger log = LoggerFactory.getLogger(LocalEnvironment.class);

    /**
     * Smallest move that counts as a position change; the squared form is compared against
     * distanceSq so no square root is needed.
     */
    public static final double DISTANCE_EPSILON = 0.0001;
    public static final double DISTANCE_EPSILON_SQ = DISTANCE_EPSILON * DISTANCE_EPSILON;

    private World world;
    private WorldObserver worldObserver = new WorldObserver();
    
    private Vec3d pos = new Vec3d();
    private Vec3i cell = new Vec3i();
    private Vec3d look = new Vec3d();    
    /**
     * Raised when the floored cell changes; it forces new leaf and column ids and a resample of
     * light and fluid.
     */
    private boolean locationInvalid = true;
    
    /**
     * Volatile so writes from the WorldObserver callbacks to leafInvalid, and reads of leafId
     * there, are seen across threads.
     */
    private volatile LeafId leafId;
    private Vec3i leafOrigin;
    private volatile boolean leafInvalid = true;
    private LightData lightData;
    private FluidData fluidData;
    
    private boolean columnIdInvalid = true;
    private ColumnId columnId;
    
    /**
     * Holds ColumnInfo for the columns around the current column, with radius 1 passed to
     * AbstractColumnIndex; it is re-centred in validateColumn.
     */
    private NeighborIndex neighbors = new NeighborIndex(1);
    
    private boolean lightInvalid = true;
    /**
     * Packed light value decoded by LightUtils in the getters; -1 until validateLight first
     * samples a cell.
     */
    private int lightValue = -1;
    private volatile boolean fluidInvalid = true;
    private int fluidValue = -1;
    private double yFluid = -1;
        
    private Vec3i nearestTree;
    private Vec3d audibleCentroid;
    private int audibleCount;

    private Vec3d treeCentroid;
    private int treeCount;

    private double forestFactor = 0;
    private Vec3d forestDirection = new Vec3d(0,0,0);

    private double underwaterFactor = 0;
    
    public LocalEnvironment( World world ) {
        this.world = world;
        world.addCellChangeListener(worldObserver);
        world.addLeafChangeListener(worldObserver);
    }

    public void release() {
        world.removeCellChangeListener(worldObserver);
        world.removeLeafChangeListener(worldObserver);
    }

    /**
     * Any move larger than the epsilon resamples fluid, because underwaterFactor depends on the
     * exact eye height. A leaf lookup only happens when the floored cell changes: going from x 3.9
     * to 4.1 moves the cell from 3 to 4 and raises locationInvalid, while going from 3.2 to 3.8
     * does not.
     */
    public void setPosition( Vec3d pos ) {
        if( pos.distanceSq(this.pos) > DISTANCE_EPSILON_SQ ) {
            this.fluidInvalid = true;
        }
        this.pos.set( pos );
        Vec3i v = pos.floor();
        if( v.equals(cell) )
            return;
        cell.set(v);
        locationInvalid = true;
    }

    public Vec3d getPosition() {
        return pos;
    }

    public Vec3i getCell() {
        return cell;
    }
    
    /**
     * underwaterFactor depends on the look direction, so any change of it forces a fluid resample.
     */
    public void setLook( Vec3d look ) {
        if( look.equals(this.look) )
            return;
        this.look.set(look);    
        fluidInvalid = true;
    }
    
    public Vec3d getLook() {
        return look;
    }

    public int getSun() {
        return LightUtils.sun(lightValue);
    }

    public int getLocalLight() {
        return LightUtils.localLight(lightValue);
    }

    public int getLight() {
        return LightUtils.getLight(lightValue);
    }

    public double getForestFactor() {
        return forestFactor;
    }
    
    public double getUnderwaterFactor() {
        return underwaterFactor;
    }
    
    /**
     * The order matters: position sets the leaf and column ids, column and leaf load their data,
     * and light and fluid read that data. Ambient effects are recomputed only when a validator
     * reports a change.
     */
    public boolean update() {
    
        long start = System.nanoTime();
    
        boolean changed = false;
        
        if( validatePosition() ) {
            changed = true;            
        }        
        
        if( validateColumn() ) {
            changed = true;
        }
        
        if( validateLeaf() ) {
            changed = true;
        }
        
        if( validateLight() ) {
            changed = true;
        }
        
        if( validateFluid() ) {
            changed = true;
        }
        
        if( changed ) {
            recalculateAmbientEffects();
        }
        
        long end = System.nanoTime();
        // Logs only when a changed update took longer than 1 ms (1,000,000 ns).
        if( changed && end - start > 1000000L ) {
            log.info( "validated in:" + ((end - start) / 1000000.0) + " ms" );
        }
        
        return changed;
    }
    
    /**
     * Caches the leaf's world corner so light and fluid lookups can turn the cell into leaf-local
     * indices. A null id clears the corner, and validateLight and validateFluid then stop early.
     */
    protected boolean setLeafId( LeafId leafId ) {
        if( Objects.equals(this.leafId, leafId) )
            return false;
        this.leafId = leafId;
        leafOrigin = leafId == null ? null : leafId.getWorld(null);
        leafInvalid = true;
        return true;
    }
    
    protected boolean setColumnId( ColumnId columnId ) {
        if( Objects.equals(this.columnId, columnId) )
            return false;
        this.columnId = columnId;      
        columnIdInvalid = true;
        return true;
    }
    
    protected boolean validatePosition() {
        if( !locationInvalid )
            return false;        
        locationInvalid = false;
        
        // Light and fluid values depend on the cell
        lightInvalid = true;
        fluidInvalid = true;
        
        // For negative y no new ids are set, so the previous leaf and column stay in use.
        if( cell.y >= 0 ) {
        
            LeafId id = LeafId.fromWorld(cell.x, cell.y, cell.z);
            setLeafId(id);
            setColumnId(id.getColumnId());        
        }
        return true;
    }
    
    /**
     * Fetches the current leaf's light and fluid data again, then has both values re-read from it.
     */
    protected boolean validateLeaf() {
        if( !leafInvalid )
            return false;
        leafInvalid = false;
        
        // Good time to sample the data info
        lightData = world.getLight(leafId);
        fluidData = world.getFluid(leafId);        
        lightInvalid = true;
        fluidInvalid = true;        

        return true;
    }
    
    /**
     * Re-centring the neighbor index loads and releases columns through NeighborIndex; the forest
     * factor is recomputed here at once, and again by update because this returns true.
     */
    protected boolean validateColumn() {
        if( !columnIdInvalid )
            return false;
        columnIdInvalid = false;
        
        if( log.isTraceEnabled() )
            log.trace( "Reloading neighbors..." );
        neighbors.setCenterColumnId(columnId);
        recalculateAmbientEffects();
        return true;
    }
     
    /**
     * Returns false without sampling at or above the world's max y, with no leaf origin, or when
     * the cell lies below the leaf, so lightValue keeps its previous value.
     */
    protected boolean validateLight() {
        if( !lightInvalid )
            return false;
        lightInvalid = false;
        
        if( cell.y >= world.getMaxY() )
            return false;
        if( leafOrigin == null )
            return false;
            
        // Find the ambient light level for our current position    
        Vec3i origin = leafOrigin;
        // Leaf-local indices: the cell minus the leaf's world corner.
        int i = cell.x - origin.x;
        int j = cell.y - origin.y;
        if( j < 0 )
            return false;
        int k = cell.z - origin.z;
        this.lightValue = lightData.getCell(i, j, k);
        int sun = LightUtils.sun(lightValue);
        int local = LightUtils.localLight(lightValue);
        return true;
    }

    /**
     * Reads the fluid value at the cell and turns it into underwaterFactor from 0 (dry view) to 1
     * (fully underwater). It returns false on every path, so a fluid change alone does not trigger
     * recalculateAmbientEffects.
     */
    protected boolean validateFluid() {
        if( !fluidInvalid )
            return false;
        fluidInvalid = false;
        
        if( cell.y >= world.getMaxY() )
            return false;
        if( leafOrigin == null )
            return false;
            
        // Find the fluid level for our current position    
        Vec3i origin = leafOrigin;
        int i = cell.x - origin.x;
        int j = cell.y - origin.y;
        if( j < 0 )
            return false;
        int k = cell.z - origin.z;
        this.fluidValue = fluidData.getCell(i, j, k);
        
        // From the fluidValue we can determine if we are possibly underwater 
        int fluidType = FluidUtils.getType(fluidValue);
        // A fluid type of 0 means the cell holds no fluid.
        if( fluidType ==  0 ) {
            // We are not in fluid
            yFluid = 0;
            underwaterFactor = 0;
        } else {
        
            int fluidLevel = FluidUtils.getLevel(fluidValue);
            // Levels above 7 give no surface height, so the view is treated as fully underwater.
            if( fluidLevel > 7 ) {
                // We are in fluid but not able to determine our surface
                // positon. 
                underwaterFactor = 1;               
                return false;
            }
            
            // Convert fluidLevel to a cell height.
            // A fluidLevel of 1 is 0/7 percent full.
            // Or maybe if it is 1 it's actually 1/7 full.  We'll
            // say 1/7 full and give a minimum amount.
            yFluid = (fluidLevel - 1) / 7.0;
            // Level 4 gives 3/7, about 0.43 of the cell; level 1 gives 0, which is raised to 1/14,
            // about 0.07, so a surface always exists.
            if( yFluid == 0 )
                yFluid += 1/14.0;  // halfway up the first block 
            
            yFluid = cell.y + yFluid;
            
            // If the fluid is above our eye then we are underwater

            // But we will move the eye up a bit to minimize rendering
            // the 'underwater' view at the first sign of water.
            double nearDist = 0.1;
            // The eye point is pushed 0.1 along the look: pos.y 10.6 with look.y 0.5 gives 10.65.
            double yScreen = pos.y + look.y * nearDist;
            

            double delta = yFluid - yScreen;
            double svta = yScreen - yFluid;
            
            // Horizontal length of the look vector; at 0 the look is straight up or down, and only
            // the side of the surface the eye is on decides the result.
            double lvta = Math.sqrt(look.x*look.x + look.z*look.z);            
            if( lvta == 0 ) {
                // Then we are straight up/down
                if( svta > 0 )
                    underwaterFactor = 0;
                else
                    underwaterFactor = 1;
                return false;                    
            }
            
            // Height of the fluid surface above the screen point relative
            // to the horizontal length of the look direction
            double scale = -svta / lvta;
            
            // Determine cutoffs
            double max = 0.07;
            double min = -max;
            
            // scale is the fluid surface's height above the eye point divided by the horizontal
            // look length. Between the cutoffs of ±0.07 it maps linearly: yFluid 10.43, yScreen
            // 10.45 and a horizontal look of 0.8 give scale -0.025 and a factor of 0.045 / 0.14,
            // about 0.32.
            if( scale < min ) {
                // We are looking too high to see anything
                underwaterFactor = 0;                
            } else if( scale > max ) {
                // We are definitely seeing underwater
                underwaterFactor = 1;
            } else {
                // We are somewhere in between
                underwaterFactor = (scale - min) / (max - min);
            }
            
        }
        return false;
    }
      
    /**
     * Called by NeighborIndex when a column enters range; ColumnInfo reads that column's trees
     * from the world.
     */
    protected ColumnInfo loadColumnInfo( ColumnId id ) {
        if( log.isTraceEnabled() )
            log.trace( "Loading column:" + id );
        return new ColumnInfo(id);
    }    
    
    /**
     * Walks every tree in the neighbor columns; tree coordinates are relative to their tile's
     * world origin. It collects the centroid of all trees, the centroid of those within 32 units,
     * and the nearest tree.
     */
    protected void recalculateAmbientEffects() {
        nearestTree = null;
        double nearestDistSq = Double.MAX_VALUE;
        Vec3d earshotCentroid = new Vec3d();
        int earshotTotal = 0;
        double audibleDistance = 32;
        double startFalloff = 16;
        double audibleDistSq = audibleDistance * audibleDistance;
    
        // maybe we just compute the centroid of all of
        // the trees within 'our sound range' ?
    
        Vec3d centroid = new Vec3d();
        int total = 0;
        for( ColumnInfo info : neighbors.getColumns() ) {
            TileId tileId = info.id.getTileId();
            Vec3i origin = tileId.getWorld(null);
            for( Tree tree : info.trees ) {
                Vec3i loc = origin.add(tree.x, tree.y, tree.z);
                centroid.addLocal(loc);
                total++;
                
                double distSq = pos.distanceSq(loc.x, loc.y, loc.z);
                if( distSq <= audibleDistSq ) {
                    earshotCentroid.addLocal(loc);
                    earshotTotal++;
                }
                if( distSq < nearestDistSq ) {
                    nearestTree = loc;
                    nearestDistSq = distSq;
                }                    
            }
        }
        if( total > 0 )
            centroid.divideLocal(total);
        // With no tree in earshot the earshot centroid stays at the zero vector, but countFactor
        // is then 0, so forestFactor is 0 whatever that distance is.
        if( earshotTotal > 0 )
            earshotCentroid.divideLocal(earshotTotal);
            
        // Compute the direction to the centroid and the distance
        
        Vec3d relative = earshotCentroid.subtract(pos);
        double earshotDistance = relative.length();
        this.forestDirection = relative.normalize();

        relative = centroid.subtract(pos);

        this.audibleCentroid = earshotCentroid;
        this.audibleCount = earshotTotal;
        this.treeCentroid = centroid;
        this.treeCount = total;
        
        // We need a min distance for how many units of dense forest should be
        // surrounding the player.
        // How big is our hearing range?
        // Etc..
        
        // Just grab all these for a factor.
        
        double countFactor = audibleCount == 0 ? 0 : Math.min(1.0, audibleCount / 10.0);
        
        // countFactor is min(1, count / 10), and distanceFactor falls linearly from 1 at 16 units
        // to 0 at 32. For example, 5 audible trees whose centroid is 24 units away give 0.5 × (1 −
        // 8/16) = 0.25.
        double distanceFactor = 1.0;
        if( earshotDistance > startFalloff ) {
            // Needs to approach 0 as distance approaches audibleDistance
            distanceFactor = Math.max(0, 1.0 - (earshotDistance - startFalloff) / (audibleDistance - startFalloff));
        }
        
        this.forestFactor = countFactor * distanceFactor;
                
        if( log.isTraceEnabled() ) {
            log.trace( "count factor:" + countFactor + "  distFactor:" + distanceFactor 
                        + "  forestFactor:" + forestFactor );
        }
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[pos:" + pos + ", cell:" + cell + "]";
    }
    
    /**
     * Only flags the leaf; the data is fetched on the next update, not inside the callback.
     */
    private class WorldObserver implements LeafChangeListener, CellChangeListener {
 
        public void cellChanged( CellChangeEvent event ) {
            if( Objects.equals(leafId, event.getLeafId()) ) {
                leafInvalid = true;     
            }
        }

        public void leafChanged( LeafChangeEvent event ) {
            if( Objects.equals(leafId, event.getLeafId()) ) {
                leafInvalid = true;
            }
        }        
    }  

    /**
     * Tree list for one column, fetched once at construction from the world's tree layer for that
     * column's tile.
     */
    private class ColumnInfo {
        private ColumnId id;
        private TreeLayer treeLayer;
        private List<Tree> trees;
        
        public ColumnInfo( ColumnId id ) {
            this.id = id;
            this.treeLayer = world.getTrees(id.getTileId(), null);
            this.trees = treeLayer.getTrees(id);
        }
        
        @Override
        public String toString() {
            return "ColumnInfo[" + id + "]";
        }
    }   
 
    /**
     * Connects AbstractColumnIndex to loadColumnInfo; releaseColumn only logs, since a ColumnInfo
     * holds nothing that needs freeing.
     */
    private class NeighborIndex extends AbstractColumnIndex<ColumnInfo> {
    
        public NeighborIndex( int radius ) {
            super(radius);
        }
    
        @Override
        protected ColumnInfo loadColumn( ColumnId id ) {
            return loadColumnInfo(id);
        }

        @Override
        protected void releaseColumn( ColumnId id, ColumnInfo column ) {
            // Nothing needed yet
            if( log.isTraceEnabled() )
                log.trace( "Releasing:" + column );
        }
    }  
}
