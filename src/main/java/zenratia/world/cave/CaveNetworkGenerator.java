/*
 * Carves cave tunnels and gorges into a workspace by building a random graph for each 1024-unit
 * tile and turning its nodes and edges into subtractive influencers gathered into one CaveNetwork
 * feature per tile. accept walks the center sedectile and the bordering row or column of each of
 * its eight neighbours. A per-sedectile BitSet of generation state records which tiles are done,
 * so a tile is not generated twice. generateCaves seeds a Random from the generator seed plus the
 * tile id, grows a tunnel tree breadth-first from a few seed nodes, and then attaches gorge
 * branches to randomly chosen nodes. Seed nodes are tied to cave-system entities found through
 * this tile's map markers and spawn positions, so a rerun reuses matching entities, deletes
 * unmatched ones and resizes markers by how many nodes reach the surface.
 */
package zenratia.world.cave;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ProgressTracker;
import com.simsilica.mworld.ProgressTrackers;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import zenratia.GameConstants;
import zenratia.es.MapMarker;
import zenratia.world.WorldFractal;
import zenratia.world.tile.FeatureId;
import zenratia.world.tile.Sedectile;
import zenratia.world.tile.Workspace;
import zenratia.world.tile.WorkspaceFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Generates networks of cave tunnels and gorges for the tiles
 *  of a workspace, reusing existing cave system entities where
 *  they match.
 */
