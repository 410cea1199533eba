// Stand-in for the maker's physics engine: a copy-on-write array list, written from this project's callers.
package com.simsilica.mphys;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 *  A list kept as an exactly sized array with no empty slots.  add() and
 *  remove() replace the array, so an array returned earlier by getArray()
 *  never changes and can be looped over while items are added or removed.
 */
public class DynArray<T> {

    private final Class<T> type;
    private volatile T[] array;

    @SuppressWarnings("unchecked")
    public DynArray( Class<T> type ) {
        this.type = type;
        this.array = (T[])Array.newInstance(type, 0);
    }

    public synchronized void add( T item ) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        array = result;
    }

    /**
     *  Removes the first item equal to the given one, if any.
     */
    @SuppressWarnings("unchecked")
    public synchronized void remove( T item ) {
        for( int i = 0; i < array.length; i++ ) {
            if( Objects.equals(array[i], item) ) {
                T[] result = (T[])Array.newInstance(type, array.length - 1);
                System.arraycopy(array, 0, result, 0, i);
                System.arraycopy(array, i + 1, result, i, array.length - i - 1);
                array = result;
                return;
            }
        }
    }

    public T[] getArray() {
        return array;
    }

    @Override
    public String toString() {
        return "DynArray" + Arrays.toString(array);
    }
}
