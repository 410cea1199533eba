package zenratia.world.river;

import com.google.common.base.MoreObjects;
import com.simsilica.fractal.FractalUtils;
import com.simsilica.fractal.PerlinNoise;
import com.simsilica.fractal.Sampler;
import com.simsilica.fractal.Samplers;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.AbstractMorphology;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A circular lake or pond that lowers terrain toward a water surface at center.y and fills the
 * submerged part with fluid. Its horizontal extent on each side of center is influence plus
 * variation.
 */
public class WaterBody extends AbstractMorphology {
	static Logger log = LoggerFactory.getLogger(WaterBody.class);

	/**
	 * Fresh water is the default type.
	 */
	public static final int TYPE_FRESH_WATER = 0;
	
	private static boolean USE_TERRAIN_INFLUENCE = true;
	private static boolean USE_OFFSET_FRACTALS = true;
	private static boolean USE_DEPTH_FRACTAL = true;
	
	private static final double OFFSET_RESOLUTION = 1.0 / 24;
	private static final Sampler X_OFFSET = Samplers.resample(new PerlinNoise(1), OFFSET_RESOLUTION, 1.0, OFFSET_RESOLUTION);
	private static final Sampler Z_OFFSET = Samplers.resample(new PerlinNoise(2), OFFSET_RESOLUTION, 1.0, OFFSET_RESOLUTION);
	/**
	 * This evaluates to sqrt(2), about 1.414, so a noise sample of 0.5 scales to about 0.707.
	 */
	private static final double INV_HALF_SQRT2 = 1.0 / (Math.sqrt(2) * 0.5);
	
	private static final double DEPTH_RESOLUTION = 1.0 / 16;
	private static final Sampler DEPTH_OFFSET = Samplers.resample(new PerlinNoise(0), DEPTH_RESOLUTION, 1.0, DEPTH_RESOLUTION);
	
	private int type;
	private Vec3i center;
	private int depth;
	private int radius;
	private int influence;	// how far before surface elevations up, 0 to ignore
	
	// Terrain above this elevation is only partially carved.
	// Values below 128 are made relative by adding 128.
	private int carveElevation; 
	private int carveRadius;  // maximum carve area
	private int carveInfluence;
	
	private int variation;  // how much the variable points and such vary

	public WaterBody( Vec3i center, int depth, int radius, int influence, 
					  int carveElevation, int carveRadius, int carveInfluence, 
					  int variation ) {
		this( TYPE_FRESH_WATER, center, depth, radius, influence,
			  carveElevation, carveRadius, carveInfluence, variation );
	} 

	public WaterBody( int type, Vec3i center, int depth, int radius, int influence, 
					  int carveElevation, int carveRadius, int carveInfluence, 
					  int variation ) {
		this.type = type;
		this.center = center;
		this.depth = depth;
		this.radius = radius;
		this.influence = influence;
		this.carveElevation = carveElevation;
		this.carveRadius = carveRadius;
		this.carveInfluence = carveInfluence;
		this.variation = variation;
	}

	public int getType() {
		return type;
	}

	public Vec3i getCenter() {
		return center;
	}

	public int getDepth() {
		return depth;
	}

	public int getRadius() {
		return radius;
	}

	public int getInfluence() {
		return influence;
	}

	/**
	 * This mutates the field the first time it is called. A stored 20 becomes 148, and later calls
	 * return 148 unchanged.
	 */
	public int getCarveElevation() {
		// We'll force it to always be relative
		if( carveElevation < 128 )
			carveElevation += 128;
		return carveElevation;
	}

	public int getCarveRadius() {
		return carveRadius;
	}

	public int getCarveInfluence() {
		return carveInfluence;
	}
	
	public int getVariation() {
		return variation;
	}
	
	/**
	 * Only x and z are padded; y stays at center.y, so the box is flat and only its horizontal
	 * extent matters.
	 */
	public Vec3i getMin() {
		int extra = influence + variation;
		return new Vec3i( center.x - extra, center.y, center.z - extra );
	}
	
	public Vec3i getMax() {
		int extra = influence + variation;
		return new Vec3i( center.x + extra, center.y, center.z + extra );
	}