public class CaveNetworkGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(CaveNetworkGenerator.class);

    /**
     * Sentinel for nodes past the maximum branch depth; it is compared by identity during
     * finalization and replaced with null, so it never reaches the feature.
     */
    private static final PointInfluencer NULL_POINT = new PointInfluencer(null, 0, 0);

    /**
     * Static switches shared by every generator instance: newStyle picks Gaussian-direction branch
     * placement over randomPosition, reflectSurface lets branches bounce off the terrain, and
     * surfaceChance is the probability that a surface-hitting branch is left unreflected.
     */
    public static boolean newStyle = true;
    public static boolean reflectSurface = true;
    public static double surfaceChance = .1;

    private WorldFractal worldFractal;
    private EntityData ed;
    private EntityId worldEntity;
    /**
     * Added to each tile id to seed that tile's Random.
     */
    private long seed;

    /**
     * Nodes deeper than these limits get no children, so a depth-0 seed can still have descendants
     * at depth 10.
     */
    private int maxCaveBranchDepth = 9;
    private int maxGorgeBranchDepth = 9;

    private double minCaveRadius = 2;
    private double maxCaveRadius = 14;
    /**
     * Derived ranges are computed once at construction from the fields above, in declaration
     * order: the radius range is 12, so minCaveElevation is 12 and splitRadius is 6. Changing a
     * min or max afterwards does not update them.
     */
    private double caveRadiusRange = maxCaveRadius - minCaveRadius; 
    private double minCaveElevation = caveRadiusRange;
    private double splitRadius = caveRadiusRange * .5;
    private double maxCaveLength = 40;
    private int minNodeElevation = 5;
    private double nodeRoughness = 4;
    private double edgeRoughness = 2;

    /**
     * Tunnel edges longer than edgeSplit are cut into segments whose interior joints are jittered
     * on each axis within minSplitOffset to maxSplitOffset, a 10-unit range.
     */
    private double edgeSplit = 5;
    private double minSplitOffset = -5;
    private double maxSplitOffset = 5;
    private double splitRange = maxSplitOffset - minSplitOffset;

    /**
     * Gorge walls are 16 to 40 units tall with inner radii of 2 to 14; maxGorgeExtend is the
     * length budget of each gorge root.
     */
    private double minGorgeHeight = 16;
    private double maxGorgeHeight = 40;
    private double gorgeHeightRange = maxGorgeHeight - minGorgeHeight;
    private double minGorgeRadius = 2;
    private double maxGorgeRadius = 14;
    private double gorgeRadiusRange = maxGorgeRadius - minGorgeRadius;
    private double gorgeRoughness = 2;
    private double maxGorgeExtend = 40;

    public CaveNetworkGenerator( WorldFractal worldFractal, EntityId worldEntity, long seed, EntityData ed ) {
        this.worldFractal = worldFractal;
        this.worldEntity = worldEntity;
        this.ed = ed;
        this.seed = seed;
    }

    /**
     * Returns a signed offset whose size lies between minDistance and maxDistance: a uniform value
     * in [-factor, factor) is pushed away from zero by minDistance. For min 2 and max 5, factor is
     * 3, a draw of -1 becomes -3 and a draw of 1 becomes 3. With min -1 and max 1, as the gorge
     * code passes, factor is 2 and values are pulled toward zero, giving [-1, 1).
     */
    private double nextDelta( Random rand, double minDistance, double maxDistance ) {
        double factor = maxDistance - minDistance;
        double x = rand.nextDouble() * factor * 2 - factor;
        if( x < 0 )
            x -= minDistance;
        else 
            x += minDistance;
        return x;
    }

    /**
     * Offsets each axis of start independently with nextDelta, so the result lies in a box-shaped
     * shell around start rather than at a fixed distance.
     */
    private Vec3d randomPosition( Random rand, Vec3i start, double minDistance, double maxDistance ) {
        double x = start.x + nextDelta(rand, minDistance, maxDistance);
        double y = start.y + nextDelta(rand, minDistance, maxDistance);
        double z = start.z + nextDelta(rand, minDistance, maxDistance);
        return new Vec3d(x, y, z);
    }

    /**
     * Same as the overload above but with its own y range; the old-style branching passes 0 and
     * 20, which gives vertical offsets of up to 20 either way.
     */
    private Vec3d randomPosition( Random rand, Vec3i start, double minDistance, double maxDistance, double yMinDistance, double yMaxDistance ) {
        double x = start.x + nextDelta(rand, minDistance, maxDistance);
        double y = start.y + nextDelta(rand, yMinDistance, yMaxDistance);
        double z = start.z + nextDelta(rand, minDistance, maxDistance);
        return new Vec3d(x, y, z);
    }

    @Override
    public void accept( Workspace workspace ) {
        Vec3i workspaceOrigin = workspace.getOrigin(null);

        log.info("Adding cave networks to workspace:" + workspace + "workspaceOrigin:" + workspaceOrigin);

        String name = String.format("Cave generation: %d, %d", workspaceOrigin.x, workspaceOrigin.z);
        ProgressTracker progress = ProgressTrackers.openTracker(name);
        try {
            // Progress only counts the tiles of the center sedectile.
            int progressMax = 256;
            // 16 by 16 tiles make up one sedectile, hence 256.
            progress.setMax(progressMax);

            int xs, zs;

            // Visits the center sedectile (0,0) and its eight neighbours, generating only those
            // neighbour tiles that touch the center.
            for( xs = -1; xs <= 1; xs++ ) {
                for( zs = -1; zs <= 1; zs++ ) {
                    Sedectile sedectile = workspace.getSedectile(xs, zs);
                    SedectileId id = sedectile.getSedectileId();
                    log.info( "----Generating caves for:" + id.getWorld(null) + "   xs:" + xs + "  zs:" + zs + "  origin:" + workspaceOrigin );

                    if( id.getId() == 0 )
                        log.info("Where are we?", new Throwable("stack trace"));

                    // A complete sedectile is skipped as a whole, without looking at its tile
                    // bits.
                    if( sedectile.isComplete() ) {
                        log.info("CaveTileFunction Skipping already generated sedectile:" + id );
                        continue;
                    }

                    long start = System.nanoTime();

                    Vec3i sedectileOrigin = id.getWorld(null);

                    // Fetch the existing tile bits
                    BitSet tileBits = sedectile.getGenerationState(CaveNetwork.class, new BitSet(256));
                    // And write it back out just to make sure new sedectiles don't 
                    // make new bitsets that aren't recorded.
                    sedectile.setGenerationState(CaveNetwork.class, tileBits);
                    log.info("---- existing tileBits:" + tileBits);

                    // Neighboring sedectiles only get their row or column
                    // of tiles that borders the center sedectile.
                    int txStart = 0;
                    int txEnd = 16;

                    // A west neighbour (xs -1) takes only its last column, tx 15, and an east one
                    // only tx 0; the z ranges below work the same way, so a corner neighbour
                    // yields a single tile, e.g. xs -1 with zs 1 gives tx 15, tz 0.
                    if( xs < 0 ) {
                        txStart = 15;
                    } else if( xs > 0 ) {
                        txEnd = 1;
                    }

                    int tzStart = 0;
                    int tzEnd = 16;

                    if( zs < 0 ) {
                        tzStart = 15;
                    } else if( zs > 0 ) {
                        tzEnd = 1;
                    }

                    for( int tx = txStart; tx < txEnd; tx++ ) {
                        for( int tz = tzStart; tz < tzEnd; tz++ ) {
                            
                            // Tiles are 1024 world units square; y stays at the sedectile origin.
                            int x = tx * 1024;
                            int z = tz * 1024;

                            TileId tileId = TileId.fromWorld(sedectileOrigin.x + x, sedectileOrigin.y + 0, sedectileOrigin.z + z);

                            // Bits are row-major with z as the row, so tile tx 3, tz 2 is bit 35.
                            int bitIndex = tz * 16 + tx; 
                            // A set bit means the tile was already generated, possibly earlier as
                            // a neighbour tile; the center still counts such tiles toward
                            // progress.
                            if( tileBits.get(bitIndex) ) {
                                log.info("Skipping cave generation for:" + tileId.getWorld(null));
                                if( xs == 0 && zs == 0 )
                                    progress.increment();
                                continue;
                            }

                            // The bit is set before generateCaves runs, so a tile that throws is
                            // still recorded as generated.
                            tileBits.set(bitIndex);

                            log.info("Generating caves for:" + tileId.getWorld(null));

                            // Generate the cave network
                            generateCaves(workspace, tileId);

                            if( xs == 0 && zs == 0 )
                                progress.increment();
                        }
                    }

                    long end = System.nanoTime();

                    log.info(String.format("Generated caves for %s in %.03f ms", id.getWorld(null).toString(), (end-start)/1000000.0));

                    log.info("---- updated tileBits:" + tileBits);
                }
            }
        } finally {
            // Runs whether or not generation throws.
            progress.close(true);
        }
    }

    /**
     * Turns one tunnel edge into subtractive line influencers, either a single line or a chain of
     * jittered segments. The count is 1 for lengths up to edgeSplit, otherwise 1 plus a random
     * number below length/edgeSplit, so a 23-unit edge gives 1 to 4 segments. The inner radius is
     * the edge radius and the outer adds up to edgeRoughness, both truncated to ints.
     */
    protected void buildLinePath( Random rand, CaveEdge edge ) {
        Vec3d start = edge.getEnd1().getPoint().toVec3d();
        Vec3i end = edge.getEnd2().getPoint();

        // If this was a rock solid line we'd just have a line...
        // but it's something of a cavern, so split it into segments.
        Vec3d dir = end.toVec3d().subtractLocal(start);
        double length = dir.length();
        int count;
        if( length <= edgeSplit )
            count = 1;
        else
            count = 1 + rand.nextInt((int)(length / edgeSplit));

        // Something fatter or roughly like the graph edge
        double inner = edge.getRadius();
        double outer = inner + rand.nextDouble() * edgeRoughness;

        if( count == 1 ) {
            edge.setInfluencers(new LineInfluencer(edge.getEnd1().getPoint(), end, (int)inner, (int)outer, Influencer.TYPE_SUBTRACT, 128, 1));
            return;
        }


        if( length/count < 2 )
            log.warn("Going to end up making null lines.");

        // dir becomes one segment's step, so segment i ends at start plus i steps.
        dir.multLocal(1.0/count);

        Influencer[] influencers = new Influencer[count];
        Vec3d last = start;
        for( int i = 1; i <= count; i++ ) {
            Vec3d v1 = last;
            Vec3d v2 = start.add(dir.x * i, dir.y * i, dir.z * i);
            // Only interior joints are jittered; the last segment ends exactly at end2.
            if( i < count ) {
                double dx = minSplitOffset + rand.nextDouble() * splitRange;
                double dy = minSplitOffset + rand.nextDouble() * splitRange;
                double dz = minSplitOffset + rand.nextDouble() * splitRange;
                v2.x += dx;
                v2.y += dy;
                v2.z += dz;
            }
            Vec3i vi1 = v1.floor();
            Vec3i vi2 = v2.floor();
            // A segment that floors to a single voxel leaves its array slot null and does not
            // advance last, so the next segment starts from the same point; null slots are skipped
            // when influencers are gathered.
            if( !vi1.equals(vi2) ) {
                influencers[i-1] = new LineInfluencer(vi1, vi2, (int)inner, (int)outer, Influencer.TYPE_SUBTRACT, 128, 1);
                last = v2;           
            }
       }

        edge.setInfluencers(influencers);
    }

    /**
     * Finds entities whose MapMarker carries this tile's id and the cave-system type and that also
     * have SpawnPosition and Name. applyChanges fills the set, which is then copied into a HashSet
     * the caller may consume and released. getStringId with true registers the type string if it
     * is not yet known.
     */
    protected Set<Entity> findCaveSystemEntities( TileId tileId ) {
        ComponentFilter<MapMarker> tileFilter = Filters.fieldEquals(MapMarker.class, "tileId", tileId.getId());
        int typeId = ed.getStrings().getStringId("cave-system", true);
        ComponentFilter<MapMarker> typeFilter = Filters.fieldEquals(MapMarker.class, "typeId", typeId);
        ComponentFilter<MapMarker> filter = Filters.and(MapMarker.class, tileFilter, typeFilter);

        EntitySet entities = ed.getEntities(filter,MapMarker.class, SpawnPosition.class, Name.class);
        entities.applyChanges();

        Set<Entity> results = new HashSet<>(entities); 
        
        entities.release();
 
        return results;
    }

    /**
     * Returns the entity whose floored spawn location equals pos and removes it from entities, so
     * it cannot match a second seed and is not later deleted as stale. With no match it creates an
     * entity with a spawn position, a Caves name and a size-10 cave-system marker at pos.
     */
    protected EntityId getCaveSystemEntity( Set<Entity> entities, Vec3i pos ) {

        log.info("Get cave system at:" + pos);

        for( Iterator<Entity> it = entities.iterator(); it.hasNext(); ) {
            Entity e = it.next();            
            SpawnPosition spawn = e.get(SpawnPosition.class);
            if( spawn.getLocation().floor().equals(pos) ) {
                // Use it then
                log.info("Found existing cave system:" + e.getId());
                it.remove();
                return e.getId(); 
            }
        }

        // Else create a new one
        EntityId result = ed.createEntity();
        log.info("Created cave system:" + result);

        ed.setComponents(result, new SpawnPosition(GameConstants.PHYSICS_GRID, pos.toVec3d()),
                             new Name("Caves:" + result.getId()),
                             MapMarker.create(worldEntity, "cave-system", 10, pos.toVec3d(), ed));
                                    
        return result;
    }

    /**
     * True when the top of the point's outer sphere rises above the fractal elevation at its x and
     * z; e.g. center y 50 with outer radius 8 against elevation 55 gives 58 > 55.
     */
    protected boolean isAboveSurface( PointInfluencer point ) {
        // FIXME: todo, we need some function on the world fractal
        // that tells us where surface will be if not under water or
        // where the waterline will be if underwater.
        Vec3i center = point.getPoint();
        double elevation = worldFractal.getElevation(center.x, center.z);
        if( center.y + point.getOuterRadius() > elevation )
            return true;
        return false;
    }

    /**
     * Builds the whole cave graph for one tile and adds it as a CaveNetwork feature. All steps
     * share one Random, so each draw shifts every later one: reordering or adding draws changes
     * all caves of the tile, along with the seed positions that existing entities are matched
     * against.
     */
    protected void generateCaves( Workspace workspace, TileId tileId ) {

        Vec3i origin = tileId.getWorld(null);

        // We can't generate the same entities twice and we're not
        // locking anything down... so we pull whatever caves
        // have MapMarker records pointed at this tile.
        Set<Entity> entities = findCaveSystemEntities(tileId);

        // Surface nodes per cave system, used to size the
        // marker metadata.  
        Multimap<Long,CaveNode> surfaceMap = MultimapBuilder.hashKeys().arrayListValues().build();

        CaveGraph graph = new CaveGraph();

        // The same seed and tile id give the same sequence of draws, which lets regenerated seeds
        // land on the positions of existing cave-system entities.
        Random rand = new Random(seed + tileId.getId());

        List<CaveNode> seeds = new ArrayList<>();
        // 1 to 4 near-surface seeds plus 0 to 3 deep ones, so 1 to 7 seeds in all; cavernous lies
        // in [2, 3).
        int aboveGround = 1 + rand.nextInt(4);
        int seedCount = aboveGround + rand.nextInt(4);
        double cavernous = rand.nextDouble() + 2;

        for( int i = 0; i < seedCount; i++ ) {
            // Seeds fall anywhere in the 1024 by 1024 tile, with radius in [2, 14).
            double vx = origin.x + rand.nextDouble() * 1024.0;
            double vz = origin.z + rand.nextDouble() * 1024.0;
            double radius = minCaveRadius + rand.nextDouble() * caveRadiusRange;
            int elev = (int)worldFractal.getElevation(vx, vz);
            double vy;
            // Surface seeds sit within half a radius of the terrain height; deep seeds lie between
            // minCaveElevation and the elevation plus minCaveElevation, e.g. an elevation of 80
            // gives y in [12, 92).
            if( aboveGround > 0 ) {
                vy = elev + rand.nextDouble() * radius - radius * .5;
                aboveGround--;
            } else {
                vy = rand.nextDouble() * elev + minCaveElevation;
            }

            Vec3i v = new Vec3i( (int)vx, (int)vy, (int)vz );

            // Matching uses the point before the minNodeElevation clamp below.
            EntityId systemId = getCaveSystemEntity(entities, v);

            CaveNode node = new CaveNode( systemId.getId(), v, radius, 0 );
            if( node.getPoint().y < minNodeElevation )
                node.getPoint().y = minNodeElevation;
            graph.addNode(node);
            seeds.add(node);
        }

        // Remove stale cave systems that weren't refreshed just now
        if( !entities.isEmpty() ) {
            for( Entity e : entities ) {
                log.info("Removing state cave system entity:" + e);
                ed.removeEntity(e.getId());
            }
        }

        // Keep branching until we're out of branch seeds
        while( !seeds.isEmpty() ) {
            // Pull one off at a time
            CaveNode seed = seeds.remove(0);

            // Past the depth limit a node keeps its incoming edge but gets no sphere and no
            // children.
            if( seed.getDepth() > maxCaveBranchDepth ) {
                seed.setInfluencer(NULL_POINT);
                continue;
            }

            double maxRadius = seed.getRadius();

            // See if it generates more points
            int count = 0; 

            // Want to make sure big tunnels have a chance of
            // generating forks
            if( maxRadius < 4 ) {
                double chance = rand.nextDouble();
                if( chance < .5 )
                    count = 0;
                else if( chance < .75 )
                    count = 1;
                else
                    count = 2;
            } else if( maxRadius < 10 ) {
                count = rand.nextInt(4);
            } else {
                // Give good chance of too-big caves to branch off a bunch of caves.
                count = rand.nextInt(8);

                // And keep them smaller
                maxRadius = splitRadius;
            }

            // Make sure shallow branches have an edge
            if( seed.getDepth() < 2 && count == 0 )
                count = 4;

            for( int i = 0; i < count; i++ ) {
                // Tunnel radius in [minCaveRadius, maxRadius) and length in [0, maxCaveLength).
                double tunnelRadius = minCaveRadius + rand.nextDouble() * (maxRadius - minCaveRadius);
                double length = rand.nextDouble() * maxCaveLength;

                // Make sure smaller caves still branch to big stuff now and then
                double newRadius = seed.getRadius();
                // A seed under radius 5 has an even chance of scaling its child's range by
                // cavernous; radius 4 times 2.5 lets the child node reach up to 10.
                if( newRadius < 5 ) {
                    double chance = rand.nextDouble();
                    if( chance < .5 )
                        newRadius *= cavernous;
                }

                double nodeRadius = minCaveRadius + rand.nextDouble() * (newRadius - minCaveRadius);

                Vec3i end;
                if( newStyle ) {
                    // Normalized Gaussian triples give directions spread uniformly over the
                    // sphere.
                    double x = rand.nextGaussian();
                    double y = rand.nextGaussian();
                    double z = rand.nextGaussian();
                    // Places the child center at least the seed radius plus the tunnel radius
                    // away, and at least 2 units away.
                    length = Math.max(length, seed.getRadius() + tunnelRadius);
                    if( length < 2 )
                        length = 2;  // have to make a valid dir
                    Vec3d dir = new Vec3d(x, y, z).normalizeLocal();
                    dir.multLocal(length);
                    end = seed.getPoint().toVec3d().add(dir).floor();

                    // Reflect the direction off the minimum elevation and,
                    // most of the time, off the surface
                    if( end.y < minNodeElevation ) {
                        dir.y *= -1;
                        end = seed.getPoint().toVec3d().addLocal(dir).floor();
                    } else if( reflectSurface ) {
                        double elevation = worldFractal.getElevation(end.x, end.z);
                        // The surface bounce needs the child sphere to reach the terrain and the
                        // mirrored end, seed y minus dir.y, to stay above minNodeElevation; it
                        // then happens with probability 1 - surfaceChance, 90% by default.
                        if( end.y + nodeRadius >= elevation && seed.getPoint().y - dir.y > minNodeElevation ) {
                            double roll = rand.nextDouble();
                            if( roll > surfaceChance ) {
                                dir.y *= -1;
                                end = seed.getPoint().toVec3d().addLocal(dir).floor();
                            }
                        }
                    }
                    // Mirroring can still land low, so y is clamped again.
                    if( end.y < minNodeElevation )
                        end.y = minNodeElevation;
                } else {
                    // Old style: x and z are offset by between the seed radius plus the tunnel
                    // radius and length, and y by up to 20 either way.
                    end = randomPosition( rand, seed.getPoint(), 
                                          seed.getRadius() + tunnelRadius, 
                                          length, 0, 20 ).floor();

                    // min elevation so no mole people out there
                    if( end.y < minNodeElevation )
                        end.y = minNodeElevation;

                }
                // extend creates a child one level deeper whose radius is the tunnel radius;
                // setRadius below replaces that with the separately drawn nodeRadius.
                CaveEdge edge = seed.extend(end, tunnelRadius);
                // A zero-length edge aborts the whole tile with an exception.
                if( edge.getEnd1().getPoint().equals(edge.getEnd2().getPoint()) ) {
                    throw new IllegalArgumentException("Endpoints are invalid:" + edge);
                }
                CaveNode node = edge.adjacent(seed);
                node.setRadius(nodeRadius);
                graph.addEdge(edge);
                seeds.add(node);
           }
        }
 
        // Finalize the graph... for now as nodes and lines
        for( CaveNode node : graph.getNodes() ) {
            if( node.getInfluencer() == NULL_POINT ) {
                // Too deep to be generated
                node.setInfluencer(null);
                continue;
            }
            // Node spheres get an outer radius up to nodeRoughness beyond the inner one, both
            // truncated to ints.
            double inner = node.getRadius();
            double outer = inner + rand.nextDouble() * nodeRoughness;
            node.setInfluencer(new PointInfluencer(node.getPoint(), (int)inner, (int)outer, Influencer.TYPE_SUBTRACT, 128, 1));
        } 

        // This runs before gorges are added, so gorge edges never get line paths.
        for( CaveEdge edge : graph.getEdges() ) {
            if( edge.getInfluencers() == null ) {
                buildLinePath(rand, edge);
            }
        }

        // Add some random gorges
        int gorgeCount = 2 + rand.nextInt(5);
        List<CaveNode> nodes = new ArrayList<>(graph.getNodes());
        for( int i = 0; i < gorgeCount && !nodes.isEmpty(); i++ ) {
            // Randomly pick one of the existing nodes from the cave
            // network and start a gorge seed out of the side of it.
            int index = rand.nextInt(nodes.size());
            CaveNode start = nodes.remove(index);
            
            // The point is cloned so the z shift, 2 to 13 units, does not move the start node.
            Vec3i point = start.getPoint().clone();
            point.z += (int)(minCaveRadius + rand.nextDouble() * caveRadiusRange);
            // A gorge root's radius is the maxGorgeExtend length budget used by the loop below;
            // the seeds list, drained by the tunnel loop, is reused here.
            CaveNode seed = new CaveNode(start.getCaveSystemId(), point, maxGorgeExtend, 0);
            seeds.add(seed);
            // This zero-radius link edge never gets influencers, so it only joins the gorge to the
            // tunnel graph and carves nothing; gorge nodes get no point influencers either.
            graph.addEdge(new CaveEdge(start, seed, 0));
        }

        // Keep branching until we're out of branch seeds
        while( !seeds.isEmpty() ) {
            // Pull one off at a time
            CaveNode seed = seeds.remove(0);

            // Same breadth-first draining as the tunnels; roots split in two and later nodes
            // continue singly.
            if( seed.getDepth() > maxGorgeBranchDepth )
                continue;

            int split = 1;
            if( seed.getDepth() == 0 )
                split = 2;
                     
            Vec3i base = seed.getPoint();
            // One wall height in [16, 40) is shared by every branch from this node.
            double height = minGorgeHeight + rand.nextDouble() * gorgeHeightRange;

            for( int i = 0; i < split; i++ ) {

                // Create a random directional vector and normalize it
                // so that it can be scaled to the length we want.
                Vec3d dir = randomPosition(rand, new Vec3i(), -1, 1);
                dir.normalizeLocal();

                double max = seed.getRadius();
                if( max < 4 ) {
                    double chance = rand.nextDouble();
                    if( chance < .5 )
                        max *= cavernous;
                }
            
                double inner = minGorgeRadius + rand.nextDouble() * gorgeRadiusRange;
                double outer = inner + rand.nextDouble() * gorgeRoughness;
                // Length runs from lengthMin to lengthMin plus lengthRange: a root with budget 40
                // gives [12, 40), and an unscaled budget of 3 gives [5, 6), so a wall is at least
                // 5 long.
                double lengthMin = Math.max(5, max * .3);
                double lengthRange = Math.max(1, max - lengthMin);
                double length = lengthMin + rand.nextDouble() * lengthRange;
                Vec3i loc = base.toVec3d().addLocal(dir.mult(length)).floor();
                // Keeps the gorge end from dropping below minGorgeRadius.
                loc.y = Math.max((int)minGorgeRadius, loc.y);
                // The child's budget is below this branch's length; the child branches further
                // only if its budget exceeds 2, and never beyond maxGorgeBranchDepth.
                double nextMax = rand.nextDouble() * length;
                CaveNode end = new CaveNode(seed.getCaveSystemId(), loc, nextMax, seed.getDepth() + 1);
                CaveEdge edge = new CaveEdge(seed, end, (int)inner);
                graph.addEdge(edge);

                // A branch that floors back onto its base still gets an edge but no wall.
                if( !base.equals(loc) ) {
                    WallInfluencer wall = new WallInfluencer(base, loc, (int)height, (int)inner, (int)outer, Influencer.TYPE_SUBTRACT, 128, 1);
                    edge.setInfluencers(wall);
                } else {
                    log.warn("Skipping wall influencer with same start and end:" + loc);
                }

                if( nextMax > 2 ) {
                    seeds.add(end);
                }
            }
        }

        // Gathers all geometry into one feature keyed by class and tile id; nodes without an
        // influencer, either too deep or gorge nodes, add nothing.
        CaveNetwork caves = new CaveNetwork(FeatureId.create(CaveNetwork.class, tileId.getId()));
        for( CaveNode node : graph.getNodes() ) {
            PointInfluencer influencer = node.getInfluencer();
            if( influencer == null )
                continue;
            caves.addInfluencer(influencer);

            // Find the nodes that are likely above a surface void
            if( isAboveSurface(influencer) )
                surfaceMap.put(node.getCaveSystemId(), node);
        }

        for( CaveEdge edge : graph.getEdges() ) {
            Influencer[] influencers = edge.getInfluencers();
            // Edge arrays may be null or hold null slots left by skipped segments.
            if( influencers != null ) {
                for( Influencer i : influencers ) {
                    if( i != null ) {
                        caves.addInfluencer(i);
                    }
                }
            }
        }

        // Save any entity metadata for the surfaceMap
        for( Long id : surfaceMap.keySet() ) {

            // Size is 10 plus one per ten surface nodes, capped at 40: 57 nodes give 15 and 400 or
            // more give 40. Systems with no surface node keep their marker size.
            int count = surfaceMap.get(id).size();
            EntityId entity = new EntityId(id);
            // A system whose marker is gone is logged and left unchanged.
            MapMarker marker = ed.getComponent(entity, MapMarker.class);
            if( marker == null ) {
                log.error("No marker for known cave entity:" + entity);
                continue;
            }
    
            // The surface node count is a rough measure of the cave size.
            count = count / 10;
            count += 10;
            if( count > 40 )
                count = 40;
            // The resized marker is written back with setComponent to update the entity.
            marker = marker.changeSize(count);
            log.info("marker for:" + entity + "  size:" + marker.getSize()); 
            ed.setComponent(entity, marker);
        }

        workspace.addFeature(caves);
    }
}
