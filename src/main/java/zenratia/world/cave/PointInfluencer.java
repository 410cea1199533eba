package zenratia.world.cave;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.AbstractMorphology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Morphs tiles near a particular influencing center point on X, Z.
 */
public class PointInfluencer extends AbstractMorphology implements Influencer, Serializable {
    static Logger log = LoggerFactory.getLogger( PointInfluencer.class );
 
    private static final long serialVersionUID = 42;
 
    /**
     * World position of the sphere's center. X/Z bound the affected square and Y centers the
     * carved span.
     */
    private Vec3i point;
    private int innerRadius;
    private int outerRadius;
     
    /**
     * Narrowed on construction: type and fluidType to byte, fluidLevel to short. Out-of-range ints
     * wrap rather than fail.
     */
    private byte type; 
    private short fluidLevel;
    private byte fluidType;
     
   // Some hooks for testing or debugging
    public static boolean tileCalcOn = true;
    public static boolean columnCalcOn = true;
    /**
     * Picks the falloff curve for the shell between the radii in the column morph. Cases 0 to 5
     * are handled. Any other value leaves the chance linear.
     */
    public static int curveType = 5;
    /**
     * Shell cells whose curved chance is at or below this value are always carved, with no dice
     * roll.
     */
    public static double roughnessThreshold = 0.1;
 
    public PointInfluencer( Vec3i point, int innerRadius, int outerRadius ) {
    this( point, innerRadius, outerRadius, TYPE_SUBTRACT, 0, 0 );
    }
     
    public PointInfluencer( Vec3i point, int innerRadius, int outerRadius, 
                final int type, final int fluidLevel, final int fluidType ) {
    this.point = point;
    this.innerRadius = innerRadius;
    this.outerRadius = outerRadius;
    this.type = (byte)type;
    this.fluidLevel = (short)fluidLevel;
    this.fluidType = (byte)fluidType;      
    }
     
    public Vec3i getPoint() {
    return point;
    }
 
    public int getInnerRadius() {
    return innerRadius;
    }
    public int getOuterRadius() {
    return outerRadius;
    }
     
    public Vec3d getCenter() {
    return point.toVec3d();             
    }
     
    public byte getType() {
    return type;
    }
     
    public int getFluidLevel() {
    return fluidLevel;
    }
     
    public byte getFluidType() {
    return fluidType;
    }      
     
    /**
     * Bounds only X/Z by outerRadius. Y is returned as point.y unchanged.
     */
    public Vec3i getMin() {
    // Y is more complicated
    return point.subtract( outerRadius, 0, outerRadius );
    }
   
    public Vec3i getMax() {
    // Y is more complicated
    return point.add( outerRadius, 0, outerRadius );
    }      
     
    /**
     * Lists tile-local column ids under the X/Z bounding square, clipped to the 1024-block tile.
     * Example: point.x=1000, outerRadius=40, origin.x=0 gives x 960..1040, clipped to 960..1023.
     * Returns an empty list when there is no overlap.
     */
    public Iterable<Short> getAffectedColumns( TileId tileId ) {
    List<Short> results = new ArrayList();
     
    Vec3i origin = tileId.getWorld(null); 
               
    int xMin = point.x - outerRadius - origin.x;
    int zMin = point.z - outerRadius - origin.z;
    int xMax = point.x + outerRadius - origin.x;
    int zMax = point.z + outerRadius - origin.z;      
   
    // Check if there is any overlap
    if( xMax < 0 || zMax < 0 )
        return results;
    // Coordinates here are relative to the tile origin, so 1024 is one past the tile's far edge.
    if( xMin >= 1024 || zMin >= 1024 )
        return results;
                         
    // Clamp the values to this tile
    xMin = Math.max( 0, xMin );
    xMax = Math.min( xMax, 1023 );
    zMin = Math.max( 0, zMin );
    zMax = Math.min( zMax, 1023 );
               
    // Converts clipped block coordinates to column cells, so every column touched even partly is
    // included.
    Vec3i min = ColumnId.GRID.worldToCell( xMin, 0, zMin );
    Vec3i max = ColumnId.GRID.worldToCell( xMax, 0, zMax );
    for( int x = min.x; x <= max.x; x++ ) {
        for( int z = min.z; z <= max.z; z++ ) {           
        short id = ColumnId.toTileLocalIndexId(x, z);
        results.add( id );
        }
    }
    return results;
    }
   
    private double clamp( double v, double min, double max ) {
    if( v <= min )
        return min;
    if( v >= max )
        return max;
    return v;
    }
 
    /**
     * Linear blend rounded to int. mix 0 gives v1, 1 gives v2. Example: mix(10, 20, 0.25) = 12.5,
     * which rounds to 13.
     */
    private int mix( int v1, int v2, double mix ) {
    double d = v1 * (1-mix) + v2 * mix;
    return (int)Math.round(d);
    }
   
