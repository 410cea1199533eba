/*
 * Serves sedectiles through an in-memory cache and builds incomplete ones the first time they are
 * loaded. A cache miss calls loadSedectile, which reads the sedectile from the file-backed
 * SedectileDb, or gets a new empty one when no file exists. If it is not complete, loadSedectile
 * builds a Workspace of radius 2 around it, passes the workspace to each function in the order
 * they were added, then closes it. initialize must be called once before use and terminate after;
 * together they start and stop the feature registry, the db and any functions that implement
 * Initializer or AutoCloseable.
 */
package zenratia.world.tile;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.db.SpoolingObjectDb;
import com.simsilica.mworld.tile.Initializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SedectileManager {
    static Logger log = LoggerFactory.getLogger(SedectileManager.class);

    private FeatureRegistry features;
    private SedectileDb sedectileDb;

    /**
     * Functions in the order they run on each new workspace; add to it only through
     * addWorkspaceFunction so the cached array is dropped.
     */
    private List<WorkspaceFunction> sedectileFunctions = new ArrayList<>();
    /**
     * Array snapshot of sedectileFunctions, built lazily by getFunctions; null means it must be
     * rebuilt.
     */
    private WorkspaceFunction[] functionArray;

    private boolean initialized;

    /**
     * Keyed by sedectile id; misses are filled by loadSedectile.
     */
    private LoadingCache<SedectileId, Sedectile> cache;

    public SedectileManager( File root, WorkspaceFunction... functions ) {
        this.features = new FeatureRegistry(root);
        this.sedectileDb = new SedectileDb(root);

        this.sedectileFunctions.addAll(Arrays.asList(functions));

        // The removal listener only logs the entry and its cause, and only when trace logging is
        // enabled.
        this.cache = CacheBuilder.newBuilder()
                .removalListener(new RemovalListener<SedectileId, Sedectile>() {
                    @Override
                    public void onRemoval( RemovalNotification<SedectileId, Sedectile> notification ) {
                        if( log.isTraceEnabled() ) {
                            log.trace("cacheRemoval(" + notification + ") reason:" + notification.getCause());
                        }
                    }
                } )
                .build(new CacheLoader<SedectileId, Sedectile>() {
                    @Override
                    public Sedectile load( SedectileId id ) {
                        return loadSedectile(id);
                    }
                });
    }

    public void addWorkspaceFunction( WorkspaceFunction f ) {
        this.sedectileFunctions.add(f);
        // Drop the cached array so the next getFunctions call includes f.
        functionArray = null;
    }

    /**
     * Throws if called a second time without terminate in between. The features and the db start
     * before any function initializer runs. A function whose initialize throws is logged and
     * skipped, so the rest still start.
     */
    public void initialize() {
        if( initialized ) {
            throw new IllegalStateException("Already initialized");
        }
        log.info("initialize()");
        this.features.initialize();
        this.sedectileDb.initialize();

        // Initialize any workspace functions that require it
        for( WorkspaceFunction f : getFunctions() ) {
            if( f instanceof Initializer ) {
                try {
                    ((Initializer)f).initialize();
                } catch( Exception e ) {
                    log.error("Error closing:" + f, e);
                }
            }
        }
        this.initialized = true;
    }

    /**
     * Mirrors initialize in reverse: functions are closed first, then the db, then the feature
     * registry. A close failure is logged so the remaining functions still close, and afterwards
     * initialize may be called again.
     */
    public void terminate() {
        if( !initialized ) {
            throw new IllegalStateException("Not initialized");
        }
        log.info("terminate()");

        // Shutdown any workspace functions that require it
        for( WorkspaceFunction f : getFunctions() ) {
            if( f instanceof AutoCloseable ) {
                try {
                    ((AutoCloseable)f).close();
                } catch( Exception e ) {
                    log.error("Error closing:" + f, e);
                }
            }
        }

        this.sedectileDb.terminate();
        this.features.terminate();
        this.initialized = false;
    }

    public Sedectile getSedectile(SedectileId id) {
        log.info("getSedectile(" + id + ")");
        // getUnchecked wraps any exception thrown by the loader in an unchecked exception rather
        // than a checked one.
        return cache.getUnchecked(id);
    }

    public FeatureRegistry getFeatures() {
        return features;
    }

    /**
     * Reuses the array until addWorkspaceFunction clears it, so the build loop does not copy the
     * list on every call.
     */
    protected WorkspaceFunction[] getFunctions() {
        if( functionArray != null ) {
            return functionArray;
        }
        this.functionArray = this.sedectileFunctions.toArray(new WorkspaceFunction[0]);
        return functionArray;
    }

    /**
     * A complete sedectile is returned as read. Otherwise the build runs while holding the
     * manager's own lock, so only one workspace is built at a time across all ids.
     */
    protected Sedectile loadSedectile( SedectileId id ) {
        log.info("loadSedectile(" + id + "):" + id.getWorld(null));

        // See if the sedectile needs to be built at all
        Sedectile result = sedectileDb.get(id);
        if( result.isComplete() ) {
            log.info("Sedectile is already complete:" + id);
            return result;
        }

        synchronized( this ) {
            // Check again to avoid any double builds
            if( result.isComplete() ) {
                return result;
            }

            log.info("Building sedectile with new workspace centered on:" + id + "  loc:" + id.getWorld(null));
            // Radius 2 gives a 5 by 5 grid of sedectiles with this one in the middle; closing the
            // workspace writes every sedectile in the grid back to the db.
            Workspace workspace = new Workspace(result, 2, features, sedectileDb);
            for( WorkspaceFunction f : getFunctions() ) {
                f.accept(workspace);
            }
            workspace.close();
            return result;
        }
    }

    /**
     * Stores each sedectile in its own file under root. Each file holds one raw marker byte,
     * followed by a gzip stream containing an int format version and the serialized Sedectile.
     */
    private class SedectileDb extends SpoolingObjectDb<SedectileId, Sedectile> {
        private File root;
        private byte zipMarker = 'B';
        private int version = 0;

        public SedectileDb( File root ) {
            super("Sedectiles");
            this.root = root;
        }

        /**
         * Maps an id to root/y/x/z/<id>.sedectile using the id's cell; for a cell of (3, 0, -2)
         * the directory is root/0/3/-2. Missing directories are created as a side effect, even
         * when the file is only being read.
         */
        protected File getFile( SedectileId key ) {
            // Build the parent path first
            Vec3i cell = key.getCell(null);

            String path = cell.y + "/" + cell.x + "/" + cell.z;

            File dir = new File(root, path);
            if( !dir.exists() ) {
                dir.mkdirs();
            }

            String name = key.getId() + ".sedectile";
            File result = new File(dir, name);

            if( !result.getParentFile().exists() ) {
                result.getParentFile().mkdirs();
            }
            return result;
        }

        protected ObjectOutputStream createOutputStream( File f ) throws IOException {
            FileOutputStream fOut = new FileOutputStream(f);
            // The marker is written before the gzip wrapper, so it sits uncompressed as the file's
            // first byte.
            fOut.write(zipMarker);
            BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fOut));
            return new ObjectOutputStream(bos);
        }

        /**
         * Any failure before the stream is returned closes the file and rethrows, since the
         * caller's try-with-resources never receives a stream to close. A first byte that differs
         * from the marker, including -1 for an empty file, raises a marker mismatch.
         */
        protected ObjectInputStream createInputStream( File f ) throws IOException {
            FileInputStream fIn = new FileInputStream(f);
            try {
                int marker = fIn.read();
                if( marker != zipMarker ) {
                    throw new RuntimeException("Marker mismatch in:" + f
                            + " Expected:" + zipMarker + " Found:" + marker);
                }

                BufferedInputStream bin = new BufferedInputStream(new GZIPInputStream(fIn));
                return new ObjectInputStream(bin);
            } catch( IOException | RuntimeException e ) {
                fIn.close();
                throw e;
            }
        }

        @Override
        protected void storeObject( SedectileId key, Sedectile value ) {
            try( ObjectOutputStream out = createOutputStream(getFile(key)) ) {
                // The version goes first so loadObject can reject a file written in a different
                // format before deserializing it.
                out.writeInt(version);
                out.writeObject(value);
            } catch( IOException e ) {
                throw new RuntimeException("Error storing value for:" + key, e);
            }
        }

        @Override
        protected Sedectile loadObject( SedectileId key ) {
            File f = getFile(key);
            if( !f.exists() ) {
                // Then we need to create a new object in memory
                return new Sedectile(key);
            }

            try( ObjectInputStream in = createInputStream(f) ) {
                int fileVersion = in.readInt();
                // Any version other than the current one is rejected rather than converted.
                if( fileVersion != version ) {
                    throw new RuntimeException("Version mismatch for:" + key
                                + " read:" + fileVersion
                                + " expected:" + version);
                }
                return (Sedectile)in.readObject();
            } catch( ClassNotFoundException | IOException e ) {
                throw new RuntimeException("Error reading value for:" + key
                        + " from:" + f, e);
            }
        }
    }

}
