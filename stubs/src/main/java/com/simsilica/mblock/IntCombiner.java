// Stand-in for the maker's block library: a merge function for two int values, written from this project's callers.
package com.simsilica.mblock;

/**
 *  Merges an existing value with a new one into the value to store.
 */
public interface IntCombiner {

    public int apply( int existing, int value );
}
