// Stand-in for the maker's voxel world engine: listener for cell changes, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Registered with World to hear about cell changes.  May be called from
 *  a thread other than the one that registered it.
 */
public interface CellChangeListener {

    public void cellChanged( CellChangeEvent event );
}
