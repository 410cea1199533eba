package zenratia.world.path;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mworld.CellDataStack;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.AbstractMorphology;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import zenratia.world.BuildTypes;
import zenratia.world.TerrainTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Describes a piece of road between two world locations.
 */
public class RoadSection extends AbstractMorphology {

    static Logger log = LoggerFactory.getLogger(RoadSection.class);

    /**
     * X and Z define the road's centre line, while the two Y values set its height at each end.
     */
    private Vec3i start;
    private Vec3i end;
    private int width;
    private int type;

    public RoadSection( Vec3i start, Vec3i end, int width, int type ) {
        this.start = start;
        this.end = end;
        this.width = width;
        this.type = type;
    }

    public Vec3i getStart() {
        return start;
    }

    public Vec3i getEnd() {
        return end;
    }

    public int getWidth() {
        return width;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal sections hash alike.
        return Objects.hash(start, end, width, type);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this )
            return true;
        if( o == null || o.getClass() != getClass() )
            return false;

        RoadSection other = (RoadSection)o;
        if( other.width != width )
            return false;
        if( other.type != type )
            return false;
        if( !Objects.equals(other.start, start) )
            return false;
        if( !Objects.equals(other.end, end) )
            return false;
        return true;
    }

    @Override
    public Iterable<Short> getAffectedColumns( TileId tileId ) {
        List<Short> results = new ArrayList<Short>();

        // Reports every column within the road's bounding area in
        // this tile, whether or not the road actually changes it.
        Vec3i origin = tileId.getWorld(null);

        // Extend the bounds by the road's half width
        int radius = (int)Math.ceil(width * 0.5);
        // Converts the bounds to tile-local coordinates, 0..1023 inside the tile.
        int xMin = Math.min(start.x, end.x) - radius - origin.x;
        int zMin = Math.min(start.z, end.z) - radius - origin.z;
        int xMax = Math.max(start.x, end.x) + radius - origin.x;
        int zMax = Math.max(start.z, end.z) + radius - origin.z;
        // A road entirely outside this tile yields an empty list.
        if( xMax < 0 || zMax < 0 )
            return results;
        if( xMin >= 1024 || zMin >= 1024 )
            return results;

        // Clamp to the tile boundaries
        xMin = Math.max(0, xMin);
        xMax = Math.min(xMax, 1023);
        zMin = Math.max(0, zMin);
        zMax = Math.min(zMax, 1023);

        // Converts the clamped tile-local bounds into column indexes.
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

    /**
     * Bounds are inclusive. NaN falls through both tests and is returned unchanged.
     */
    private double clamp( double v, double min, double max ) {
        if( v <= min )
            return min;
        if( v >= max )
            return max;
        return v;
    }

    /**
     * Linear blend rounded to the nearest int. For example, mix(10, 20, 0.25) = 12.5, which rounds
     * to 13.
     */
    private int mix( int v1, int v2, double mix ) {
        double d = v1 * (1-mix) + v2 * mix;
        return (int)Math.round(d);
    }

    /**
     * Hermite smoothstep. For example, x halfway between the edges gives t = 0.5 and a result of
     * 0.5. Equal edges divide by zero.
     */
    private double smoothStep( double edge0, double edge1, double x ) {
        double t = clamp((x - edge0)/(edge1 - edge0), 0.0, 1.0 );
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Same XZ bounding-box test as RoadFileTileFunction.intersects, widened by half the road
     * width.
     */
    public boolean intersects( TileId tileId ) {

        Vec3i tileOrigin = tileId.getWorld(null);
        Vec3i min = start.clone().minLocal(end);
        Vec3i max = start.clone().maxLocal(end);

        // Make them account for width
        int radius = (int)Math.ceil(width * 0.5);
        min.subtractLocal(radius, 0, radius);
        max.addLocal(radius, 0, radius);

        if( max.x < tileOrigin.x || max.z < tileOrigin.z )
            return false;
        if( min.x >= tileOrigin.x + 1024 || min.z >= tileOrigin.z + 1024 )
            return false;

        // We at least intersect on XZ and that's all we have
        // so far
        return true;
    }

    /**
     * Squared XZ distance from pos to the road segment. The projection is clamped so that points
     * past either end measure to that endpoint. For example, with a road from (0,0) to (10,0) and
     * pos at (15,3), the projection of 15 clamps to 10, giving 5² + 3² = 34.
     */
    public double getDistanceSq( Vec3d pos ) {
        Vec3d dir = new Vec3d(end.x - start.x, 0, end.z - start.z);
        double length = dir.length();
        dir.normalizeLocal();

        Vec3d relative = pos.subtract(start);
        relative.y = 0;
        double project = dir.dot(relative);

        project = clamp(project, 0, length);

        Vec3d p = start.toVec3d().add(dir.mult(project));
        p.y = 0;
        return p.distanceSq(pos.x, 0, pos.z);
    }

    public boolean morph( Tile tile, Random rand ) {
        // Terraforms the terrain image along the road so that it
        // sits on the ground or above the water.
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        // Need the tile size to compute the spread
        int size = terrain.getSize();
        // World units per terrain-image cell. For example, a 256-cell image gives 4, and cell x
        // maps back to world x * spread.
        int spread = 1024 / size;
        TileId tileId = tile.getTileId();
        Vec3i origin = tileId.getWorld(null);

        // Figure world space bounds
        int extend = (int)Math.ceil(width * 0.5);
        int xMin = Math.min(start.x, end.x) - extend - origin.x;
        int zMin = Math.min(start.z, end.z) - extend - origin.z;
        int xMax = Math.max(start.x, end.x) + extend - origin.x;
        int zMax = Math.max(start.z, end.z) + extend - origin.z;

        // Clip to the tile
        xMin = Math.max(xMin, 0);
        zMin = Math.max(zMin, 0);
        xMax = Math.min(xMax, 1023);
        zMax = Math.min(zMax, 1023);

        // Switch into cell space
        xMin = xMin / spread;
        zMin = zMin / spread;
        xMax = xMax / spread;
        zMax = zMax / spread;

        // Really should always be heading to the correct level
        // but for now this is a crutch
        int yStart = start.y;
        int yEnd = end.y;

        // Any end below 128 is raised to 132.
        if( yStart < 128 ) {
            yStart = 128 + 4;
        }
        if( yEnd < 128 ) {
            yEnd = 128 + 4;
        }

        double radius = width * 0.5;
        double radiusSq = radius * radius;

        // Directional vector for the line of the road
        Vec3d dir = new Vec3d(end.x - start.x, 0, end.z - start.z);
        double length = dir.length();
        dir.normalizeLocal();

        // Translate the start point into local coordinates and
        // remove the y so that it's in line a row in the XZ plane.
        Vec3d localStart = start.subtract(origin).toVec3d();
        localStart.y = 0;

        // Scan the area for columns within the road's radius

        // Column x then z
        for( int x = xMin; x <= xMax; x++ ) {
            for( int z = zMin; z <= zMax; z++ ) {
                double xRel = x * spread - localStart.x;
                double zRel = z * spread - localStart.z;
                double project = dir.dot(xRel, 0, zRel);
                boolean end = false;
                if( project < 0 || project > length ) {
                    // We may still need to morph for the cylinder
                    // caps so we'll keep going but clamp the projection.
                    end = true;
                    project = clamp(project, 0, length);
                }

                Vec3d p = localStart.add(dir.mult(project));
                double dSq = p.distanceSq(x * spread, 0, z * spread);

                // Because the projection was clamped, cells past the ends are measured to the
                // endpoint, which gives rounded caps.
                if( dSq <= radiusSq ) {

                    // Within the the road area.  What level should we
                    // morph to?
                    int roadLevel = (int)(yStart + (yEnd - yStart) * (project / length));

                    int y = terrain.getElevation(x, z);

                    int waterLevel = fluid.getElevation(x, z);
                    // Below water, the road is lifted 0 to 2 above the water level, depending on
                    // how close the ground lies under the surface.
                    if( roadLevel < waterLevel ) {
                        // Need to pick up or down
                        if( y == waterLevel - 1 ) {
                            roadLevel = waterLevel;
                        } else if( y == waterLevel - 2 ) {
                            roadLevel = waterLevel + 1;
                        } else {
                            roadLevel = waterLevel + 2;
                        }
                    }

                    // Terrain can be dug down any distance but is raised by at most 2. Higher
                    // roads leave the ground untouched.
                    if( roadLevel < y ) {
                        // We'll dig
                        terrain.setElevation(x, z, (short)roadLevel);
                        terrain.setType(x, z, TerrainTypes.TYPE_STONE4);
                    } else if( roadLevel <= y + 2 ) {
                        // Only morph up by 2 or less
                        terrain.setElevation(x, z, (short)roadLevel);
                        terrain.setType(x, z, TerrainTypes.TYPE_STONE4);
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean morph( ColumnData colData, Tile tile, Random rand ) {

        BuildTypes types = tile.get(BuildTypes.class);
 
        int cobbleType = types.cobble;
        int stoneType = types.stone4;
        int woodType = types.wood;

        Vec3i origin = colData.getColumnId().getWorld(null);
        // Column origin relative to its tile, used to read this column's heights from the tile's
        // terrain and fluid images.
        Vec3i localOrigin = origin.subtract(tile.getTileId().getWorld(null));

        int yStart = start.y;
        int yEnd = end.y;

        if( yStart < 128 ) {
            yStart = 128 + 4;
        }
        if( yEnd < 128 ) {
            yEnd = 128 + 4;
        }

        Vec3d dir = new Vec3d(end.x - start.x, 0, end.z - start.z);
        double length = dir.length();        
        dir.normalizeLocal();

        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        // World units per image cell, as in morph(Tile, Random)
        int spread = 1024 / terrain.getSize();

        // Start point relative to this column, so that x and z below can be used directly as local
        // cell coordinates.
        Vec3d localStart = start.subtract(origin).toVec3d();
        localStart.y = 0;

        // Just draw over the cell X and Z... not checking for
        // the cobble level.
        double radius = width * 0.5;
        double radiusSq = radius * radius;
        CellDataStack stack = new CellDataStack(32, colData.getLeafs());

        boolean changed = false;        
        for( int x = 0; x < 32; x++ ) {
            for( int z = 0; z < 32; z++ ) {

                // Easiest to just stay in local column space
                double xRel = x - localStart.x;
                double zRel = z - localStart.z;
                double project = dir.dot(xRel, 0, zRel);
                boolean end = false;
                if( project < 0 || project > length ) {
                    // We may still need to morph for the cylinder
                    // caps so we'll keep going but clamp the projection.
                    end = true;
                    project = clamp(project, 0, length);
                }

                // Find the distance between this cell and the clipped
                // line projection.  (These are already just XZ localized columns.)
                Vec3d p = localStart.add(dir.mult(project));
                double dSq = p.distanceSq(x, 0, z);

                if( dSq <= radiusSq ) {

                    // Within the the road area.  What level should we
                    // morph to?
                    int roadLevel = (int)(yStart + (yEnd - yStart) * (project / length));            
                    double roadLevelFraction = (yStart + (yEnd - yStart) * (project / length)) - roadLevel;            

                    int y = terrain.getElevation((localOrigin.x + x) / spread, (localOrigin.z + z) / spread);

                    int waterLevel = fluid.getElevation((localOrigin.x + x) / spread, (localOrigin.z + z) / spread);

                    if( roadLevel < waterLevel ) {
                        // Need to pick up or down
                        if( y == waterLevel - 1 ) {
                            roadLevel = waterLevel;
                        } else if( y == waterLevel - 2 ) {
                            roadLevel = waterLevel + 1;
                        } else {
                            roadLevel = waterLevel + 2;
                        }
                    }

                    // Type 0 lays cobble with stone beneath it; any other type lays a single wood
                    // layer.
                    if( type == 0 ) {
                        stack.setCell(x, roadLevel, z, cobbleType);
                        stack.setCell(x, roadLevel - 1, z, stoneType);
                    } else {
                        stack.setCell(x, roadLevel, z, woodType);
                    } 
                    changed = true;
                }            
            }
        }

        return changed;
    }

    public String toString() {
        return getClass().getSimpleName() + "[start:" + start
                + ", end:" + end
                + ", type:" + type
                + ", width:" + width + "]";
    }
}
