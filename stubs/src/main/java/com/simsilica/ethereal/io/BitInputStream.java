// Stand-in for the maker's networking library: a bit-unpacking input stream, written from this project's callers.
package com.simsilica.ethereal.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Reads values of 1 to 32 bits from an underlying byte stream, in the
 *  order BitOutputStream writes them: most-significant first, each byte
 *  used from bit 7 down to bit 0.  A value comes back in the low bits of
 *  the result with no sign extension, so a 32-bit read returns the int
 *  exactly as written, negative ones included.
 */
public class BitInputStream {

    private final InputStream in;
    private int current;
    private int remaining;

    public BitInputStream( InputStream in ) {
        this.in = in;
    }

    /**
     *  Reads the next 'bits' bits (1 to 32).  Throws EOFException if the
     *  stream ends first.
     */
    public int readBits( int bits ) throws IOException {
        int result = 0;
        for( int i = 0; i < bits; i++ ) {
            if( remaining == 0 ) {
                current = in.read();
                if( current < 0 ) {
                    throw new EOFException("End of stream after " + i + " of " + bits + " bits");
                }
                remaining = 8;
            }
            remaining--;
            result = (result << 1) | ((current >>> remaining) & 1);
        }
        return result;
    }

    public void close() throws IOException {
        in.close();
    }
}