    /**
     * Hermite smoothstep 3t^2 - 2t^3 with t clamped to 0..1. Example: t = 0.5 gives 0.5, t = 0.25
     * gives 0.15625.
     */
    private double smoothStep( double edge0, double edge1, double x ) {
    double t = clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t*t*(3.0 - 2.0*t);
    }
     
    private double smoothStep( double x ) {
    double t = clamp(x, 0.0, 1.0);
    return t*t*(3.0 - 2.0*t);
    }
     
    /**
     * Coarse X/Z square test against the 1024-block tile. Y is not considered.
     */
    public boolean intersects( TileId tileId ) {
    Vec3i tileOrigin = tileId.getWorld(null); 
    Vec3i min = point.subtract( outerRadius, 0, outerRadius );
    Vec3i max = point.add( outerRadius, 0, outerRadius );
              
    // Coarse block that checks only the x/z because the
    // info class doesn't know what Y will be calculated.
    if( max.x < tileOrigin.x || max.z < tileOrigin.z )
        return false;
    if( min.x >= tileOrigin.x + 1024 || min.z >= tileOrigin.z + 1024 )
        return false;
                                 
    return true;
    }
         
    /**
     * Lowers the coarse elevation image wherever the sphere reaches the surface. Returns true only
     * if some sample changed.
     */
    public boolean morph( Tile tile, Random rand ) {
     
    if( !tileCalcOn )
        return false;
     
    TerrainImage terrain = tile.get( TerrainImageType.Terrain, TerrainImage.class );
    TerrainImage fluid = tile.get( TerrainImageType.Fluid, TerrainImage.class );
     
    // Get the size of our elevation map (ie: 64x64 or whatever)
    int size = terrain.getSize();
    // Blocks per elevation sample. Example: size 64 gives spread 16.
    int spread = 1024 / size;
     
    TileId tileId = tile.getTileId();
    Vec3i origin = tileId.getWorld(null); 
               
    int xMin = point.x - outerRadius - origin.x;
    int zMin = point.z - outerRadius - origin.z;
    int xMax = point.x + outerRadius - origin.x;
    int zMax = point.z + outerRadius - origin.z;      
     
    // Clamp the values to this tile
    xMin = Math.max( xMin, 0 );
    zMin = Math.max( zMin, 0 );
    xMax = Math.min( xMax, 1023 );
    zMax = Math.min( zMax, 1023 );
     
    // Converts clipped block offsets to sample indices. The values are non-negative here, so
    // division floors.
    xMin /= spread;
    zMin /= spread;
    xMax /= spread;
    zMax /= spread;
     
    // The 'effect' radius is currently just the outer radius.
    double outerRadiusSq = outerRadius * outerRadius;
    double innerRadiusSq = innerRadius * innerRadius;   
    double effectRadiusSq = outerRadiusSq;
        
    int yMin;
    int yMax;
          
    // The local point is basically just a mechanism to simplify
    // distance calculations later
    Vec3d localPoint = point.subtract(origin).toVec3d();      
       
    boolean changed = false;
    for( int x = xMin; x <= xMax; x++ ) {
        for( int z = zMin; z <= zMax; z++ ) {
                                                                         
        // Start with an X/Z circle cutout
         
        // we want to get the distance squared from the center of
        // the touched X/Z points... scaled appropriate for the
        // size of the elevation map grid
        double xRel = x * spread - localPoint.x;
        // Sample position in blocks, measured from the sphere center.
        double zRel = z * spread - localPoint.z;         
             
        // Check distance to the local point
        double dSq = xRel * xRel + zRel * zRel;
        if( dSq > effectRadiusSq ) { 
            // We don't even get close               ...skip!
            continue; 
        }
         
        // Find the full range of Y that we should modify
        // We take the closer radius to get a suitable 
        // Y range to start with.
        // We'll refine it later based on actual distance
        // to the point.
        double yExtent = 0;
        // Half the vertical chord of the sphere at this horizontal distance. Example: outerRadius
        // 10 with dSq 64 gives yExtent 6, and dSq 0 gives 10.
        if( effectRadiusSq > dSq ) {
            yExtent = Math.sqrt(effectRadiusSq - dSq);
        }
               
        // The distance to this point is in the 2D 
        // bounds... we need to convert the Y part... keeping
        // in mind that Y and X/Z are totally different
         
            // Relative Y            
        yMin = (int)clamp(Math.floor(point.y - yExtent) + 1, 1, 640);
        yMax = (int)clamp(Math.floor(point.y + yExtent) + 1, 1, 640);           
         
        // If the elevation in the y range that
        // we might affect then we'll just drop 
        // the elevation so the tile builder doesn't
        // use the Y coord that we tweaked anyway
        int elevation = terrain.getElevation(x, z);
        // Only samples whose surface lies inside the carved span are lowered. The others keep
        // their elevation.
        if( elevation > yMax || elevation < yMin ) {
            continue;
        }
     
        // Just lower the elevation
        terrain.setElevation(x, z, (short)yMin);        
        fluid.setType(x, z, (byte)-1);
         
        changed = true;             
                                             
        }
    }                 
    return changed;          
    }
     
