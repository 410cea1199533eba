package zenratia.world.river;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mworld.CellDataStack;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.AbstractMorphology;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zenratia.world.TerrainTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  A river section...  a segment of a river
 *  with a given depth and width.
 *
 *  A straight river segment from start to end, carved out to a given width and depth, with banks
 *  blended across the influence distance.
 */
public class RiverSection extends AbstractMorphology {

  static Logger log = LoggerFactory.getLogger(RiverSection.class);

  private Vec3i  start;
  private Vec3i  end;
  private int depth;
  private int influence;
  private int width;
  private boolean special;

  public RiverSection( Vec3i start, Vec3i end, int depth, int influence,
                       int width ) {
    this.start = start;
    this.end = end;
    this.depth = depth;
    this.influence = influence;
    this.width = width;
  }

  public Vec3i getStart() {
    return start;
  }
  
  public Vec3i getEnd() {
    return end;
  }
  
  public int getDepth() {
    return depth;
  }
  
  public int getInfluence() {
    return influence;
  }
    
  public int getWidth() {
    return width;
  }
  
  /**
   * Returns tile-local ids of every column inside the section's bounds expanded by influence, or
   * an empty list if those bounds miss the 1024-wide tile.
   */
  public Iterable<Short> getAffectedColumns( TileId tileId ) {
    List<Short> results = new ArrayList<>();  
    
    // Get the origin for this tile.
    Vec3i origin = tileId.getWorld(null);
    // These bounds are relative to the tile origin, so 0..1023 is inside the tile.
    int xMin = Math.min(start.x, end.x) - influence - origin.x; 
    int zMin = Math.min(start.z, end.z) - influence - origin.z; 
    int xMax = Math.max(start.x, end.x) + influence - origin.x; 
    int zMax = Math.max(start.z, end.z) + influence - origin.z; 
    
    // Check for outside the bounds of the tile.
    if( xMax < 0 || zMax < 0 )
        return results;
    if( xMin >= 1024 || zMin >= 1024 )
        return results;
    
    // Constrain to inside the tile bounds.
    xMin = Math.max(0, xMin);
    // Clamping before the cell conversion keeps column coordinates inside this tile.
    xMax = Math.min(xMax, 1023);
    zMin = Math.max(0, zMin);
    zMax = Math.min(zMax, 1023);
    
    Vec3i min = ColumnId.GRID.worldToCell(xMin, 0, zMin);
    Vec3i max = ColumnId.GRID.worldToCell(xMax, 0, zMax);
    
    for( int x = min.x; x <= max.x; x++ ) {
        for( int z = min.z; z <= max.z; z++ ) {
            short id = ColumnId.toTileLocalIndexId(x, z);
            results.add(id);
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
    double d = v1 * (1 - mix) + v2 * mix;
    return (int)Math.round(d);        
  }
   
  /**
   * Hermite smoothstep: t = 0.5 gives 0.5, t = 0.25 gives about 0.156, so transitions ease in and
   * out.
   */
  private double smoothStep( double edge0, double edge1, double x ) {    
    // If edge0 equals edge1 the division yields NaN or infinity; clamp then returns 0 or 1
    // depending on the comparisons.
    double t = clamp( (x - edge0) / (edge1 - edge0), 0, 1 );
    return t * t * (3 - 2 * t);             
  }
  
  /**
   * Same bounds test as the tile function: the segment's box in x and z, widened by influence,
   * against a 1024-wide tile.
   */
  public boolean intersects( TileId tileId ) {
    Vec3i tileOrigin = tileId.getWorld(null);       
    Vec3i min = start.clone().minLocal(end);
    Vec3i max = start.clone().maxLocal(end);
                 
    // Expand the bounds by the influence so that tiles touched only
    // by the influence area are included too.
    min.subtractLocal(influence, 0, influence); 
    max.addLocal(influence, 0, influence);

    if( max.x < tileOrigin.x || max.z < tileOrigin.z )
        return false;
    if( min.x >= tileOrigin.x + 1024 || min.z >= tileOrigin.z + 1024 )
        return false;        
            
    return true;
  }

  /**
   *  Returns a squared distance from the specified position to the
   *  line from start to end. If the position is outside the bounds
   *  of the line segment then the distance to the nearest endpoint
   *  is returned.
   */      
  public double getDistanceSq( Vec3d pos ) {
    // Distances are measured in the x/z plane only; start and end y are ignored.
    Vec3d dir = new Vec3d(end.x - start.x, 0, end.z - start.z);
    double length = dir.length();
    // If start and end share x and z, length is 0 and the direction cannot be normalized, so the
    // result depends on how the library handles a zero vector.
    dir.normalizeLocal();
    
    Vec3d relative = pos.subtract(start);
    relative.y = 0;
    
    double project = dir.dot(relative);
    // Clamping to 0..length returns the distance to the nearest endpoint past either end.
    project = clamp( project, 0, length );
    
    // Find the distance to that point 
    Vec3d p = start.toVec3d().add(dir.mult(project));
    p.y = 0;
    return p.distanceSq(pos.x, 0, pos.z);
  }
    
  /**
   * Edits the tile's terrain and fluid images: inside radius it digs a bowl and fills it with
   * water, and between radius and influence it only raises dry land toward the river level.
   */
  public boolean morph( Tile tile, Random rand ) {
    TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
    TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
    
    int size = terrain.getSize();
    // Image cells each cover spread world units; a 256-sized image gives spread 4.
    int spread = 1024 / size; 
    
    // Get the origin for this tile.
    TileId tileId = tile.getTileId();
    Vec3i origin = tileId.getWorld(null);   
    int xMin = Math.min(start.x, end.x) - influence - origin.x; 
    int zMin = Math.min(start.z, end.z) - influence - origin.z; 
    int xMax = Math.max(start.x, end.x) + influence - origin.x; 
    int zMax = Math.max(start.z, end.z) + influence - origin.z;
    xMin = Math.max(xMin, 0);
    zMin = Math.max(zMin, 0);
    xMax = Math.min(xMax, 1023);
    zMax = Math.min(zMax, 1023);
    
    // Scale them down to the grid coordinates.
    xMin = xMin / spread;
    zMin = zMin / spread;
    xMax = xMax / spread;
    zMax = zMax / spread;
         
    // Starting and ending river level
    int yStart = start.y;
    int yEnd = end.y;
    
    double radius = width * 0.5;
    
    Vec3d dir = new Vec3d(end.x - start.x, 0, end.z - start.z);
    double length = dir.length();
    dir.normalizeLocal();    

    // Get local coordinates for the start position
    Vec3d localStart = start.subtract(origin).toVec3d();
    localStart.y = 0;
    
    int influenceSq = influence * influence;
            
    for( int x = xMin; x <= xMax; x++ ) {
        for( int z = zMin; z <= zMax; z++ ) {
            
            // Project the position onto the line
            double xRel = x * spread - localStart.x;
            double zRel = z * spread - localStart.z;
            
            double project = dir.dot(xRel, 0, zRel);
            // Marks cells beyond the segment's ends; these endcaps avoid overriding water already
            // placed by a neighboring section.
            boolean end = false;
            if( project < 0 || project > length ) {
                end = true;
                project = clamp(project, 0, length);
            }
                        
            // Find the distance to that point 
            Vec3d p = localStart.add(dir.mult(project));
            double dSq = p.distanceSq(x * spread, 0, z * spread);
            
            // Compared squared to avoid a sqrt for cells that are skipped.
            if( dSq > influenceSq )
                continue;
            
            // The level is interpolated along the segment. For example, with start y 100, end y 90
            // and a projection halfway along, this gives 95.
            int riverLevel = (int)(yStart + (yEnd - yStart) * (project / length));
            
            // Within the influence area: dig out the river bed or raise
            // the surrounding banks.
            double d = Math.sqrt(dSq);
            int y = terrain.getElevation(x, z);
            int f = fluid.getType(x, z);                                   
            if( d <= radius ) {
                
                // Create a "river bowl" that gets shallower toward the edges.
                double r = d / (radius+1);
                r *= r;
                
                int yDesired = (int)(riverLevel - depth + r * depth); 
                                
                // A fluid type of -1 means no water yet, so the bowl and water surface are set
                // outright.
                if( f == -1 ) {
                    terrain.setElevation(x, z, (short)yDesired);                    
                    fluid.setElevation(x, z, (short)riverLevel);
                    fluid.setType(x, z, (byte)1);
                } else if( !end ) {
                    // Else it is already water and will either over flow
                    // the deep part or make it more pronounced.
                    int y2 = fluid.getElevation(x, z);
                    if( y2 < riverLevel ) {
                        fluid.setElevation(x, z, (short)riverLevel);
                        fluid.setType(x, z, (byte)1);
                    } else if( y2 > riverLevel ) {
                        // level already higher so bump the recess
                        yDesired += (y2 - riverLevel);
                    }
                    
                    // Dig out any land above the desired level.
                    if( y > yDesired ) {
                        terrain.setElevation(x, z, (short)yDesired);                  
                    }
                }
                
                // Set the material type back to its basic form, losing any special
                // wetness or gravel or whatever else.
                int type = TerrainTypes.getBaseType(terrain.getType(x, z));
                terrain.setType(x, z, (byte)type);
            } else if( f == -1 ) {
                // Spread it out a little more
                double mix = clamp( (influence - d) / (influence - radius - 1), 0, 1 );
                
                // Make it a nice smooth transition
                mix = smoothStep(0, 1, mix);                    
                
                // Mix the new elevation with the existing amount
                // Here we just make sure the elevation is higher, we don't affect
                // the "shoulder" material hardness.
                int yDesired = mix(y, riverLevel, mix);
                
                // Only raise the elevation where it is lower than desired.
                if( y < yDesired ) {
                    terrain.setElevation(x, z, (short)yDesired);
                }                    
            }                
        }
    }

    return true;
  }
    
  /**
   * Writes water cells into one 32x32 column along the river, using the tile's fluid image to
   * limit endcaps. Returns whether any cell changed.
   */
  public boolean morph( ColumnData colData, Tile tile, Random rand ) {
    Vec3i origin = colData.getColumnId().getWorld(null);
    // This column's offset within the tile, used to index the tile-wide fluid image.
    Vec3i localOrigin = origin.subtract(tile.getTileId().getWorld(null));
    
    int yStart = start.y;
    int yEnd = end.y;
    
    Vec3d dir = new Vec3d(end.x - start.x, 0, end.z - start.z);
    double length = dir.length();
    dir.normalizeLocal();
    
    TerrainImage fluidImage = tile.get(TerrainImageType.Fluid, TerrainImage.class);
    // World units per image cell, as in morph(Tile, Random)
    int spread = 1024 / fluidImage.getSize();
    
    // Get local coordinates for the start
    Vec3d localStart = start.subtract(origin).toVec3d();
    localStart.y = 0;    
    
    double radius = width * 0.5;
    
    boolean changed = false;        
    for( int x = 0; x < 32; x++ ) {
        for( int z = 0; z < 32; z++ ) {

            // Project the position onto the line        
            double xRel = x - localStart.x;
            double zRel = z - localStart.z;
            
            double project = dir.dot(xRel, 0, zRel);
            boolean end = false;
            if( project < 0 || project > length ) {
                end = true;
                project = clamp(project, 0, length);
            }
                        
            // Find the distance to that point 
            Vec3d p = localStart.add(dir.mult(project));
            double dSq = p.distanceSq(x, 0, z);
            
            // If we're closer than the radius then we'll potentially
            // set some values for this cell.
            if( dSq <= radius * radius ) {
                int rawRiverLevel = (int)(yStart + (yEnd - yStart) * (project / length));
                double riverLevel = yStart + (yEnd - yStart) * (project / length);
                // The surface sits 1.25 below the interpolated level. The whole part picks the
                // block, and the fraction in eighths picks its fill: 95.0 becomes 93.75, so base
                // 93 at fill level 6.
                riverLevel -= 1.25;
                
                int baseLevel = (int)riverLevel;
                int fluidLevel = (int)((riverLevel-baseLevel) * 8 );
                
                // Now carve out the fluid part
                if( fluidLevel > 0 ) {
                    // Figure out which fluid element we need
                    int layer = (baseLevel + 1) / 32;
                    int y = (baseLevel + 1) % 32;
                    FluidData fluid = colData.getFluid()[layer];
                    int value = fluid.getCell(x, y, z);
                    // The cell's existing value is replaced by fluid type 1 and then given the
                    // fill level.
                    value = 1;
                    value = FluidUtils.setLevel(value, fluidLevel);
                    if( !end ) {
                        // Set it to water of this level always
                        fluid.setCell(x, y, z, value);
                        changed = true;
                    } else {
                        // Only set it to water if the river level doesn't
                        // go above the existing fluid level
                        int existingLevel = fluidImage.getElevation((localOrigin.x + x) / spread, (localOrigin.z + z) / spread);                
                        if( rawRiverLevel <= existingLevel ) {
                            fluid.setCell(x, y, z, value);
                            changed = true;
                        }                            
                    }                            
                }
                
                // Now carve out the terrain part
                // Figure out which fluid element we need
                int layer = baseLevel / 32;
                int y = baseLevel % 32;
                
                FluidData fluid = colData.getFluid()[layer];
                int value = fluid.getCell(x, y, z);
                value = FluidUtils.getType(value);
                // Only blocks whose fluid type is non-zero are turned into full water; the block
                // at base with type 0 is skipped.
                if( value == 0 )
                    continue;
                    
                value = 1;
                value = FluidUtils.setLevel(value, 8);
                if( !end ) {
                    // Set it to water of this level always
                    fluid.setCell(x, y, z, value);
                     changed = true;
                } else {
                    // Only set it to water if the river level doesn't
                    // go above the existing fluid level
                    int existingLevel = fluidImage.getElevation((localOrigin.x + x) / spread, (localOrigin.z + z) / spread);                
                    if( rawRiverLevel <= existingLevel ) {
                        fluid.setCell(x, y, z, value);
                        changed = true;
                    }                            
                }                       
            }               
        }
    }
    return changed;
  }

  /**
   * Draws the segment as a line of marker cells through this column.
   */
  protected void renderTestLine( ColumnData colData ) {

    CellDataStack stack = new CellDataStack(32, colData.getLeafs());
    Vec3i origin = colData.getColumnId().getWorld(null);
    
    // Draw a line
    int yStart = start.y;
    int yEnd = end.y;

    Vec3d dir = new Vec3d(end.x - start.x, 0, end.z - start.z);
    double length = dir.length();
    dir.normalizeLocal();

    Vec3i localStart = start.subtract(origin);
    Vec3i localEnd = end.subtract(origin);
    
    for( double d = 0; d <= length; d++ ) {
        int x = (int)(localStart.x + d * dir.x);
        int z = (int)(localStart.z + d * dir.z);
        if( x < 0 || x >= 32 || z < 0 || z >= 32 )
            continue;
            
        // The trench is placed one block below the interpolated level.
        int y = yStart + (int)((yEnd-yStart)/ length * d);
        
        // Draw a trench
        y--;
        stack.setCell(x, y, z, 2);
        if( special ) {
            stack.setCell(x, y+1, z, 1);            
        }
    }
    
    if( colData.getColumnId().contains(start) ) {
        stack.setCell(localStart.x, localStart.y, localStart.z, 3);        
    }
    if( colData.getColumnId().contains(end) ) {
        stack.setCell(localEnd.x, localEnd.y+1, localEnd.z, 4);        
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[start:" + start + ", end:" + end + ", influence:" + influence + ", width:" + width + "]";
  }
}
