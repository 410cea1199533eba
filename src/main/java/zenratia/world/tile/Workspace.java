package zenratia.world.tile;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.db.ObjectDb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Represents a cluster of sedectiles centered at a particular point in
 *  the world.  In order to provide consistent access and also support
 *  sedectile corner smoothing etc. a workspace will (probably) automatically
 *  lock and write back sedectiles after each group of editing operations.
 *  However, using the Workspace also allows the underlying Sedectile objects
 *  to be shared between threads as long as they use different workspaces.  This
 *  could eventually be made safe by introducing locking.
 *
 *  <p>While it should specify the actual workspace parameters to the Sedectile
 *  enough to do the work, the world parameters are currently still taken from
 *  Terrain in order to make it easier to blend in with an existing ecosystem
 *  of support code (diagnostics, etc.).</p>
 */
public class Workspace {
    static Logger log = LoggerFactory.getLogger(Workspace.class);

    /**
     * Indexed [x][z] by the position within the 5x5 workspace, with 0..4 running from the -2 to
     * the +2 offset.
     */
    private static final int IN_FLAGS[][] = new int[5][5];
    private static final int OUT_FLAGS[][] = new int[5][5];
    static {
        // Build the direction flags
        for( int x = 0; x < 5; x++ ) {
            for( int z = 0; z < 5; z++ ) {
                // We build the direction masks from all 8-neighbors
                // Except that we need out-flags to remove both the sedectile
                // corner sides as well as the neighbor side.
                // In-flags are just those inside the sedectile (corner regions
                // would need to be considered for more normal 9x9-neighbor
                // sedectile adjacency)
                // In other words... out-flags get used to indicate how to
                // block the sedectile but in-flags get used to indicate how
                // the sedectile might be connected to its neighbors.
                int inFlags = 0;
                int outFlags = 0;

                // I'm sure there is some fancy bit trickery to remove this
                // but my head... hurts.
                boolean isBorder = (x == 0 || x == 5-1)
                                    && (z == 0 || z == 5-1);

                for( int i = -1; i <= 1; i++ ) {
                    for( int j = -1; j <= 1; j++ ) {
                        // Skip ourselves
                        if( i == 0 && j == 0 ) {
                            continue;
                        }

                        // Make sure our target is still within even the
                        // workspace constraint... also known as the region
                        // constraint.
                        int nx = x + i;
                        if( nx < 0 || nx >= 5 ) {
                            continue;
                        }
                        int nz = z + j;
                        if( nz < 0 || nz >= 5 ) {
                            continue;
                        }

                        // Find the direction index
                        boolean isNeighborSeedArea = nx > 0 && nx < 5-1
                                && nz > 0 && nz < 5-1;
                        int dirMask = Sedectile.getDirMask(i, j);
                        if( isNeighborSeedArea ) {
                            inFlags |= dirMask;
                        }
                        // Every non-corner cell gets out-flags for each neighbor that lies inside
                        // the grid, while the corners get none.
                        if( !isBorder ) {
                            outFlags |= dirMask;
                        }
                    }
                }
                OUT_FLAGS[x][z] = outFlags;
                IN_FLAGS[x][z] = inFlags;
            }
        }
    }

    private FeatureRegistry features;
    private ObjectDb<SedectileId, Sedectile> sedectileDb;
    private Sedectile center;
    private int radius;
    private int size;
    private Sedectile[] sedectiles;

    public Workspace( Sedectile center, int radius,
                      FeatureRegistry features,
                            // Note: we could abstract this if we decide that
                      // sedectiles should be sent across the wire or otherwise
                      // required to exist in both server- and client-side
                      // in-memory databases.
                      ObjectDb<SedectileId, Sedectile> sedectileDb ) {
        this.features = features;
        this.sedectileDb = sedectileDb;
        this.center = center;
        this.radius = radius;
        // For example, a radius of 2 gives a size of 5 and 25 sedectiles.
        this.size = radius * 2 + 1;

        this.sedectiles = new Sedectile[size * size];
        // Indexes are offsets from the center, so (0,0) maps to the middle slot.
        this.sedectiles[index(0, 0)] = center;

        Vec3i centerLoc = center.getSedectileId().getWorld(null);

        // Populate the neighbors
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                // Skip the center
                if( x == 0 && z == 0 ) {
                    continue;
                }

                // The neighbors are 16384 world units apart along x and z, and y is unchanged.
                Vec3i local = centerLoc.add(x * 16384,
                                            0,
                                            z * 16384);
                SedectileId nId = SedectileId.fromWorld(local);
                Sedectile neighbor = sedectileDb.get(nId);
                sedectiles[index(x, z)] = neighbor;
            }
        }
    }

    public int getRadius() {
        return radius;
    }

    public int getSize() {
        return size;
    }

    /**
     * Takes x and z as offsets in -radius..radius and returns a row-major slot. With radius 2,
     * index(-2,-2)=0 and index(2,2)=24.
     */
    private int index( int x, int z ) {
        return (z + radius) * size + (x + radius);
    }

    public Sedectile getSedectile( int x, int z ) {
        return sedectiles[index(x, z)];
    }

    public Vec3i getOrigin( Vec3i target ) {
        return center.getSedectileId().getWorld(target);
    }

    /**
     *  Adds a feature to every sedectile in the workspace, including
     *  border sedectiles.  (At the moment there are no border sedectiles but
     *  they will eventually be there to support far view.)  If the feature
     *  is not a region-based feature then the feature will only be added to
     *  the center sedectile.  This is not yet supported.
     *  Returns true if the feature was added to any of the workspace sedectiles.
     */
    public <T extends Feature> boolean addFeature( Feature<T> feature ) {

        // The feature is offered to every sedectile, and each sedectile decides whether it accepts
        // it.
        int count = 0;
        for( Sedectile sedectile : sedectiles ) {
            if( sedectile != null && sedectile.addFeature(feature) ) {
                count++;
            }
        }

        // Even if the individual sedectiles couldn't be modified, the feature
        // should probably still be indexed.
        features.updateFeature(feature);

        return count > 0;
    }

    /**
     *  Adjusts the in-flags and out-flags for connectivity within the
     *  workspace and then writes all of the sedectiles back to the db.  After
     *  this call is complete, this workspace should no longer be used.  If we
     *  implement the database, locking, etc. then this will release the
     *  lock on each of the sedectiles.
     */
    public void close() {

        // Compute all of the in-flags and out-flags
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                // The loop runs over grid positions 0..size-1, which are turned into center
                // offsets for the lookup. The flag tables are 5x5, so this only works for a radius
                // of 2.
                Sedectile sedectile = getSedectile(x - radius, z - radius);
                if( sedectile == null ) {
                    continue;
                }
                sedectile.setInFlags(IN_FLAGS[x][z]);
                sedectile.setOutFlags(OUT_FLAGS[x][z]);
            }
        }

        // For the moment we will write them all back but later we may only
        // write back the ones that were locked.
        for( Sedectile sedectile : sedectiles ) {
            if( sedectile != null ) {
                sedectileDb.update(sedectile.getSedectileId(), sedectile);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[center:" + center.getSedectileId() + "]";
    }
}
