// Stand-in for the maker's voxel world engine: progress of a long generation step, written from this project's callers.
package com.simsilica.mworld;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Counts the steps of one long running job (see ProgressTrackers) and
 *  logs its progress: each step at debug level and every tenth of the
 *  way at info level.
 */
public class ProgressTracker {

    static Logger log = LoggerFactory.getLogger(ProgressTracker.class);

    private final String name;
    private final long start = System.nanoTime();
    private int max;
    private int count;

    ProgressTracker( String name ) {
        this.name = name;
    }

    public synchronized void setMax( int max ) {
        this.max = max;
    }

    /**
     *  Counts one more finished step.
     */
    public synchronized void increment() {
        count++;
        if( log.isDebugEnabled() ) {
            log.debug(name + ": " + count + "/" + max);
        }
        if( max > 0 && (count * 10) / max != ((count - 1) * 10) / max ) {
            log.info(name + ": " + (count * 100 / max) + "% (" + count + "/" + max + ")");
        }
    }

    /**
     *  Ends the job.  If logSummary is true the final count and the time
     *  taken are logged.
     */
    public synchronized void close( boolean logSummary ) {
        if( logSummary ) {
            log.info(String.format("%s: done %d/%d in %.03f ms", name, count, max,
                                   (System.nanoTime() - start) / 1000000.0));
        }
    }
}
