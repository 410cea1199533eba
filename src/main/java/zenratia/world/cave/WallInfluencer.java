package zenratia.world.cave;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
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
import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Morphs tiles in a radius around a line.
 */
public class WallInfluencer extends AbstractMorphology implements Influencer, Serializable  {
    static Logger log = LoggerFactory.getLogger( WallInfluencer.class );
 
    private static final long serialVersionUID = 42;
     
    /**
     * Segment endpoints in world coordinates. The constructor rejects equal endpoints.
     */
    private Vec3i start;
    private Vec3i end;
    private int innerRadius;
    private int outerRadius;
    private int height;
     
    private byte type;
    private short fluidLevel;
    private byte fluidType;
     
   // Some hooks for testing or debugging
    public static boolean tileCalcOn = true;
    public static boolean columnCalcOn = true;
     
    public WallInfluencer( Vec3i start, Vec3i end, int height, int innerRadius, int outerRadius ) {
    this( start, end, height, innerRadius, outerRadius, TYPE_SUBTRACT, 0, 0 );
    }
     
    public WallInfluencer( Vec3i start, Vec3i end, int height, int innerRadius, int outerRadius,
                           final int type, final int fluidLevel, final int fluidType ) {
    // Equal endpoints give a zero-length direction, which the projections below divide by.
    if( Objects.equals(start, end) ) {
        throw new IllegalArgumentException( "Start and end cannot be the same point" );
    }
         
    this.start = start;
    this.end = end;
    this.height = height;
         
    this.innerRadius = innerRadius;
    this.outerRadius = outerRadius;
    this.type = (byte)type;
    this.fluidLevel = (short)fluidLevel;
    this.fluidType = (byte)fluidType;      
    }
 
    public Vec3i getStart() {
    return start;
    }
 
    public Vec3i getEnd() {
    return end;
    }
     
    public int getHeight() {
    return height;
    }
 
    public int getInnerRadius() {
    return innerRadius;
    }
    public int getOuterRadius() {
    return outerRadius;
    }
     