	@Override
	public Iterable<Short> getAffectedColumns( TileId tile ) {
		// Basically move global rectangle extents
		// to local
		List<Short> results = new ArrayList<>();
		
		// We might want to do this at the tile level instead so that it is
		// only calculated once per lookup.  
		Vec3i origin = tile.getWorld(null);
		
		// With center.x 2000, influence 40, variation 8 and tile origin 1024, xMin is 928 and xMax
		// is 1024. Both clamp to the 0..1023 tile range.
		int extra = influence + variation;
		int xMin = (center.x - extra) - origin.x;
		int zMin = (center.z - extra) - origin.z;
		int xMax = (center.x + extra) - origin.x;
		int zMax = (center.z + extra) - origin.z;
		
		// Bail early if we don't need to morph
		if( xMax < 0 || zMax < 0 || xMin >= 1024 || zMin >= 1024 )
			return results;
			
		// Otherwise, we just clamp them to the local range
		xMin = Math.max( 0, xMin );
		xMax = Math.min( xMax, 1023 );
		
		zMin = Math.max( 0, zMin );
		zMax = Math.min( zMax, 1023 );		
			
 		// Clamped local coordinates are turned into column cells. Every column touching the box is
 		// listed, including partially covered ones.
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
 	
	@Override
	public boolean intersects( TileId tile ) {
		Vec3i tileOrigin = tile.getWorld(null);
		int extra = influence + variation;
		// This box matches getMin/getMax.
		Vec3i min = center.subtract( extra, 0, extra );
		Vec3i max = center.add( extra, 0, extra );
		
		// Test min vs max and max vs min so that we can
		// catch the "pass through" case where an arbitrarily
		// large trigger area would cover but min/max (0,0,0,)
		// and (4, 4, 4) would not occupy the same space.
		if( max.x < tileOrigin.x || max.z < tileOrigin.z
			|| min.x >= tileOrigin.x + 1024
			|| min.z >= tileOrigin.z + 1024 ) {
			return false;
		}
		return true;
	}

	public double getDistanceSq( Vec3d pos ) {
		return pos.distanceSq(center);
	}
	
	public boolean morph( Tile tile, Random random ) {
		
		// For now we'll steal the terrain from the tile
		TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
 		TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
 		
 		int size = terrain.getSize();
 		// Terrain images may be coarser than 1024 world units per tile. A size of 256 gives a
 		// spread of 4, so each terrain cell covers 4 world units.
 		int spread = 1024 / size;
 		
 		TileId tileId = tile.getTileId();
 		Vec3i origin = tileId.getWorld(null);
 		
 		int extra = influence + variation;
 		int xMin = (center.x - extra) - origin.x;
 		int zMin = (center.z - extra) - origin.z;
 		int xMax = (center.x + extra) - origin.x;
 		int zMax = (center.z + extra) - origin.z;
 		
 		// Just limit the extents to the current tile 
 		xMin = Math.max( 0, xMin );
 		zMin = Math.max( 0, zMin );
 		xMax = Math.min( xMax, 1023 );
 		zMax = Math.min( zMax, 1023 );
 		
 		// And now divide down to the correct terrain space
 		xMin /= spread;
 		zMin /= spread;
 		xMax /= spread; 
 		zMax /= spread;
 		
 		// Want to first precalculate some things that stay in world space
 		int xCenter = center.x - origin.x;
 		int zCenter = center.z - origin.z;
 		int yWater = center.y;
 		// Cells at or below this height count as submerged and get fluid.
 		int yCenter = center.y - 1;
 		int yCenterBottom = center.y - depth;
 		
 		int radiusSq = radius * radius;
 		int influenceRadiusSq = influence * influence;
 		int carveRadiusSq = carveRadius * carveRadius;
 		int carveInfluenceSq = carveInfluence * carveInfluence;
 		// This value is not used below.
 		int carveOutsideRadiusSq = Math.max(carveInfluenceSq, radiusSq);
 		// With radius 30 and depth 8, the shore slope spans 16 units from the edge.
 		int shoreWidth = Math.min(radius, depth * 2); // depth or radius, whatever is less
 		int carveBottom = getCarveElevation();
 		
 		log.info( "applying:" + this );
 		
 		for( int x = xMin; x <= xMax; x++ ) {
 			for( int z = zMin; z <= zMax; z++ ) {
 			
 				// We need the world paired values
 				double dx = x * spread - xCenter;
 				double dz = z * spread - zCenter;
 				int xWorld = origin.x + x * spread;
 				int zWorld = origin.z + z * spread;
 				if( USE_OFFSET_FRACTALS ) {
	 				// Noise is sampled at world coordinates, so the wobble carries on across
	 				// tile seams.
	 				double xDelta = X_OFFSET.getSample(xWorld, center.y, zWorld) * INV_HALF_SQRT2;
					double zDelta = Z_OFFSET.getSample(xWorld, center.y, zWorld) * INV_HALF_SQRT2;
					// Rounding snaps the perturbed offset back to whole units before the distance
					// test.
					dx = (int)Math.round(dx + xDelta * variation);
					dz = (int)Math.round(dz + zDelta * variation);
 				}
				double dSq = dx * dx + dz * dz;
 				
 				int y = terrain.getElevation( x, z );
 				int yNew = y;
 				int yDesired = y;
 				boolean wet = false;
 				
 				if( dSq <= radiusSq ) {
 					double edgeDistance = radius - Math.sqrt(dSq);
 					// The ratio is 0 at the rim and 1 at shoreWidth inward or deeper. That makes
 					// the desired height go from the surface down to yWater - depth.
 					double ratio = Math.min(1.0, edgeDistance / shoreWidth);
 					ratio = FractalUtils.smoothStep( 0, 1, ratio );
 					yDesired = (int)FractalUtils.mix( yWater, yWater - depth, ratio );
 					
 					wet = true;
 					
 					// At this point, we have the basic desired. But
 					// we consider varying it so that we don't have a 
 					// flat bottom
 					if( USE_DEPTH_FRACTAL ) {
 						double depthFactor = DEPTH_OFFSET.getSample( xWorld, center.y, zWorld ) * INV_HALF_SQRT2;
 						// A depth of 0 makes this a division by zero. In double arithmetic that
 						// yields infinity or NaN instead of throwing.
 						double depthDelta = (double)(y - yDesired) / depth;
 						yDesired = (int)(yDesired + depthFactor * depthDelta * 0.5);
 					}
 					
 				} else if( dSq < influenceRadiusSq ) {
 					// then we mix the desired elevation
 					double ratio = (dSq - radiusSq) / (influenceRadiusSq - radiusSq);
 					yDesired = (int)Math.round( FractalUtils.mix( yWater, y, ratio ) );
 				}
 				
 				// We know how low we'd like to be at a particular point
 				// but we might have things in the way
 				yNew = yDesired;
 				
 				if( USE_TERRAIN_INFLUENCE && dSq < influenceRadiusSq ) {
 					// This reads the raw field, not getCarveElevation(), so the relative
 					// adjustment applies only if the getter ran earlier. The log call before the loop
 					// does not trigger it, but the carveBottom assignment does.
 					int delta = y - carveElevation;
 					if( delta > 0 ) {
 						// The terrain is fully restored beyond about 71% of the influence radius,
 						// where dSq*2 reaches influenceRadiusSq. Ten units above the carve
 						// elevation gives full strength.
 						double ratio = dSq * 2.0 / influenceRadiusSq;
 						ratio = Math.min( 1.0, ratio );
 						double ratio2 = delta / 10.0;
 						ratio2 = Math.min( 1.0, ratio2 );
 						
 						// Would mixing with only 50% create a feathered edge?
 						yNew = (int)Math.round( FractalUtils.mix( yNew, y, ratio * ratio2 ) ); 
 					}
 				}				
 				 				
 				if( y != yNew || wet ) {
 				
 					// Only morph where there is no fluid already
 					int fluidType = fluid.getType(x, z);
  					// Cells that already hold fluid are left alone, terrain included, so an
  					// earlier water body wins. The sort in WaterBodyFileTileFunction relies on
  					// this.
  					if( fluidType != -1 ) {
 						continue;
 					}
 					
 					terrain.setElevation( x, z, (short)yNew );
 							
 					// If we are below the center elevation
 					// then we must be below the surface
 					if( yNew <= yCenter && wet ) {
 						
 						// Update it for the local fluid, though it's
 						// likely irrelevant
 						terrain.setType( x, z, (byte)1 );
 						
 						// and update the local fluid
 						fluid.setElevation( x, z, (short)center.y );
 						fluid.setType( x, z, (byte)1 );
 							
					}
 				}
 			}
 		}
 		
		// This always reports false whether or not cells changed.
		return false;
	}
	
	public boolean morph( ColumnData colData, Tile tile, Random random ) {
		return false;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass().getSimpleName())
				.add( "type", type )
				.add( "center", center )
				.add( "depth", depth )
				.add( "radius", radius )
				.add( "influence", influence )
				.add( "carveElevation", carveElevation )
				.add( "carveRadius", carveRadius )
				.add( "carveInfluence", carveInfluence )
				.add( "variation", variation )
				.toString(); 
	}
}
