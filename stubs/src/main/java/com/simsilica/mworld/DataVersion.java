// Stand-in for the maker's voxel world engine: version info of a piece of world data, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Tracks the version of a piece of world data.  The load version is the
 *  version the data had when it was loaded; a negative load version means
 *  the data was never loaded and still has to be generated.  markChanged()
 *  bumps the current version.
 */
public class DataVersion {

    private int version;
    private final int loadVersion;

    public DataVersion( int version, int loadVersion ) {
        this.version = version;
        this.loadVersion = loadVersion;
    }

    public int getLoadVersion() {
        return loadVersion;
    }

    public synchronized void markChanged() {
        version++;
    }

    @Override
    public synchronized String toString() {
        return "DataVersion[version=" + version + ", loadVersion=" + loadVersion + "]";
    }
}
