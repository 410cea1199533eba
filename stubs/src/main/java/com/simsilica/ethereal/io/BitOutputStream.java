// Stand-in for the maker's networking library: a bit-packing output stream, written from this project's callers.
package com.simsilica.ethereal.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Writes values of 1 to 32 bits to an underlying byte stream, packed
 *  without gaps.  Bit order is most-significant first: the bits of each
 *  value go out from its highest written bit down to bit 0, and they fill
 *  each byte from bit 7 down to bit 0.  close() pads the last partial byte
 *  with zero bits, writes it and closes the underlying stream.
 */
public class BitOutputStream {

    private final OutputStream out;
    private int current;
    private int count;

    public BitOutputStream( OutputStream out ) {
        this.out = out;
    }

    /**
     *  Writes the low 'bits' bits of value (1 to 32).  Higher bits are
     *  dropped, so a value that does not fit is cut to its low bits.
     */
    public void writeBits( int value, int bits ) throws IOException {
        for( int i = bits - 1; i >= 0; i-- ) {
            current = (current << 1) | ((value >>> i) & 1);
            count++;
            if( count == 8 ) {
                out.write(current);
                current = 0;
                count = 0;
            }
        }
    }

    public void close() throws IOException {
        if( count > 0 ) {
            out.write(current << (8 - count));
            current = 0;
            count = 0;
        }
        out.close();
    }
}
