// Stand-in for the maker's voxel world engine: a bit-level codec for one object type, written from this project's callers.
package com.simsilica.mworld.io;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;

import java.io.IOException;

/**
 *  Writes objects of one type to a bit stream and reads them back.  read()
 *  must consume exactly the bits that write() produced, in the same order.
 */
public interface ObjectProtocol<T> {

    public void write( T value, BitOutputStream out ) throws IOException;

    public T read( BitInputStream in ) throws IOException;
}
