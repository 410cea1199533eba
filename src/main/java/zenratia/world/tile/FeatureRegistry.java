/*
 * Stores and fetches Feature objects by FeatureId through an inner SpoolingObjectDb subclass kept
 * under a root directory. getFeature and updateFeature hand off to that database, and initialize
 * and terminate forward its lifecycle calls. Each feature is saved in its own file. The file holds
 * one raw marker byte, then a gzip stream, and inside that stream an int version followed by the
 * Java-serialized feature. Loading checks both the marker and the version before it deserializes.
 */
package zenratia.world.tile;

import com.simsilica.mworld.db.SpoolingObjectDb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureRegistry {
 
    static Logger log = LoggerFactory.getLogger(FeatureRegistry.class);

    /**
     * Single spooling store that every lookup and update in this class goes through.
     */
    private FeatureDb featureDb;
 
    public FeatureRegistry( File root ) {
        featureDb = new FeatureDb(root);
    }
 
    public void initialize() {
        featureDb.initialize();
    }
    
    public void terminate() {
        featureDb.terminate();
    }
    
    /**
     * Fetches by id and casts to the requested class. A stored feature of another class throws
     * ClassCastException, and a null result passes through the cast as null.
     */
    public <T extends Feature> T getFeature( FeatureId<T> id, Class<T> type ) {
        Feature feature = featureDb.get(id);
        return type.cast(feature);        
    }
    
    /**
     * The key is taken from the feature's own id, so getFeatureId must already return the id it
     * should be stored under.
     */
    public void updateFeature( Feature feature ) {
        featureDb.update(feature.getFeatureId(), feature);        
    }

    private class FeatureDb extends SpoolingObjectDb<FeatureId,Feature> {
    
        /**
         * Written as a raw byte ahead of the gzip stream and compared on every load, so a file
         * without it is rejected before any decompression.
         */
        private byte zipMarker = 0x42;
        /**
         * Written as the first int inside the compressed stream; a load that reads any other value
         * fails instead of deserializing.
         */
        private int version = 0;
        private File root;
        
        public FeatureDb( File root ) {
            super("Features");
            this.root = root;
        }
 
        /**
         * The id is written as 8 hex digits and split into two 3-digit directory levels, so id
         * 0x1234abcd of a feature type Type is stored at features/123/4ab/1234abcd.Type.
         */
        protected File getFile( FeatureId key ) {
            String id = String.format("%08x", key.getId());
            String part1 = id.substring(0, 3);
            String part2 = id.substring(3, 6);
            String type = key.getType().getSimpleName();
            File result = new File(root, "features/" + part1 + "/" + part2 + "/" + id + "." + type);
            // Creates the two directory levels so the FileOutputStream in createOutputStream can
            // open the file. This also runs on loads.
            if( !result.getParentFile().exists() ) {
                result.getParentFile().mkdirs();
            }
            return result;
        }

        protected ObjectOutputStream createOutputStream( File f ) throws IOException {
            FileOutputStream fOut = new FileOutputStream(f);
            // The marker goes straight to the file stream before the gzip wrapper exists, so it
            // stays uncompressed. Closing the returned stream closes the whole chain and finishes
            // the gzip data.
            fOut.write(zipMarker);
            BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fOut));
            return new ObjectOutputStream(bos);
        }

        protected ObjectInputStream createInputStream( File f ) throws IOException {
            FileInputStream fIn = new FileInputStream(f);
            try {
                // read returns -1 on an empty file, which also fails the marker check.
                int marker = fIn.read();
                if( marker != zipMarker ) {
                    throw new RuntimeException("Marker mismatch in:" + f + 
                                               " Expected:" + zipMarker + " Found:" + marker );
                }
                BufferedInputStream bin = new BufferedInputStream(new GZIPInputStream(fIn));
                return new ObjectInputStream(bin);
            } catch( IOException | RuntimeException e ) {
                // The caller never receives a stream here, so the file handle is closed before
                // rethrowing.
                fIn.close();
                throw e;
            }
       }
 
        @Override
        protected void storeObject( FeatureId key, Feature value ) {
            try {
                File f = getFile(key);
                log.info("Writing:" + f);
                try( ObjectOutputStream out = createOutputStream(f) ) {
                    out.writeInt(version);
                    out.writeObject(value);
                }
            } catch( IOException e ) {
                throw new RuntimeException("Error storing value for:" + key, e);
            }
        }
        
        /**
         * A missing file gives null rather than an error. The marker and version mismatches are
         * RuntimeExceptions, which the catch below does not intercept, so they propagate with
         * their own messages.
         */
        @Override
        protected Feature loadObject( FeatureId key ) {
            File f = getFile(key);
            log.info("loading:" + f + "  exists?" + f.exists());
            if( !f.exists() )
                return null;
            try {
                try( ObjectInputStream in = createInputStream(f) ) {
                    int fileVersion = in.readInt();
                    if( fileVersion != version ) {
                        throw new RuntimeException("Version mismatch for:" + key 
                                                 + " read:" + fileVersion + " expected:" + version);
                    }
                    // Throws ClassCastException if the file holds a serialized object that is not
                    // a Feature.
                    return (Feature)in.readObject();
                }
            } catch( ClassNotFoundException | IOException e ) {
                throw new RuntimeException("Error reading value for:" + key + " from:" + f);
            }       
       }
    }   
}