    /**
     * Midpoint of the segment raised by half the wall height. Example: start.y 10, end.y 20,
     * height 6 gives y 18.
     */
    public Vec3d getCenter() {
    return end.toVec3d().addLocal(start.x, start.y, start.z)
            .multLocal(0.5).addLocal( 0, height * 0.5, 0 );             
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
     
    public Vec3i getMin() {
    // Y is more complicated
    Vec3i min = start.clone().minLocal(end);
    // Bounds only X/Z, padded by outerRadius around the box spanned by both endpoints.
    return min.subtract( outerRadius, 0, outerRadius );
    }
   
    public Vec3i getMax() {
    Vec3i max = start.clone().maxLocal(end);
    return max.add( outerRadius, 0, outerRadius );
    }      
     
    /**
     * Same clipping as the point version, applied to the bounding square of both endpoints padded
     * by outerRadius.
     */
    public Iterable<Short> getAffectedColumns( TileId tileId ) {
    List<Short> results = new ArrayList();
     
    Vec3i origin = tileId.getWorld(null); 
               
    int xMin = Math.min(start.x, end.x) - outerRadius - origin.x;
    int zMin = Math.min(start.z, end.z) - outerRadius - origin.z;
    int xMax = Math.max(start.x, end.x) + outerRadius - origin.x;
    int zMax = Math.max(start.z, end.z) + outerRadius - origin.z;      
   
    // Check if there is any overlap
    if( xMax < 0 || zMax < 0 )
        return results;
    if( xMin >= 1024 || zMin >= 1024 )
        return results;
                         
    // Clamp the values to this tile
    xMin = Math.max( 0, xMin );
    xMax = Math.min( xMax, 1023 );
    zMin = Math.max( 0, zMin );
    zMax = Math.min( zMax, 1023 );
               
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
 
    private int mix( int v1, int v2, double mix ) {
    double d = v1 * (1-mix) + v2 * mix;
    return (int)Math.round(d);
    }
     
    public boolean intersects( TileId tileId ) {
    Vec3i tileOrigin = tileId.getWorld(null); 
    Vec3i min = start.clone().minLocal(end);
    Vec3i max = start.clone().maxLocal(end);
    min.subtractLocal( outerRadius, 0, outerRadius );
    max.addLocal( outerRadius, 0, outerRadius );
              
    // Coarse block that checks only the x/z because the
    // info class doesn't know what Y will be calculated.
    if( max.x < tileOrigin.x || max.z < tileOrigin.z )
        return false;
    if( min.x >= tileOrigin.x + 1024 || min.z >= tileOrigin.z + 1024 )
        return false;
                                 
    return true;
    }
     
    public boolean morph( Tile tile, Random rand ) {
     
    if( !tileCalcOn )
        return false;
     
    TerrainImage terrain = tile.get( TerrainImageType.Terrain, TerrainImage.class );
    TerrainImage fluid = tile.get( TerrainImageType.Fluid, TerrainImage.class );
     
    // Get the size of our elevation map (ie: 64x64 or whatever)
    int size = terrain.getSize();
    int spread = 1024 / size;
     
    TileId tileId = tile.getTileId();
    Vec3i origin = tileId.getWorld(null); 
               
    int xMin = Math.min(start.x, end.x) - outerRadius - origin.x;
    int zMin = Math.min(start.z, end.z) - outerRadius - origin.z;
    int xMax = Math.max(start.x, end.x) + outerRadius - origin.x;
    int zMax = Math.max(start.z, end.z) + outerRadius - origin.z;      
     
    // Clamp the values to this tile
    xMin = Math.max( xMin, 0 );
    zMin = Math.max( zMin, 0 );
    xMax = Math.min( xMax, 1023 );
    zMax = Math.min( zMax, 1023 );
     
    xMin /= spread;
    zMin /= spread;
    xMax /= spread;
    zMax /= spread;
               
    // The direction of the line in X/Z
    Vec3d dirXz = new Vec3d( end.x - start.x, 0, end.z - start.z );
    double lengthXz = dirXz.length();
    dirXz.normalizeLocal();
     
    // The vector from the start to a point on the line
    Vec3d localStart = start.subtract(origin).toVec3d();
     
    // The vector between start and end
    Vec3d dir = end.subtract(start).toVec3d();
    double length = dir.length();
    dir.normalizeLocal();
     
    // The distance squared in X/Z that is too far away
    // from the line to care
    int outerRadiusSq = outerRadius * outerRadius;
       
    boolean changed = false;
       
    int yMin;
    int yMax;
     
    for( int x = xMin; x <= xMax; x++ ) {
        for( int z = zMin; z <= zMax; z++ ) {
                                                                         
        // Some of these coarser tests are more intutitve
        // in X/Z...  like is this point close to the
        // infinite line?        
         
        double xRel = x * spread - localStart.x;
        double zRel = z * spread - localStart.z;         
             
        // Intersect the xRel,0,zRel vector with the dirXz... this should
        // give us the closest point on the line in X/Z
        double project = dirXz.dot( xRel, 0, zRel );
             
        // ...but clamp it to the actual end points
        project = clamp( project, 0, lengthXz );
             
        // This point should be the closest point on the line (well, probably
        // not exactly)
        Vec3d p = localStart.add( dirXz.mult(project) );
        p.y = 0;                   
             
        // And we can determine how far away it is in the X/Z plane
        double dSq = p.distanceSq( x * spread, 0,  z * spread );
        if( dSq > outerRadiusSq ) {
            // We don't even get close               ...skip!
            continue;
        }
 
        // It's close enough to worry about.
             
        // The distance to this point is in the 2D 
        // bounds... we need to convert the Y part... keeping
        // in mind that Y and X/Z are totally different
         
        // Find the full range of Y that we should modify
        // We'll cut down the middle.. so the touched
        // region is offset de below the start point
        // The outerRadius is the extent of the top and bottom.
         
        // The full range of Y that might be touched.
        double yExtent = 0; 
        if( outerRadiusSq > dSq ) {
            yExtent = Math.sqrt(outerRadiusSq - dSq);
        }
             
        // Now, that's the 'extent' of the range at that
        // point but we need the actual point to know where
        // the middle of it is.         
        p.set( localStart ).addLocal( dir.mult(lengthXz > 0 ? project * length / lengthXz : 0) );
             
        // This y extent is inner from the perspective of the
        // wall... ie: the floor of the extents is just the
        // start.y because the line is really a line not a
        // volume.        
        yMin = Math.max( 0, (int)Math.floor(p.y - yExtent) + 1 );
        yMax = Math.min( 640, (int)Math.floor(p.y + yExtent + height) + 1 );
         
        // If the elevation in the y range that
        // we might affect then we'll just drop 
        // the elevation so the tile builder doesn't
        // use the Y coord that we tweaked anyway
        int elevation = terrain.getElevation(x, z);
        // Only samples whose surface lies in the span are lowered.
        if( elevation > yMax || elevation < yMin ) {
            continue;
        }
     
        // Just lower the elevation
        terrain.setElevation(x, z, (short)yMin);
        changed = true;          
                                             
        }
    }                 
    return changed;           
    }
     
    /**
     * Carves one 32x32 column around a vertical strip that is height blocks tall, standing on the
     * segment. The shell between the radii is carved randomly, and fluid is filled below
     * fluidLevel.
     */
    public boolean morph( ColumnData colData, Tile tile, Random rand ) {
         
    if( !columnCalcOn )
        return false;
             
    Vec3i origin = colData.getColumnId().getWorld(null);
     
    log.info("-------------------------------morph(" + origin + ")" );
 
    // The direction of the line in X/Z
    Vec3d dirXz = end.subtract(start).toVec3d();
    dirXz.y = 0;
    double lengthXz = dirXz.length();
    dirXz.normalizeLocal();
     
    // The vector between start and end
    Vec3d dir = end.subtract(start).toVec3d();
    double length = dir.length();
    dir.normalizeLocal();
     
    // The vector from the start to a point on the line
    Vec3d localStart = start.subtract(origin).toVec3d();
 
    int yMin = Math.min(start.y, end.y) - outerRadius;
    int yMax = Math.max(start.y, end.y) + outerRadius;     
     
    int whiteId = BlockTypeIndex.findType( new BlockName("magic-white", "mini2"), 1 );
    int glassId = BlockTypeIndex.findType( new BlockName("glass", "cube"), 1 );
    int redId = BlockTypeIndex.findType( new BlockName("magic-red", "mini2"), 1 );
     
    double outerRadiusSq = outerRadius * outerRadius;
    double innerRadiusSq = innerRadius * innerRadius;
    LeafData[] leafs = colData.getLeafs();
    FluidData[] fluid = colData.getFluid();
     
    // Should probably ask some higher level component... somebody that
    // knows the rules escept that the max level itself seems to work.
    int topFluid = FluidUtils.setLevel(fluidType, 6);
    int fullFluid = FluidUtils.setLevel(fluidType, 8);
     
    boolean changed = false;
    for( int x = 0; x < 32; x++ ) {
        for( int z = 0; z < 32; z++ ) {
 
        double xRel = x - localStart.x;
        double zRel = z - localStart.z;
             
        boolean debug = false;
        if( debug ) {
            log.info( "x:" + x + "  z:" + z + "  xRel:" + xRel + "  zRel:" + zRel );
        }        
             
        // Intersect the xRel,0,zRel vector with the dirXz... this should
        // give us the closest point on the line in X/Z
        double project = dirXz.dot( xRel, 0, zRel );
             
        // ...but clamp it to the actual end points
        if( project < 0 || project > lengthXz ) {
            project = clamp( project, 0, lengthXz );
        }
             
        // This point should be the closest point on the line (well, probably
        // not exactly)
        Vec3d p = localStart.add( dirXz.mult( project ) );
        p.y = 0;                    
             
        // And we can determine how far away it is in the X/Z plane
        double dSq = p.distanceSq( x, 0, z );
 
        if( debug ) {
            log.info( "p:" + p + "  project:" + project );
            log.info( "  dSq:" + dSq + "  outerRadiusSq:" + outerRadiusSq );
        }
                
        if( dSq > outerRadiusSq ) {
            // We don't even get close               ...skip!
            continue;
        }
             
        // OK, it's close enough to worry about.
 
        // The 3D point on the line closest to our rel point
        project = lengthXz > 0 ? project * length / lengthXz : 0;
        p.set( localStart ).addLocal( dir.mult( project ) );
        double yOriginal = p.y;
             
        yMin = (int)clamp(p.y - outerRadius, 1, 640);
        yMax = (int)clamp(p.y + outerRadius + height, 1, 640) + 1;        
             
        for( int y = yMin; y <= yMax; y++ ) {
                                
            if( debug ) {
                log.info( "p 3D:" + p + "  yMin:" + yMin + " yMax:" + yMax );
            }
                    
            // Adjust the y value of the projected point
            // so that it is up and down the line
            if( y < yOriginal ) {
                p.y = yOriginal;
            } else if( y > yOriginal + height ) {
                p.y = yOriginal + height;
            } else {
                p.y = y;
            }      
                               
                                               
            dSq = p.distanceSq( x, y, z );                       
            if( debug ) {
                log.info( "  dSq:" + dSq );
            }
                    
            if( dSq > outerRadiusSq ) {
                continue;
            }                        
                    
            if( dSq >= innerRadiusSq ) {
                // Try to scale based on how close to the
                // inner radius we got.
                double chance = (dSq - innerRadiusSq) / (outerRadiusSq - innerRadiusSq);
                         
                // Squared falloff, so cells near the inner radius are kept rarely. Example: 0.5
                // gives 0.25.
                chance *= chance;
                     
                // Don't always make walls 100%... let's kill
                // a few blocks here and there to make them
                // more interesting.
     
                // Try random dice roll
                double dice = rand.nextDouble();
                if( dice < chance ) {
                    continue;
                }            
            }
                              
            // 32 layers per leaf. With y up to 641, layer can reach 20.
            int layer = y / 32;                           
            LeafData leaf = colData.getLeafs()[layer];
                 
            int j = y % 32;
            leaf.setCell( x, j, z, 0 );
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
    return getClass().getSimpleName() + "[start:" + start + ", end:" + end + ", outerRadius:" + outerRadius 
        + ", innerRadius:" + innerRadius + "]";
    }
}
