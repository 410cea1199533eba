// Stand-in for the maker's voxel world engine: opens progress trackers, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Opens the ProgressTrackers of long running jobs.
 */
public class ProgressTrackers {

    private ProgressTrackers() {
    }

    /**
     *  Returns a new tracker for the named job.  Close it when the job ends.
     */
    public static ProgressTracker openTracker( String name ) {
        return new ProgressTracker(name);
    }
}
