/*
 * Fills the base sample data for the 5x5 block of sedectiles around a workspace's origin. For each
 * one, SedectileData.initialize samples the WorldFractal for elevation and packed climate
 * metadata. Sedectiles already at GENERATION_SAMPLES or a higher level are skipped. Each visit,
 * whether skipped or generated, advances a ProgressTracker named after the origin's x and z.
 */
package zenratia.world.tile;

import com.simsilica.es.EntityData;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ProgressTracker;
import com.simsilica.mworld.ProgressTrackers;
import com.simsilica.mworld.SedectileId;

import zenratia.world.WorldFractal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Determines some basic data for sedectiles that 
 *  are otherwise expensive to compute.
 */
public class SedectileDataGenerator implements WorkspaceFunction {

    static Logger log = LoggerFactory.getLogger(SedectileDataGenerator.class);

    /**
     * Sampled by SedectileData.initialize for every sedectile that still needs its base data.
     */
    private WorldFractal worldFractal;
    private EntityData ed;
    private long seed;
 
    public SedectileDataGenerator( WorldFractal worldFractal, long seed, EntityData ed ) {
        this.worldFractal = worldFractal;
        this.ed = ed;
        this.seed = seed;
    }
    
    public void accept( Workspace workspace ) {
        Vec3i workspaceOrigin = workspace.getOrigin(null);      
 
log.info("SedectileDataGenerator resolving sedectile base data for workspace:" + workspace + " origin:" + workspaceOrigin );
        
        String name = String.format("Sedectile generation: %d, %d", workspaceOrigin.x, workspaceOrigin.z);        
        // The finally block below closes this tracker on every exit path, including an exception
        // thrown while generating a sedectile.
        ProgressTracker progress = ProgressTrackers.openTracker(name);
        try {
            int radius = 2; // A radius of 2 will resolve a 5x5 array
            
            int size = workspace.getSize();
            // Each of the 25 loop visits increments progress once, so the count reaches this max
            // only when size is 5, since 5 times 5 is 25.
            int progressMax = size * size;
            progress.setMax(progressMax);  
            
            // xs and zs are offsets from the workspace origin, running from -2 to 2.
            for( int xs = -radius; xs <= radius; xs++ ) {
                for( int zs = -radius; zs <= radius; zs++ ) {
                    // Get a sedectile that we will initialize below.
                    Sedectile sedectile = workspace.getSedectile(xs, zs);
                    
                    // Get the sedectile data that stores the actual elevation,
                    // temperature, soil quality, etc. information.
                    SedectileId id = sedectile.getSedectileId();
                    SedectileData data = sedectile.getSedectileData();
                    // Using >= also skips sedectiles at GENERATION_REGIONS or
                    // GENERATION_SEA_COSTS, so data produced by later stages is not resampled.
                    if( data.getGenerationLevel() >= SedectileData.GENERATION_SAMPLES ) {
log.info("Skipping already generated sedectile:" + id );
                        progress.increment();
                        continue;
                    }
                    
                    long start = System.nanoTime();                                  
                    // World location of this part of the workspace
                    Vec3i world = id.getWorld(null);
                    
                    // Ask the data to initialize itself
                    data.initialize(worldFractal);
                    // The level is set only after initialize returns. If initialize throws, the
                    // level is unchanged and a later run regenerates that sedectile.
                    data.setGenerationLevel(SedectileData.GENERATION_SAMPLES);                    
                    
                    long end = System.nanoTime();
                    // Divides nanoseconds by one million to get milliseconds, so 2,500,000 ns logs
                    // as 2.500 ms.
                    log.info(String.format("Generated data for %s in %.03f ms", world.toString(), (end-start)/1000000.0));
                    progress.increment();
                }
            }
        } finally {
            progress.close(true);
        }
    }
}
