// Stand-in for the maker's voxel world engine: listener for leaf changes, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Registered with World to hear about leaf changes.  May be called from
 *  a thread other than the one that registered it.
 */
public interface LeafChangeListener {

    public void leafChanged( LeafChangeEvent event );
}
