package zenratia.world.tile;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.ProgressTracker;
import com.simsilica.mworld.ProgressTrackers;
import com.simsilica.mworld.TileId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import zenratia.GameConstants;
import zenratia.es.MapMarker;
import zenratia.world.WorldFractal;
import zenratia.world.town.InsertInfo;
import zenratia.world.town.PointOfInterest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPoiGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(TestPoiGenerator.class);

    private long worldSeed;
    private WorldFractal worldFractal;
    private EntityId worldEntity;
    private EntityData ed;
    
    private final PointOfInterest spawnTower;
    
    public TestPoiGenerator( long worldSeed, EntityId spawnEntity, WorldFractal worldFractal, EntityId worldEntity, EntityData ed ) {
        this.worldSeed = worldSeed;
        this.worldFractal = worldFractal;
        this.worldEntity = worldEntity;
        this.ed = ed;
        
        // We need a special spawn tower to make spawning easier
        SpawnPosition pos = ed.getComponent(spawnEntity, SpawnPosition.class);
        if( pos == null ) {
            throw new IllegalArgumentException("No spawn position for spawn entity:" + spawnEntity);
        }
        // Built once here so that every sedectile later checks against the same tower. The
        // constructor throws before this point if the spawn entity has no SpawnPosition.
        spawnTower = createSpawnTower(spawnEntity.getId(), pos);
    }
    
    /**
     * Averages fractal elevation over the half-open box [min.x, max.x) by [min.z, max.z), and as a
     * side effect widens min.y and max.y to the lowest and highest sampled heights. Callers rely
     * on that mutation to check flatness, so the y values they pass in act as seeds for the min
     * and max.
     */
    public static final double findAverageElevation( Vec3i min, Vec3i max, WorldFractal fractal ) {
        double total = 0;
        int samples = 0;
        for( int x = min.x; x < max.x; x++ ) {
            for( int z = min.z; z < max.z; z++ ) {
                int y = (int)fractal.getElevation(x, z);
                total += y;
                samples++;
                // min.y only ever decreases and max.y only ever increases, so a caller's starting
                // y values set the outer bounds. The 9x9 callers start both at the same y.
                min.y = Math.min(min.y, y);
                max.y = Math.max(max.y, y);
            }
        }
        // An empty box, with min.x >= max.x or min.z >= max.z, leaves samples at zero and returns
        // NaN.
        return total / samples;
    }
    
    /**
     *  Creates a special POI for the spawn point so that we have something good for 
     *  respawning at.  The PointOfInterest has one child, a 9x9 "spawn" insert
     *  centered on the spawn position.
     */
    protected PointOfInterest createSpawnTower( long id, SpawnPosition pos ) {
        // Spawn position is where *we* rise _out_ of the ground
        // so center a 9x9 footprint on it.
        Vec3i min = pos.getLocation().floor().subtractLocal(4, 0, 4);
        
        // Let's find the max
        Vec3i max = min.add(9, 0, 9);
        
        // We should adjust the min/max position by the average
        // elevation it would sit on.  This way it will always
        // be flat rather than floating off the side of a hill or
        // buried in one.
        double y = findAverageElevation(min, max, worldFractal);
        // Rounding the average keeps the footprint from floating or being buried. For example, an
        // average of 131.6 puts the base at 132.
        min.y = (int)Math.round(y);
        
        // The size passed here is max minus min after min.y was replaced by the average, so its y
        // component ends up as max.y (the highest sample) minus the rounded average.
        InsertInfo child = new InsertInfo("spawn", min, max.subtract(min), 0);
        return new PointOfInterest(id, "spawn", child);
    }

    @Override
    public void accept( Workspace workspace ) {

        // This workspace origin is used only for logging and naming the tracker. Per-sedectile
        // world positions come from each sedectile id.
        Vec3i workspaceOrigin = workspace.getOrigin(null);
        log.info("TestPoiGenerator resolving POIs for workspace:" + workspace + " origin:" + workspaceOrigin);

        String name = String.format("POI generation: %d, %d", workspaceOrigin.x, workspaceOrigin.z);
        ProgressTracker progress = ProgressTrackers.openTracker(name);
        try {
        
            // Generate POIs for each sedectile in the block
            // around the workspace center that hasn't been
            // generated yet.
            int radius = 1;
            // With radius 1 this gives 3x3 = 9 steps, one per sedectile visited below.
            int progressMax = (radius*2+1) * (radius*2+1);
            progress.setMax(progressMax);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    try {
                        Sedectile sedectile = workspace.getSedectile(x, z);
                        // A state above zero marks a sedectile as already generated. The mark is
                        // only set after generatePois returns normally, so a sedectile whose
                        // generation threw is tried again on the next call.
                        int state = sedectile.getGenerationState(TestPoiGenerator.class, 0);
                        if( state > 0 ) {
                            log.info("Already calculated POIs for center of:" + workspace);
                            continue;
                        }
                        
                        generatePois(workspaceOrigin, workspace, x, z, progress);
                        
                        sedectile.setGenerationState(TestPoiGenerator.class, 1);
                    } finally {
                        // The increment runs even on skip or failure, so progress always reaches
                        // progressMax for a full pass.
                        progress.increment();
                    }
                }
            }
        } finally {
            // Necessary to close the progress tracker
            progress.close(true);
        }
    }

    /**
     * Looks for an existing marker of this type in the tile containing pos, then requires an exact
     * floored position match. This lets regeneration reuse the same marker entity instead of
     * duplicating it. Returns null when none matches.
     */
    protected Entity findEntity( String type, Vec3i pos ) {
        
            TileId tileId = TileId.fromWorld(pos);
            ComponentFilter<MapMarker> tileFilter = Filters.fieldEquals(MapMarker.class, "tileId", tileId.getId());
            
            // The true argument creates the string id if it does not exist yet, so the lookup can
            // register a new type name.
            int typeId = ed.getStrings().getStringId(type, true);
            ComponentFilter<MapMarker> typeFilter = Filters.fieldEquals(MapMarker.class, "typeId", typeId);

            // At some point we might get more types/conditions/etc.  For now
            // it's just type/location
            ComponentFilter<MapMarker> filter = Filters.and(MapMarker.class, tileFilter, typeFilter);

            EntitySet entities
                    = ed.getEntities(filter, MapMarker.class, SpawnPosition.class, Name.class);
            // applyChanges loads the current matches before iterating. The set is always released
            // in the finally block, including on an early return.
            entities.applyChanges();
            try {
                for( Entity e : entities ) {
                    SpawnPosition spawn = e.get(SpawnPosition.class);
                    if( spawn.getLocation().floor().equals(pos) ) {
                        return e;
                    }
                }
                return null;
            } finally {
                entities.release();
            }
    }
    
    /**
     * Builds terrain statistics and candidate weights for one sedectile, places POIs by random
     * draws, and adds the resulting features to the workspace. The 3x3 neighborhood around
     * (xSedectile, zSedectile) must all be available from the workspace.
     */
    protected void generatePois( Vec3i workspaceOrigin, Workspace workspace, int xSedectile, int zSedectile, ProgressTracker tracker ) {

        // Right now these size numbers are bound very closely to 
        // the underlying sedectile data... and it's hard to relax
        // that so for now I'm going to custom understand everything.
        int size = 128;
        int spread = 128;
        int radius = 1;
        // The 3x3 block of 128-cell sedectiles gives 384 cells per side, and the center sedectile
        // starts at offset 128.
        int workspaceSize = (radius*2+1) * size;

        // General idea...
        // first, let's build a quick checking index of just the
        // elevation so we can use it for kernel calculations
        int[][] elevation = new int[workspaceSize][workspaceSize];
        int[][] metaData = new int[workspaceSize][workspaceSize];
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                Sedectile sedectile = workspace.getSedectile(xSedectile + x, zSedectile + z);
                sedectile.getSedectileId();
                SedectileData data = sedectile.getSedectileData();
                
                // Uses the literal 128 rather than size, so the two must stay equal.
                int xBase = (radius+x) * 128;
                int zBase = (radius+z) * 128;
                
                for( int i = 0; i < size; i++ ) {
                    for( int j = 0; j < size; j++ ) {
                        elevation[xBase+i][zBase+j] = data.getElevation(i, j);
                        metaData[xBase+i][zBase+j] = data.getMetaData(i, j);
                    }
                }
            }
        }
        
        // Terrain thresholds for finding 'interesting' places
        // for towns, farms, and ruins.  Not all of them are
        // used yet.
        
        int shallowSea = 124;
        
        // Threshold roughness considered flat
        int flatThreshold = 2; 
        
        // Threshold roughness considered 'stony'
        int stoneThreshold = 40;
        
        // Threshold roughness considered a sheer cliff
        int cliffThreshold = 80;

        // Threshold considered 'the sea' 
        int seaThreshold = 256;

        // Threshold to not put a farm too close to the sea        
        int farmThreshold = 3;
        
        // Kernel filter used for roughness calculations
        int kernelRadius = 2;
        // kernelSize becomes the sample count, (2*2+1)^2 = 25. The averages below divide by it
        // rather than by samples.
        int kernelSize = kernelRadius * 2 + 1; 
        kernelSize *= kernelSize;
        
        // Build maps for all of the different values that we need
        // for the sedectile that we care about.
        double[][] roughness = new double[size][size];
        double[][] averageElevation = new double[size][size];
        int[][] minElevation = new int[size][size];
        int[][] maxElevation = new int[size][size];
        double[][] temperature = new double[size][size];
        double[][] precipitation = new double[size][size];
        double[][] climate = new double[size][size];
        Sedectile center = workspace.getSedectile(xSedectile, zSedectile);
        SedectileData centerData = center.getSedectileData();
        Vec3i origin = center.getSedectileId().getWorld(null);
        
        int base = radius * size; 
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                double r = 0; // roughness
                double e = 0; // elevation
                double t = 0; // temperature
                double p = 0; // precipitation
                double c = 0; // climate
                int min = Integer.MAX_VALUE;
                // Starting max at -1 assumes elevations are never negative.
                int max = -1;
                int centerElevation = elevation[base + x][base + z];
                int samples = 0;
                for( int i = -kernelRadius; i <= kernelRadius; i++ ) {
                    for( int j = -kernelRadius; j <= kernelRadius; j++ ) {
                        // The kernel reads up to two cells past each edge of the center sedectile;
                        // the neighbor sedectiles loaded into the 3x3 block keep these indices in
                        // range, so shrinking radius below kernelRadius would overflow the arrays.
                        int ke = elevation[base + x + i][base + z + j];
                        min = Math.min(min, ke);
                        max = Math.max(max, ke);
                        e += ke;
                        // Roughness is the mean absolute difference from the center cell. For
                        // example, a center of 130 with all neighbors at 128 gives 24*2/25 = 1.92.
                        r += Math.abs(centerElevation - ke);
                        
                        int km = metaData[base + x + i][base + z + j];  
                        
                        // Connected sedectiles would be great for temperature and precipitation
                        double tLocal = centerData.getTemperature(km);
                        t += tLocal;
                        double precip = centerData.getPrecipitation(km);
                        p += precip;
                        double cLocal = worldFractal.getClimate(origin.x+(x+i)*spread, ke, origin.z+(z+j)*spread, tLocal, precip);
                        c += cLocal; 
                        
                        samples += 1;
                    }
                }
                roughness[x][z] = r / kernelSize;
                averageElevation[x][z] = e / kernelSize;
                temperature[x][z] = t / kernelSize;
                precipitation[x][z] = p / kernelSize;
                climate[x][z] = c / kernelSize;
                minElevation[x][z] = min;
                maxElevation[x][z] = max;
            }
        }
        
        // Build the terrain feature info and add it right now before
        // other very long operations.
        FeatureId<TerrainInfo> featureId 
                = FeatureId.create(TerrainInfo.class, center.getSedectileId().getId());
        TerrainInfo info = new TerrainInfo(featureId, roughness, averageElevation, minElevation, maxElevation, 
                                           temperature, precipitation, climate);
        // Added before the candidate work so the terrain feature exists even if the longer steps
        // fail. info.candidates is filled in afterwards on this same object.
        workspace.addFeature(info);
        
        // The shared spawn tower is added only to the sedectile it intersects.
        if( spawnTower.intersects(center.getSedectileId()) ) {
            log.info("Adding spawn tower at:" + spawnTower.getLocation());
            workspace.addFeature(spawnTower);
        }
        
        Candidate[][] candidates = createCandidates(origin, centerData, info);
        
        info.candidates = candidates;
        
        // Seeding with world seed plus sedectile id makes placement repeatable for each sedectile,
        // given the same iteration order below.
        Random rand = new Random(worldSeed + center.getSedectileId().getId());
        
        // Now generate POIs.  When we put a POI we will lower the 
        // candidacy of the surrounding terrain factors around it
        // and maybe other candidates.  Start off simple by having
        // each POI withdraw the immediately surrounding terrain
        // factors.
        
        // Let's make a list of candidates so that we can take them
        // off as we iterate over them.
        List<Vec3i> pending = new ArrayList<Vec3i>();
        for( int i = 0; i < size; i++ ) {
            for( int j = 0; j < size; j++ ) {
                Candidate candidate = candidates[i][j];
                if( candidate == null ) {
                    continue;
                }
                pending.add(new Vec3i(i, 0, j));
            }
        }
        
        List<PoiType> pois = new ArrayList<PoiType>();
        
        log.info("Pending:" + pending.size());
        
        SedectileData data = centerData;
        
        // Not used yet.
        int counter = 50; 
        
        // Bias the weights so that some tile types are more 
        // probable than others.  For now, these weights are
        // hand set but they could be dynamically generate
        // based on various factors such as land size, plains,
        // hills, mountains, people group, etc.
        double settlementWeight = 1.0;
        double farmWeight = .5;
        double cliffWeight = .5;
        double ruinsWeight = .5;
        while( !pending.isEmpty() ) {

            // Cells are drawn in random order without replacement, so each cell is considered at
            // most once in this pass.
            Vec3i cell = pending.remove(rand.nextInt(pending.size()));
            Candidate candidate = candidates[cell.x][cell.z];
            if( candidate == null ) continue;            
            // Each pass zeroes the current best factor, whether or not the roll succeeded, so this
            // loop ends after at most three rounds. Ties choose town first, then farm, then cliff.
            while( candidate != null ) {
                
                double townFactor = candidate.town * settlementWeight;
                double farmFactor = candidate.farm * farmWeight;
                double cliffFactor = candidate.cliff * cliffWeight;
                
                double max = Math.max(townFactor, farmFactor);
                max = Math.max(max, cliffFactor);
                
                // If the factor is zero now then all of them are zero
                // and we can just move on.  While holding an empty
                // candidate here is harmless, it also seems weird.
                if( max == 0 ) {
                    // Factors are never negative here, so a maximum of zero means all three are
                    // zero.
                    break;
                }
                PoiType poi = null;
                
                if( max == townFactor ) {
                    double roll = rand.nextDouble();
                    // Factors are in [0,1] after weighting, so the factor itself is the success
                    // probability. A farm factor of 0.8 with weight .5 succeeds 40% of the time.
                    if( roll < townFactor ) {
                        int poiSize = rand.nextInt(3) + 1;
                        poi = new SettlementType(cell, poiSize);
                    }
                    candidate.town = 0;
                } else if( max == farmFactor ) {
                    double roll = rand.nextDouble();
                    if( roll < farmFactor ) {
                        int poiSize = rand.nextInt(3) + 1;
                        poi = new FarmType(cell, poiSize);
                    }
                    candidate.farm = 0;
                } else if( max == cliffFactor ) {
                    double roll = rand.nextDouble();
                    if( roll < cliffFactor ) {
                        int poiSize = rand.nextInt(3) + 1;
                        poi = new CliffRuinsType(cell, poiSize);
                    }
                    candidate.cliff = 0;
                } else {
                    throw new IllegalStateException("Factor mismatch for candidate:" + candidate);
                }
                if( poi != null ) {
                    // apply changes the candidate grid around this cell, which lowers or raises
                    // later cells' chances. Because of that, the random processing order affects
                    // the outcome.
                    poi.apply(candidates);
                    
                    // Per-POI processing goes here... scatter buildings,  
                    // whatever.
                    pois.add(poi);
                    
                    // Note: we could scatter all candidates in the area to
                    // all POIs for the area.  We use a different algorithm here
                    // to demonstrate both. In other words, we want all town poi's
                    // to share candidates and probably scatter them across all
                    // town POIs that are within range.
                    candidates[cell.x][cell.z] = null;
                    // A placed cell is removed so the isolated-ruin pass skips it.
                    break;
                } 
                // Else try again from this candidate... go ahead
                // and loop.  Make sure we zeroed the factor somewhere.
            }
        } 
        
        // Remove some of the candidates based on elevation.  Higher
        // elevations are less likely to have ruins, especially in
        // seldom traveled places.
        for( int i = 0; i < size; i++ ) {
            for( int j = 0; j < size; j++ ) {
                Candidate candidate = candidates[i][j];
                if( candidate == null ) continue;
                if( candidate.elevation < 128 ) continue;
                
                // Let's linear derate based on the elevation
                // starting at 128.
                double dampen = 1.0 - (candidate.elevation - 128.0) / 512.0;
                candidate.isolated *= dampen;
                
                // pending is empty at this point, so it is reused for the isolated pass.
                if( candidate != null && candidate.isolated * ruinsWeight > 0.0001 ) {
                    pending.add(new Vec3i(i, 0, j));
                }
            }
        }
        log.info("Isolated candidates:" + pending.size());
        while( !pending.isEmpty() ) {

            Vec3i cell = pending.remove(rand.nextInt(pending.size()));
            Candidate candidate = candidates[cell.x][cell.z];
            if( candidate == null ) continue;
            
            double roll = rand.nextDouble();
            // Only one roll is made per cell. Earlier isolated placements have already reduced
            // their neighbors' isolated values through apply.
            if( roll < candidate.isolated * ruinsWeight ) {
                int poiSize = rand.nextInt(3) + 1;
                PoiType poi = new IsolatedRuinsType(cell, poiSize);
                poi.apply(candidates);
                
                pois.add(poi);
                candidates[cell.x][cell.z] = null;
            }
        }
        
        // We now have all of the POIs for the area.  Each PoiType can
        // make detailed InsertInfos.  We can easily make the entity
        // for each PoiType.
        
        for( PoiType poiType : pois ) {
            Vec3i cell = poiType.loc;
            int y = data.getElevation(cell.x, cell.z);
            // Converts the cell index to world coordinates with spread 128 per cell, at the center
            // sedectile's stored elevation.
            Vec3i v = origin.add(cell.x * spread, y, cell.z * spread);
            ColumnId column = ColumnId.fromWorld(v);
            
            int worldRadius = poiType.worldRadius;
            String type = poiType.name;
        
            // Reuse an existing marker of the same type at this position.
            Entity entity = findEntity(type, v);
            EntityId markerId = null;
            if( entity == null ) {            
                markerId = ed.createEntity();
                ed.setComponents(markerId, new Name(type + ":" + markerId.getId()), 
                                           new SpawnPosition(GameConstants.PHYSICS_GRID, v.toVec3d()),
                                           MapMarker.create(worldEntity, type, worldRadius, v.toVec3d(), ed)                                                        
                                           );
            } else {
                markerId = entity.getId();
            }            
                        
            // This shares rand with placement, so children change if the placement draws change.
            InsertInfo[] children = poiType.createChildren(v, worldFractal, rand);
            
            log.info("Adding test POI:" + type +  " at:" + v + "  num children:" + children.length);
                        
            PointOfInterest poi = new PointOfInterest(markerId.getId(), type, children);                       
            workspace.addFeature(poi);
        }
    }

    /**
     * Creates a Candidate for every cell at or above elevation 128 and leaves lower cells null,
     * which later loops treat as "no candidate". This relies on info's arrays having data's size.
     */
    protected Candidate[][] createCandidates( Vec3i origin, SedectileData data, TerrainInfo info ) {
        // Go back through and determine the candidacy for each point
        // and where necessary populate the neighbors
        
        int size = data.getSize();
        int spread = data.getSpread();
        
        Candidate[][] candidates = new Candidate[size][size];
            
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
            
                int y = data.getElevation(x, z);
                if( y < 128 ) continue;
                
                origin.add(x * spread, y - 128, z * spread).toVec3d();
                
                double rough = info.roughness[x][z];
                double ae = info.averageElevation[x][z];
                int min = info.minElevation[x][z];
                int max = info.maxElevation[x][z];
                
                double temperature = info.temperature[x][z];
                double precipitation = info.precipitation[x][z];
                double climate = info.climate[x][z];
                                    
                // Map from 0 - 1 to 0 - 3
                int wetness = (int)Math.round(precipitation * 3);
                int foliage = (int)Math.round(climate * 3);
                
                // Build a candidate here.  The alternative is to put
                // null here, but then check candidate != null everywhere.
                // Initializing the candidate here means I can do a simple
                // null and still do the weighting.
                Candidate candidate = new Candidate();
                candidate.elevation = y;
                candidates[x][z] = candidate;
                
                // We want to build towns where the climate is "moderate".
                // So climate 0.5 maps to 1.0 and climate 0 or 1 maps to 0.
                // Stone is less of a factor - as is tree cover because
                // those are the easily added/modified things.
                double settlementFactor = Math.abs(climate - 0.5) * 2;
                // This is a smoothstep falloff. A distance d from 0.5, scaled to [0,1], gives 1 -
                // d^2(3-2d). Climate 0.5 gives 1, climate 0.25 gives d=0.5 and a factor of 0.5,
                // and climate 0 or 1 gives 0.
                settlementFactor = 1.0 - settlementFactor * settlementFactor * (3 - 2 * settlementFactor);
                
                // Low elevations are good for towns
                if( min < 128 ) {
                    if( rough < 20 ) {
                        // Town can gain 0.5 here and 0.5 more below, so it never exceeds
                        // settlementFactor.
                        candidate.town += settlementFactor * .5;
                    }                    
                }
                
                // Next up, if it is flat-ish then it is a good
                // farm candidate.  This presumably means flat-ish
                // before the farming is done.  But the real trick
                // here is when it is surrounded on all sides by zero.
                // For now we'll ignore that.
                double flatThreshold = 5;
                double flatThreshold2 = 15;
                if( rough < flatThreshold ) {
                    candidate.farm = settlementFactor;
                }
                if( rough < flatThreshold2 ) {
                    candidate.town += settlementFactor * .5;
                }
                                
                // Finally let's give some weight to cliffs.  These
                // are very clearly too rough.
                
                // Specifically, we're looking for places where the
                // average is high and the low is very low.
                double y0 = .5;
                // The halfway point between the kernel's min and max. A cell counts as a cliff
                // only if it sits in the upper half of its neighborhood.
                double yThreshold = min + (max - min) * y0;
                double roughThreshold = 40;
                if( rough > roughThreshold && y > yThreshold ) {
                    // (rough - roughThreshold) plus (y - yThreshold),
                    // scaled by 200 and capped at 1
                    double cliffness = (rough - roughThreshold) + (y - yThreshold);
                    // For example, roughness 60 and a y that is 30 above the threshold give
                    // (20+30)/200 = 0.25.
                    candidate.cliff = Math.min(1.0, cliffness / 200);
                }
                
                // For now, let's assign isolated to everyone
                // and then weight them against the rest as they
                // approach zero
                candidate.isolated = 1;                    
            }
        } 
        return candidates;
    }

    /**
     * Per-cell weights in [0,1] that placement rolls against. Each POI's apply lowers or raises
     * these weights for its neighbors.
     */
    public static class Candidate implements Serializable {
        double town;
        double farm;
        double cliff;
        double isolated;
        
        double elevation;
    }
    
    // Type types...
    private static abstract class PoiType {
        
        protected String name;
        protected Vec3i loc;
        protected int size;
        protected int worldRadius;
        
        public abstract void apply( Candidate[][] candidates );
        
        public abstract InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand );
    }
    
    private static class SettlementType extends PoiType {
        
        /**
         * Indexed by size-1. Types listed here are placed first, before any random choice.
         */
        private static final String[][] always = 
                new String[][] { new String[0], { "well" }, { "well" } };
        private static final String[][] types = 
                new String[][] { 
                    { "building1", "building2", "building3", "garden", "garden", "garden", "garden", "well" },
                    { "building1", "building2", "building3", "gallows", "graves", "tower1", "temple2", "garden" },
                    { "building1", "building2", "building3", "gallows", "graves", "tower1", "airport1", "temple1", "garden" }
                };
        
        /**
         * A pool of allowed uses. Each pick removes one entry, and the pool is refilled when it
         * runs empty, which caps how often each type appears.
         */
        private static final String[][] maxTypes =
            new String[][] { 
                { "building1", "building2", "building3", "garden", "garden", "well" },
                { "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3", 
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3", 
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  
                  
                  "gallows", "graves", "graves", "tower1", "temple2", "garden", "garden", "garden",
                  "garden", "garden", "garden", "garden", "garden"
                },
                { "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3", 
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3", 
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3", 
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  "building1", "building2", "building3", "building1", "building2", "building3", 
                  "building1", "building2", "building3", "building1", "building2", "building3",
                  
                   
                  "gallows", "graves", "graves", "graves", "graves", "tower1", "tower1", "tower1", "tower1",
                  "garden", "garden", "well", "well", "garden", "garden", "garden", "garden", "airport1",
                  "temple1", "temple1"
                }
            };
        
        public SettlementType( Vec3i loc, int size ) {
            this.loc = loc;
            this.size = size; 
            
            if( size > 2 ) {
                name = "Town";
                worldRadius = 128;
            } else if( size > 1 ) {
                name = "Village";
                worldRadius = 64;
            } else {
                name = "Settlement";
                worldRadius = 32;
            }        
        }
        
        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {
            // For every settlement, let's create a number of buildings/gardens
            // based on the size.  worldRadius and size are a bit arbitrary
            // right now.  But if we do it via a footprint then we could make
            // the buildings various sizes.  Each building and garden takes
            // a 9x9 area.
            
            int townSpread = 16;
            int townSpreadOffset = -8;
            int townDiameter;
            // Size 1 gives a 2x2 grid, size 2 a 9x9 grid at 20 spacing, and size 3 an 11x11 grid
            // at 16 spacing.
            switch( size ) {
                case 2:
                    // Use a wider spread for the 9 wide block
                    // of positions.
                    townSpread = 20;
                    townSpreadOffset = -10;
                    townDiameter = 9;
                    break;                    
                case 3:
                    townDiameter = 11;
                    break; 
                default:
                    townDiameter = 2;
                    break;
            }
            
            int townRadiusMin = -(townDiameter/2);
            int townRadiusMax = townRadiusMin + townDiameter;
            
            Vec3i townCenter;
            // Even diameters have no center cell, so the grid is shifted by half a spacing to stay
            // centered on the POI.
            if( townDiameter % 2 == 0 ) {
                townCenter = center.add(townSpread/2, 0, townSpread/2); 
            } else {
                townCenter = center; 
            }
            
            List<Vec3i> candidates = new ArrayList<Vec3i>();
            for( int i = townRadiusMin; i < townRadiusMax; i++ ) {
                for( int j = townRadiusMin; j < townRadiusMax; j++ ) {
                    Vec3i pos = townCenter.add(i * townSpread, 0, j * townSpread);
                    candidates.add(pos); 
                }
            }
            int candidateCount = candidates.size();
                        
            // Our range depends on the size
            int maxCount = candidateCount;
            int minCount = 1;
            if( size > 2 ) {
                // For example, 81 positions gives counts between 20 and 60. Size 1 keeps the range
                // of 1 to all positions.
                minCount = maxCount / 4;
                maxCount = (maxCount * 3) / 4;
            } else if( size > 1 ) {
                minCount = maxCount / 4;
                maxCount = (maxCount * 3) / 4;
            }
            
            int count = minCount + rand.nextInt(1 + maxCount - minCount);
            if( count > candidateCount ) {
                throw new IllegalStateException("Desired count:" + count 
                                                + " exceeds candidate count:" + candidateCount);
            }
            
            int typeIndex = Math.min(size-1, types.length-1);
            List<String> required = new ArrayList(Arrays.asList(always[typeIndex]));
            String[] choose = types[typeIndex];
            List<String> maxUse = new ArrayList(Arrays.asList(maxTypes[typeIndex]));
            List<InsertInfo> children = new ArrayList<InsertInfo>();            
            while( !candidates.isEmpty() ) {

                int index = candidates.size() == 1 ? 0 : rand.nextInt(candidates.size());
                Vec3i pos = candidates.remove(index);
                
                // Basic idea: we want to make sure we get at least a 9x9
                // are that is equal or higher than the sea-level if we can
                // (small error here)
                // Then we measure the average height for the building and
                // put it there
                Vec3i min = pos.subtract(4, 0, 4);
                Vec3i max = min.add(9, 0, 9);
                double yAverage = findAverageElevation(min, max, fractal);
                // findAverageElevation has already lowered min.y to the lowest sample. A spot is
                // rejected if any ground is below 128.
                if( min.y < 128 ) continue; // not good building material
                
                // If the max is too much above the min then we won't
                // use this location
                if( max.y - min.y > 4 ) continue;
                
                pos.y = (int)Math.round(yAverage);
                if( maxUse.isEmpty() ) {
                    // The refill index uses size rather than size-1, unlike the other tables.
                    maxUse = new ArrayList(Arrays.asList(maxTypes[Math.min(maxTypes.length-1, size)]));                    
                }
                
                String type;
                if( !required.isEmpty() ) {
                    type = required.remove(0);
                } else {
                    type = choose[rand.nextInt(choose.length)];
                    // This returns false if the type isn't contained in the used list
                    if( !maxUse.remove(type) ) {
                        type = maxUse.remove(rand.nextInt(maxUse.size()));
                    }
                }                
                
                // min and max are reused here as the insert's corner and size, a townSpread square
                // centered on pos.
                min.set(pos).addLocal(townSpreadOffset, 0, townSpreadOffset);
                max.set(townSpread, 0, townSpread);
                
                children.add(new InsertInfo(type, min, max));
                if( children.size() >= count ) break;               
            }
            if( children.size() < count ) {
                log.info("POI:" + center + " fell short of goal:" + count + " actual:" + children.size());
            }
            return children.toArray(new InsertInfo[0]);
        }
        
        @Override
        public void apply( Candidate[][] candidates ) {

            double minRadius = 64 * size;
            double minRadiusSq = minRadius * minRadius;
            
            double settlementRadius = 2048 * size;
            double settlementRadiusSq = settlementRadius * settlementRadius;
            
            // Isolated ruins should be more likely outside of settlements
            double isolatedRadius = settlementRadius * .25;
            double isolatedRadiusSq = isolatedRadius * isolatedRadius;
            
            double maxRadius = Math.max(settlementRadius, isolatedRadius);
            double scale;
            
            int max = 128;
            // Neighbor distance is measured in cells of 128 world units. A size 1 settlement
            // reaches round(2048/128) = 16 cells.
            int radius = (int)Math.round(maxRadius/128);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    
                    int i = this.loc.x + x;
                    int j = this.loc.z + z;
                    // Only cells inside this sedectile's grid are changed, so the effect does not
                    // cross into neighboring sedectiles.
                    if( i < 0 || j < 0 ) continue;
                    if( i >= max || j >= max ) continue;
                                        
                    // So.. if the distance for the point is < minRadius
                    // then it's zero.  If it is greater than radius 
                    // then it passes through.
                    double dx = x * 128;
                    double dz = z * 128;
                    
                    double dSq = dx * dx + dz * dz;                    
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) continue;
                    
                    // Closer than minRadius, all three placement factors are cleared outright.
                    // isolated is still scaled below.
                    if( dSq <= minRadiusSq ) {
                        scale = dSq / minRadiusSq;
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                    } else if( dSq < settlementRadiusSq ) {
                        scale = dSq / settlementRadiusSq;
                            
                        // Other towns are less likely near a settlement
                        candidate.town *= scale;

                        // Farms are more likely near a settlement
                        double add = (1.0 - scale) * candidate.farm;
                        // Farm gains in proportion to closeness, capped at 1, and only where it
                        // was already above zero.
                        candidate.farm = Math.min(1, candidate.farm + add);
                    }
                    if( dSq < isolatedRadiusSq ) {
                        // Isolated should always get less and less
                        scale = dSq / isolatedRadiusSq;
                        candidate.isolated *= scale;
                    }
                }
            }
        }
    }
    
    private static class FarmType extends PoiType {
        
        public FarmType( Vec3i loc, int size ) {
            this.loc = loc;
            this.size = size; 
            
            if( size > 2 ) {
                name = "Large Farm";
                worldRadius = 128;
            } else if( size > 1 ) {
                name = "Farm";
                worldRadius = 64;
            } else {
                name = "Small Farm";
                worldRadius = 32;
            }        
        }
        
        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {

            int candidateRadius = size;        
            int candidateSpread = 16;
            int candidateSpreadOffset = -8;
            
            int diameter = candidateRadius * 2 + 1;
                                    
            List<Vec3i> candidates = new ArrayList<Vec3i>();
            // The loops run from -r up to r-1, giving a (2r)^2 grid. For example, size 2 gives 16
            // positions.
            for( int i = -candidateRadius; i < candidateRadius; i++ ) {
                for( int j = -candidateRadius; j < candidateRadius; j++ ) {
                    Vec3i pos = center.add(i * candidateSpread, 0, j * candidateSpread);
                    candidates.add(pos); 
                }
            }
            int candidateCount = candidates.size();
                        
            // Walk the candidates in random order.  The first usable
            // spot gets the farm itself and every later one gets a
            // block of corn plots.
            InsertInfo farm = null;
            List<InsertInfo> children = new ArrayList<InsertInfo>();            
            while( !candidates.isEmpty() ) {

                int index = candidates.size() == 1 ? 0 : rand.nextInt(candidates.size());
                Vec3i pos = candidates.remove(index);
                
                // Basic idea: we want to make sure we get at least a 9x9
                // are that is equal or higher than the sea-level if we can
                // (small error here)
                // Then we measure the average height for the building and
                // put it there
                Vec3i min = pos.subtract(4, 0, 4);
                Vec3i max = min.add(9, 0, 9);
                double yAverage = findAverageElevation(min, max, fractal);
                if( min.y < 128 ) continue; // not good building material
                
                // If the max is too much above the min then we won't
                // use this location
                if( max.y - min.y > 4 ) continue;
                
                pos.y = (int)Math.round(yAverage);
                
                // The first thing we do is put down a simple farm...
                if( farm == null ) {
                    min.set(pos).addLocal(candidateSpreadOffset, 0, candidateSpreadOffset);
                    max.set(candidateSpread, 0, candidateSpread);
                
                    farm = new InsertInfo("farm" + size, min, max);
                    children.add(farm);
                    continue;
                }
                
                // Otherwise we add a small 2x2 block of plots
                Vec3i plotSize = new Vec3i(8, 0, 8);
                for( int x = 0; x < 2; x++ ) {
                    for( int z = 0; z < 2; z++ ) {
                        // The four plots tile a 16x16 square centered on pos. Their y comes from
                        // each plot's own average elevation.
                        min = new Vec3i(pos.x - 8 + (x * 8), 0, 
                                        pos.z - 8 + (z * 8));
                                            
                        max.set(min).addLocal(plotSize);
                        yAverage = findAverageElevation(min, max, fractal);
                        min.y = (int)Math.round(yAverage);
                        InsertInfo plot = new InsertInfo("corn", min, plotSize, 0);
                        children.add(plot);
                    }
                }                                
            }
            return children.toArray(new InsertInfo[0]);
        }

        @Override
        public void apply( Candidate[][] candidates ) {

            double minRadius = 128 * size;
            double minRadiusSq = minRadius * minRadius;
            
            double farmRadius = 512 * size;
            double farmRadiusSq = farmRadius * farmRadius;
            
            // Isolated ruins are less likely near farms
            double isolatedRadius = farmRadius * .5;
            double isolatedRadiusSq = isolatedRadius * isolatedRadius;
            
            double maxRadius = Math.max(farmRadius, isolatedRadius);
            double scale;
            
            int max = 128;
            int radius = (int)Math.round(maxRadius/128);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    
                    int i = this.loc.x + x;
                    int j = this.loc.z + z;
                    if( i < 0 || j < 0 ) continue;
                    if( i >= max || j >= max ) continue;
                                        
                    // So.. if the distance for the point is < minRadius
                    // then it's zero.  If it is greater than radius 
                    // then it passes through.
                    double dx = x * 128;
                    double dz = z * 128;
                    
                    double dSq = dx * dx + dz * dz;                    
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) continue;
                    
                    if( dSq <= minRadiusSq ) {
                        scale = dSq / minRadiusSq;
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                    } else if( dSq < farmRadiusSq ) {
                        scale = dSq / farmRadiusSq;
                            
                        // Other farms are less likely near a farm
                        candidate.farm *= scale;

                        double add = (1.0 - scale) * candidate.town;
                        // Towns are more likely near a farm
                        candidate.town = Math.min(1, candidate.town + add);
                    }
                    if( dSq < isolatedRadiusSq ) {
                        // Isolated should always get less and less
                        scale = dSq / isolatedRadiusSq;
                        candidate.isolated *= scale;
                    }
                }
            }               
        }
    }
    
    private static class CliffRuinsType extends PoiType {
        
        public CliffRuinsType( Vec3i loc, int size ) {
            this.loc = loc;
            this.size = size; 
            
            if( size > 2 ) {
                name = "Cliff POI 3";
                worldRadius = 128;
            } else if( size > 1 ) {
                name = "Cliff POI 2";
                worldRadius = 64;
            } else {
                name = "Cliff POI 1";
                worldRadius = 32;
            }
            // Always replaces the size-based radius set above.
            worldRadius = 16;        
        }
        
        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {

            // subtractLocal changes the caller's center in place, so that vector moves by
            // (-4,0,-4) once this returns.
            Vec3i min = center.subtractLocal(4, 0, 4);
            Vec3i max = min.add(9, 0, 9);
            double yAverage = findAverageElevation(min, max, fractal);
            // For now, let's assume children.size()==1 so we
            // can populate this perfectly
            min.y = (int)Math.round(yAverage);
            InsertInfo child = new InsertInfo("cliff" + size, min, max.subtract(min));            
            return new InsertInfo[] { child };
        }
        
        @Override
        public void apply( Candidate[][] candidates ) {

            double minRadius = 64 * size;
            double minRadiusSq = minRadius * minRadius;
            
            double cliffRadius = 512 * size;
            double cliffRadiusSq = cliffRadius * cliffRadius;
            
            // Isolated ruins are less likely near cliff ruins
            double isolatedRadius = cliffRadius * .5;
            double isolatedRadiusSq = isolatedRadius * isolatedRadius;
            
            double maxRadius = Math.max(cliffRadius, isolatedRadius);
            double scale;
            
            int max = 128;
            // The loop reach uses cliffRadius, which is the larger of the two radii here.
            int radius = (int)Math.round(cliffRadius/128);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    
                    int i = this.loc.x + x;
                    int j = this.loc.z + z;
                    if( i < 0 || j < 0 ) continue;
                    if( i >= max || j >= max ) continue;
                                        
                    // So.. if the distance for the point is < minRadius
                    // then it's zero.  If it is greater than radius 
                    // then it passes through.
                    double dx = x * 128;
                    double dz = z * 128;
                    
                    double dSq = dx * dx + dz * dz;                    
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) continue;
                    
                    if( dSq <= minRadiusSq ) {
                        scale = dSq / minRadiusSq;
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                    } else if( dSq < cliffRadiusSq ) {
                        scale = dSq / cliffRadiusSq;
                            
                        candidate.cliff *= scale;
                    }
                    if( dSq < isolatedRadiusSq ) {
                        // Isolated should always get less and less
                        scale = dSq / isolatedRadiusSq;
                        candidate.isolated *= scale;
                    }
                }
            }               
        }
    }
    
    private static class IsolatedRuinsType extends PoiType {
        
        public IsolatedRuinsType( Vec3i loc, int size ) {
            this.loc = loc;
            this.size = size; 
            
            if( size > 2 ) {
                name = "Isolated POI 3";
                worldRadius = 128;
            } else if( size > 1 ) {
                name = "Isolated POI 2";
                worldRadius = 64;
            } else {
                name = "Isolated POI 1";
                worldRadius = 32;
            }
            worldRadius = 16;        
        }
        
        @Override
        public InsertInfo[] createChildren( Vec3i center, WorldFractal fractal, Random rand ) {

            Vec3i min = center.subtractLocal(4, 0, 4);
            Vec3i max = min.add(9, 0, 9);
            double yAverage = findAverageElevation(min, max, fractal);
            // For now, let's assume children.size()==1 so we
            // can populate this perfectly
            min.y = (int)Math.round(yAverage);
            InsertInfo child = new InsertInfo("isolated" + size, min, max.subtract(min));            
            return new InsertInfo[] { child };
        }
        
        @Override
        public void apply( Candidate[][] candidates ) {

            // Isolated POIs should back off everything else because we
            // sure don't want two isolated POIs too close together.
            double minRadius = 64 * size;
            double minRadiusSq = minRadius * minRadius;
            
            double poiRadius = 1024 * size;
            double poiRadiusSq = poiRadius * poiRadius;
                        
            double scale;
            
            int max = 128;
            int radius = (int)Math.round(poiRadius/128);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    
                    int i = this.loc.x + x;
                    int j = this.loc.z + z;
                    if( i < 0 || j < 0 ) continue;
                    if( i >= max || j >= max ) continue;
                                        
                    // So.. if the distance for the point is < minRadius
                    // then it's zero.  If it is greater than radius 
                    // then it passes through.
                    double dx = x * 128;
                    double dz = z * 128;
                    
                    double dSq = dx * dx + dz * dz;                    
                    Candidate candidate = candidates[i][j];
                    if( candidate == null ) continue;
                    
                    if( dSq <= minRadiusSq ) {
                        candidate.town = 0;
                        candidate.farm = 0;
                        candidate.cliff = 0;
                        candidate.isolated = 0;
                    } else if( dSq < poiRadiusSq ) {
                        scale = dSq / poiRadiusSq;
                            
                        candidate.town *= scale;
                        candidate.farm *= scale;
                        candidate.cliff *= scale;
                        candidate.isolated *= scale;
                    }                    
                }
            }               
        }
    }
    

    /**
     * Per-sedectile terrain statistics and candidate grid, stored as a workspace feature. It
     * reports no affected tiles, so it does not trigger any tile rebuild.
     */
    public static class TerrainInfo implements Feature<TerrainInfo>, Serializable {
        
        FeatureId<TerrainInfo> featureId;
        
        double[][] roughness;
        double[][] averageElevation;
        int[][] minElevation;
        int[][] maxElevation;
        double[][] temperature;
        double[][] precipitation;
        double[][] climate;
        Candidate[][] candidates;
        
        public TerrainInfo( FeatureId<TerrainInfo> featureId, 
                            double[][] roughness, 
                            double[][] averageElevation,
                            int[][] minElevation,
                            int[][] maxElevation,
                            double[][] temperature, 
                            double[][] precipitation, 
                            double[][] climate ) {
            this.featureId = featureId;
            this.roughness = roughness;
            this.averageElevation = averageElevation;
            this.minElevation = minElevation;
            this.maxElevation = maxElevation;
            this.temperature = temperature;
            this.precipitation = precipitation;
            this.climate = climate;
        } 
        
        @Override
        public FeatureId<TerrainInfo> getFeatureId() {
            return featureId;
        }
    
        @Override
        public Collection<TileId> getAffectedTiles() {
            return Collections.emptySet();
        }
    }
}