    /**
     * Carves blocks in one 32x32 column, solid inside innerRadius and randomly in the shell out to
     * outerRadius. Below fluidLevel, cleared cells are refilled with fluid.
     */
    public boolean morph( ColumnData colData, Tile tile, Random rand ) {
         
    if( !columnCalcOn )
        return false;
     
    Vec3i origin = colData.getColumnId().getWorld(null);
    origin.subtract( tile.getTileId().getWorld(null) );
     
    // Local point so we don't have to do these tests
    // relative to the local origin
    Vec3d localPoint = point.subtract(origin).toVec3d();      
 
    double outerRadiusSq = outerRadius * outerRadius;
    double innerRadiusSq = innerRadius * innerRadius;   
         
    double dSq;
    int yMin;
    int yMax;
         
    LeafData[] leafs = colData.getLeafs();
    FluidData[] fluid = colData.getFluid();
     
    // Should probably ask some higher level component... somebody that
    // knows the rules escept that the max level itself seems to work.
    int topFluid = FluidUtils.setLevel(fluidType, 6);
    int fullFluid = FluidUtils.setLevel(fluidType, 8);
     
    boolean changed = false;
    for( int x = 0; x < 32; x++ ) {
        for( int z = 0; z < 32; z++ ) {
               
        // Coarse begin
        double xRel = x - localPoint.x;
        double zRel = z - localPoint.z;
             
        dSq = xRel * xRel + zRel * zRel;
        if( dSq > outerRadiusSq ) {
            // Too far away
            continue;
        }           
         
        // Find the full possible range of Y to modify
        double yExtent = 0;
        if( outerRadiusSq > dSq ) {
            yExtent = Math.sqrt(outerRadiusSq - dSq);
        }
               
        yMin = (int)clamp(Math.floor(point.y - yExtent) + 1, 1, 640);
        yMax = (int)clamp(Math.floor(point.y + yExtent) + 1, 1, 640);        
             
        int lowest = -1;
        int highest = -1;
        // Each y in the chord span is tested against the full 3D distance.
        for( int y = yMin; y <= yMax; y++ ) {
            double yRel = y - localPoint.y;
                   
            boolean skip = false;
                     
            dSq = (xRel * xRel + yRel * yRel + zRel * zRel);
            if( dSq > outerRadiusSq ) {
                continue;
            }
            if( dSq >= innerRadiusSq ) {
                // Try to scale based on how close to the
                // inner radius we got.
                double chance = (dSq - innerRadiusSq) / (outerRadiusSq - innerRadiusSq);
                         
                switch( curveType ) { 
                case 0:
                    break;
                case 1:
                    chance *= chance;
                    break;
                case 2:
                    chance *= chance * chance;
                    break;
                case 3:
                    chance = smoothStep(chance);
                    break;
                case 4:
                    // Invert for a better bezier
                       chance = 1.0 - chance;
                    chance *= chance;
                    chance = 1.0 - chance;
                    break;
                // 1 - (1 - c)^4, which rises quickly near the inner radius. Example: c = 0.5 gives
                // 0.9375.
                case 5:
                    // Invert for a better bezier
                    chance = 1.0 - chance;
                    chance *= chance * chance * chance;
                    chance = 1.0 - chance;
                    break;
                }
                     
                if( chance <= roughnessThreshold ) {
                            // That'll be a hole!
                    skip = false;
                }else {
                           // Try random dice roll
                    double dice = rand.nextDouble();
                    // A cell is kept when the roll is under chance, so it is carved with
                    // probability 1 - chance.
                    if( dice < chance ) {
                        skip = true;
                    }
                }
            }
                    
            if( skip )
                continue;
                                
                                
            // This code runs if we are in the inner radius or if we
                // survived the dice roll
         
            int layer = y / 32;                           
            LeafData leaf = leafs[layer];
                 
            int j = y % 32;
            leaf.setCell( x, j, z, 0 );
            // Cleared cells below fluidLevel are filled with fluid. The cell at fluidLevel-1 gets
            // the top level. A fluidLevel of 0 adds no fluid.
            if( y < fluidLevel ) {
                if( y == fluidLevel-1 ) {
                    // Top
                    fluid[layer].setCell(x, j, z, topFluid);                
                } else {
                    fluid[layer].setCell(x, j, z, fullFluid);
                }
            }
                                        
            changed = true;
        }
        }
    }
     
    return changed;
    }
     
    public String toString() {
    return getClass().getSimpleName() + "[point:" + point + ", innerRadius:" + innerRadius 
        + ", outerRadius:" + outerRadius + "]";
    }
}
