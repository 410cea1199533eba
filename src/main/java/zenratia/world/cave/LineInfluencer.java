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
import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Capsule-shaped cave segment from start to end: fully carved within innerRadius, carved at random
 * between innerRadius and outerRadius.
 */
public class LineInfluencer extends AbstractMorphology implements Influencer, Serializable {

    static Logger log = LoggerFactory.getLogger(LineInfluencer.class);

    private static final long serialVersionUID = 42L;

    private Vec3i start;
    private Vec3i end;

    private int innerRadius;
    private int outerRadius;
    private byte type;
    private short fluidLevel;
    private byte fluidType;

    // Debugging and tuning switches
    public static boolean tileCalcOn = true;
    public static boolean columnCalcOn = true;
    public static boolean oldWay = false;
    public static boolean simplifiedWay = false;
    /**
     * Selects the falloff curve in the column morph; 0 to 5 are handled, and any other value
     * leaves the chance linear.
     */
    public static int curveType = 5;
    public static double roughnessThreshold = 0.1;
 
    public LineInfluencer( Vec3i start, Vec3i end, int innerRadius, int outerRadius ) {
        this(start, end, innerRadius, outerRadius, TYPE_SUBTRACT, 0, 0);
    }
 
    public LineInfluencer( Vec3i start, Vec3i end, int innerRadius, int outerRadius, int type, int fluidLevel, int fluidType ) {
        // A zero-length segment would normalize to NaN directions in both morph methods.
        if( Objects.equals(start, end) ) {
            throw new IllegalArgumentException("Start and end cannot be the same point");
        }
        this.start = start;
        this.end = end;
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
 
    public int getInnerRadius() {
        return innerRadius;
    }
 
    public int getOuterRadius() {
        return outerRadius;
    }
 
    @Override
    public Vec3d getCenter() {
        return end.toVec3d().addLocal(start.toVec3d()).multLocal(0.5);
    }

    @Override
    public byte getType() {
        return type;
    }

    public int getFluidLevel() {
        return fluidLevel;
    }

    public byte getFluidType() {
        return fluidType;
    }

    @Override
    public Vec3i getMin() {
        Vec3i min = start.clone().minLocal(end);
        // Only x and z are padded; CaveTileFunction sorts on this y, so it is the lower endpoint's
        // y with no radius subtracted.
        return min.subtract(outerRadius, 0, outerRadius);
    }
        
    @Override
    public Vec3i getMax() {
        Vec3i max = start.clone().maxLocal(end);
        return max.add(outerRadius, 0, outerRadius);
    }

    /**
     * Returns tile-local column ids whose cells fall within the segment's x,z bounding box,
     * clipped to the 1024 by 1024 tile; empty when the box misses the tile.
     */
    public Iterable<Short> getAffectedColumns( TileId tileId ) {
    
        List<Short> results = new ArrayList<>();

        Vec3i origin = tileId.getWorld(null);

        int xMin = Math.min(start.x, end.x) - outerRadius - origin.x;
        int zMin = Math.min(start.z, end.z) - outerRadius - origin.z;
        int xMax = Math.max(start.x, end.x) + outerRadius - origin.x;
        int zMax = Math.max(start.z, end.z) + outerRadius - origin.z;
                        
        if( xMax < 0 || zMax < 0 ) {
            return results;
        }
        // Coordinates are now relative to the tile origin, so the tile spans 0 to 1023.
        if( xMin >= 1024 || zMin >= 1024 ) {
            return results;
        }
         
        xMin = Math.max(0, xMin);
        xMax = Math.min(xMax, 1023);
        zMin = Math.max(0, zMin);
        zMax = Math.min(zMax, 1023);
        
        // Now the coords are in "tile zero" relative space
        Vec3i min = ColumnId.GRID.worldToCell(xMin, 0, zMin);
        Vec3i max = ColumnId.GRID.worldToCell(xMax, 0, zMax);
        for( int x = min.x; x <= max.x; x++ ) {
            for( int z = min.z; z <= max.z; z++ ) {
                // Box cells are added even when the segment passes well away from them, so callers
                // may get columns that end up unchanged.
                short id = ColumnId.toTileLocalIndexId(x, z);
                results.add(id);
            }
        }
             
        return results;
    }
    
    private double clamp( double v, double min, double max ) {
       if( v <= min ) {
           return min;
       } else if( v >= max ) {
           return max;
       } else {
           return v;
       }
    }

    private int mix( int v1, int v2, double mix ) {
        double d = v1 * (1.0 - mix) + v2 * mix;
        return (int)Math.round(d);
    }

    private double smoothStep( double x ) {
        double t = clamp(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    @Override
    public boolean intersects( TileId tileId ) {
        Vec3i tileOrigin = tileId.getWorld(null);

        Vec3i min = start.clone().minLocal(end);
        Vec3i max = start.clone().maxLocal(end); 
                        
        min.subtractLocal(outerRadius, 0, outerRadius);
        max.addLocal(outerRadius, 0, outerRadius);
    
        // This does sometimes give false positives here when the
        // bounding box of the line intersects the tile but
        // the column tests are rejected.
        if( max.x < tileOrigin.x ) return false;
        if( max.z < tileOrigin.z ) return false;
        // Box test only; it can accept tiles where no column is actually within the radius.
        if( min.x >= tileOrigin.x + 1024 ) return false;
        if( min.z >= tileOrigin.z + 1024 ) return false;
                        
        return true;       
    }

    /**
     * Lowers the tile's coarse terrain elevation image where the tube cuts through the surface.
     * Returns true only if some sample changed.
     */
    public boolean morph( Tile tile, Random rand ) {
        if( !tileCalcOn ) {
            return false;
        } 
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
                 
        // This is admittedly hella-slow and hacky
        // can probably be sped up for rectangular prisms
        // and we can calculate the proper theta for
        // circular but for now we'll use this approach
        // because it allows us to get all of the scenarios
        // like round, flat, etc. rather than just spherical.
        // (That's why we didn't use cylendrical calculations
        // which might otherwise be the obvious approach.

        // The sane approach to this problem, for now, is
        // to just define a box and iterate over it.
        // For a tile, they will/should just be clamped to
        // the tile boundaries. 
        
        // FIXME: find a robust sample size here
        int size = terrain.getSize();
        // Number of world units per terrain sample, e.g. a 256 sample image gives a spread of 4.
        final int spread = (1024 / size);
        
        TileId tileId = tile.getTileId();
        Vec3i origin = tileId.getWorld(null);
                        
        int xMin = Math.min(start.x, end.x) - outerRadius - origin.x;
        int zMin = Math.min(start.z, end.z) - outerRadius - origin.z;
        int xMax = Math.max(start.x, end.x) + outerRadius - origin.x;
        int zMax = Math.max(start.z, end.z) + outerRadius - origin.z;
            
        xMin = Math.max(xMin, 0);
        zMin = Math.max(zMin, 0);
        xMax = Math.min(xMax, 1023);
        zMax = Math.min(zMax, 1023);  
        
        // Converts the tile-local world bounds to sample indexes; clamping happens first so that
        // 1023 maps to the last sample.
        xMin /= spread;
        zMin /= spread;
        xMax /= spread;
        zMax /= spread;
                   
        // We're putting the x,z and separate y bounds.
        // (Though, these potentially swap in the projection using the line direction!)
        final int yMinFull = Math.min(640, Math.max(0, Math.min(start.y, end.y) - outerRadius));
        final int yMaxFull = Math.min(640, Math.max(0, Math.max(start.y, end.y) + outerRadius));
      
        // We'll start by finding the 2D projection of the line onto the tile.
        // We need the 2D direction vector from our tile origin
        Vec3d dirXz = new Vec3d(end.x - start.x, 0, end.z - start.z);
        double lengthXz = dirXz.length();
        dirXz.normalizeLocal();
                    
        // Then we need the start, relative to the tile origin
        Vec3d localStart = start.subtract(origin).toVec3d();
                    
        // Then the full 3D direction 
        Vec3d dir = end.subtract(start).toVec3d();        
        double length = dir.length();           
        dir.normalizeLocal();
        
        // FIXME:  handle multiple outer radii.         
        // We'll do "outer" first with a cylendrical tube with y slopes
        // i.e., any 2D projection != null and y = projection.y
        int outerRadiusSq = outerRadius * outerRadius;
                    
        // Ordering of these loops really matters for debug at
        // least.  Better would be to restructure and do a sphere
        // in the box... but that's later and the algorithm is still
        // brutal.
        boolean changed = false;
        for( int x = xMin; x <= xMax; x++ ) {
            for( int z = zMin; z <= zMax; z++ ) {
                // Sample indexes are scaled back to world units so that they match localStart.
                double xRel = x * spread - localStart.x;
                double zRel = z * spread - localStart.z;
                double project = dirXz.dot(xRel, 0, zRel);
                
                // Constrain it to the segment start to end
                // (though the loops will catch most of that anyway)
                // (and in fact will probably still be broken because 
                // the project won't be perpendicular)
                project = clamp(project, 0, lengthXz); 
                
                Vec3d p = localStart.add(dirXz.mult(project));               
                p.y = 0;
                // Horizontal distance from the sample to the nearest point on the x,z projection
                // of the segment.
                double dSq = p.distanceSq(x * spread, 0, z * spread);
                    
                // If dSq > outerRadiusSq then this whole column is skipped
                if( dSq > outerRadiusSq ) {
                    continue;
                }
                
                // Else we need to find the outer limit of modification if 
                // it exists
                int elevation = terrain.getElevation(x, z);
                // Only surfaces that lie inside the tube's y range can be lowered.
                if( elevation > yMaxFull || elevation < yMinFull ) {
                    continue;
                }

                // We can just set it for our wonky way
                if( simplifiedWay ) {
                    terrain.setElevation(x, z, (short)yMinFull);
                    changed = true;
                    continue;
                }

                if( oldWay ) {                   
                    // Then we just need to work out the y for when this would be
                    // equal as we shoot DOWN from the top
                    double yExtent = 0;
                    if( outerRadiusSq > dSq ) {
                        yExtent = Math.sqrt(outerRadiusSq - dSq);
                    }
                                         
                    // project is the percentage of total length... essentially.
                    // We'll have to project onto x,z extends too
                    // length then is lengthXz and each value is one.
                    p.set(localStart).addLocal(dir.mult(project*length/lengthXz));
                    
                    int yMin = Math.max(0, (int)Math.floor(p.y - yExtent) + 1);
                    int yMax = Math.min(640, (int)Math.floor(p.y + yExtent) + 1);
                
                    if( elevation > yMax || elevation < yMin ) {
                        continue;
                    }
                    
                    // Easy part first
                    // we just set it to the bottom of the tube and move on
                    // (or should we set it to the top!?)
                    
                    terrain.setElevation(x, z, (short)yMin);
                    changed = true;
                    
                } else { 
                    int yMin = yMinFull;
                    int yMax = Math.min(elevation, yMaxFull);
                    
                    // Now we start at "top"... the top being the lower of the current elevation
                    // and yMaxFull                    
                    int newElevation = elevation;
                    // Walks down from the surface while the points are still inside the tube; the
                    // first point outside ends the walk, so the elevation drops only through the
                    // contiguous carved span.
                    for( int y = yMax; y >= yMin; y-- ) {

                        double yRel = y - localStart.y;
                        project = dir.dot(xRel, yRel, zRel);
                
                        // Constrain it to the segment start to end
                        // (though the loops will catch most of that anyway)
                        // (and in fact will probably still be broken because 
                        // the project won't be perpendicular)
                        project = clamp(project, 0, length); 
                        
                        // Start at the line start and project along it
                        p = p.set(localStart).addLocal(dir.mult(project));
                        
                        // Sample indexes are scaled to world units, like xRel and zRel.
                        dSq = p.distanceSq(x * spread, y, z * spread);                  
                        
                        if( dSq > outerRadiusSq ) {
                            // we're done
                            break;
                        }
                        newElevation = y;
                    }                     
                    if( elevation != newElevation ) {
                        terrain.setElevation(x, z, (short)newElevation);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    } 

    /**
     * Carves cells out of one 32 by 32 column and fills them with fluid below fluidLevel. Returns
     * true only if at least one cell changed.
     */
    public boolean morph( ColumnData colData, Tile tile, Random rand ) {
        if( !columnCalcOn ) {
            return false;
        }
 
        Vec3i origin = colData.getColumnId().getWorld(null);
        
        // We need the 2D direction vector in x,z
        Vec3d dirXz = end.subtract(start).toVec3d();
        dirXz.y = 0;
        double lengthXz = dirXz.length();
        dirXz.normalizeLocal();
                    
        // Then the full 3D direction 
        Vec3d dir = end.subtract(start).toVec3d();        
        double length = dir.length();           
        dir.normalizeLocal();
                    
        // We need the start, relative to the column
        Vec3d localStart = start.subtract(origin).toVec3d();
                   
        // We're putting the x,z and separate y bounds.
        // (Though, these potentially swap in the projection using the line direction!)
        int yMin = Math.min(640, Math.max(0, Math.min(start.y, end.y) - outerRadius));
        int yMax = Math.min(640, Math.max(0, Math.max(start.y, end.y) + outerRadius));
        
        LeafData[] leafs = colData.getLeafs();
        FluidData[] fluid = colData.getFluid();
        
        // Prepare a pre-calced full and top fluid data
        int topFluid = FluidUtils.setLevel(fluidType, 6);
        int fullFluid = FluidUtils.setLevel(fluidType, 8);
        
        double outerRadiusSq = outerRadius * outerRadius;
        double innerRadiusSq = innerRadius * innerRadius;
                    
        // Right now, everything in a chunk will either tested
        // or ruled out.  For better performance we should be
        // able to probably rule large ranges of y detail 
        // (checking them by looking at the "top" or arbitrary line
        // via 3D projection)  It bears examining.
        // We do want to make sure these are in 0,0 to 31,31
        boolean changed = false;
        for( int x = 0; x < 32; x++ ) {
            for( int z = 0; z < 32; z++ ) {
                double xRel = x - localStart.x;
                double zRel = z - localStart.z;
                double project = dirXz.dot(xRel, 0, zRel);
                
                // Constrain it to the segment start to end
                // (though the loops will catch most of that anyway)
                // (and in fact will probably still be broken because 
                // the project won't be perpendicular)
                if( project < 0 || project > lengthXz ) {
                    project = clamp(project, 0, lengthXz); 
                }
                
                Vec3d p = localStart.add(dirXz.mult(project));               
                p.y = 0;
                double dSq = p.distanceSq(x, 0, z);
                    
                // If dSq > outerRadiusSq then this whole column is skipped
                if( dSq > outerRadiusSq ) {
                    continue;
                }
                
                // Else we need to go the Y range... could be a way to check the top of the 
                // column and rule it out completely if the whole 3D vector is > outerRadiusSq... 
                // but that's a TODO.
                for( int y = yMin; y <= yMax; y++ ) {
                    double yRel = y - localStart.y;
                    project = dir.dot(xRel, yRel, zRel);
                
                    // Constrain it to the segment start to end
                    // (though the loops will catch most of that anyway)
                    // (and in fact will probably still be broken because 
                    // the project won't be perpendicular)
                    project = clamp(project, 0, length); 
                    
                    // Start at the line start and project along it
                    p = p.set(localStart).addLocal(dir.mult(project));
                    
                    dSq = p.distanceSq(x, y, z);                  
                        
                    if( dSq > outerRadiusSq ) {
                        // The line can loop in and out.  We
                        // we can't break out right away.
                        // This is a TODO for optimization, sorta.
                        continue;
                    }
                    
                    // Ok, we *want* to remove it but lets do some outer radius
                    // checks first.
                    // There is a potential cross-over between 'inner' and 'outer'
                    // that we should examine at some point... but for now if we're
                    // outside "inner" then we construct a percentage and adjust that. 
                    if( dSq >= innerRadiusSq ) {
                    
                        // This could again be held, in some form, per tile creator rather than
                        // per execution but let's keep it simpler, for now.
                        double chance = (dSq - innerRadiusSq)/(outerRadiusSq - innerRadiusSq);
                        switch( curveType ) {
                            case 0:
                                // Linear, keep as is.
                                break;
                            case 1:
                                chance = chance * chance;
                                break;
                            case 2:
                                chance = chance * chance * chance;
                                break;                                
                            case 3:
                                chance = smoothStep(chance); 
                                break;
                            case 4:
                                chance = 1 - chance;                                 
                                chance = chance * chance;
                                chance = 1 - chance;
                                break;
                            case 5:
                                // With curve 5, 0.42 becomes 1 - 0.58^4, about 0.89, so most cells
                                // at that distance survive.
                                chance = 1 - chance;                                                                
                                chance = chance * chance * chance * chance;
                                chance = 1 - chance;
                                break;
                        }
                        
                        // If the roughnessThreshold is 0.25 then everything whose
                        // "chance" of surviving is 0.25 or less is removed without a roll.
                        // If we plot things as a hill starting from the outerRadius
                        // then you can think of the roughness threshold as "water level"
                        // such that anything lower is always taken out.
                        // It's more complicated in the 3D case but easiest to think about
                        // it in the 2D case.  (And this threshold has no effect on the 
                        // actual hill shape but isn't useless either.)
                        if( chance <= roughnessThreshold ) {
                            // That'll be a hole
                            chance = 0;
                        }
                          
                        double dice = rand.nextDouble();
                        // A cell survives with probability chance, so cells near the outer radius
                        // are rarely removed.
                        if( dice < chance ) {
                            continue;
                        }                        
                    }

                    // Taking it out is easy, we just look up the right
                    // leaf, it's row, and set the cell to 0
                    // (and set fluid to that fluid type level "high")
                    int layer = y / 32;
                    LeafData leaf = leafs[layer];
                    int j = y % 32;
                    leaf.setCell(x, j, z, 0);                                

                    // Now set any fluid if it's too
                    if( y < fluidLevel ) {
                        // Only the topmost fluid cell, at fluidLevel - 1, gets the partial level.
                        if( y == fluidLevel - 1 ) {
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
        
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[start:" + start + ", end:" + end + ", outerRadius:" + outerRadius + ", innerRadius:" + innerRadius + "]";
    }

}
