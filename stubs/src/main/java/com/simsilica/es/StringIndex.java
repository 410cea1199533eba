// Stand-in for the maker's entity-component library: the shared string table, written from this project's callers.
package com.simsilica.es;

/**
 *  Maps strings to small int ids so that components can store an int
 *  in place of a repeated string.
 */
public interface StringIndex {

    /**
     *  Returns the id of the string.  When it has none, a new id is made
     *  if create is true; otherwise a negative value is returned.
     */
    int getStringId( String s, boolean create );

    /**
     *  Returns the string with the given id, or null if there is none.
     */
    String getString( int id );
}
