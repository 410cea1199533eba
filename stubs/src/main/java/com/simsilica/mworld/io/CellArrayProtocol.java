// Stand-in for the maker's voxel world engine: the byte encoding of cell arrays, written from this project's callers.
package com.simsilica.mworld.io;

import com.simsilica.mblock.CellArray;

import java.nio.ByteBuffer;

/**
 *  Encodes a CellArray as bytes and back: the three sizes (x, y, z) as
 *  ints, then every cell as an int, x fastest, then z, then y.  Big-endian.
 */
public class CellArrayProtocol {

    private CellArrayProtocol() {
    }

    public static byte[] toBytes( CellArray array ) {
        int sizeX = array.getSizeX();
        int sizeY = array.getSizeY();
        int sizeZ = array.getSizeZ();
        ByteBuffer buffer = ByteBuffer.allocate(4 * (3 + sizeX * sizeY * sizeZ));
        buffer.putInt(sizeX).putInt(sizeY).putInt(sizeZ);
        for( int y = 0; y < sizeY; y++ ) {
            for( int z = 0; z < sizeZ; z++ ) {
                for( int x = 0; x < sizeX; x++ ) {
                    buffer.putInt(array.getCell(x, y, z));
                }
            }
        }
        return buffer.array();
    }

    /**
     *  Reads the bytes that toBytes() wrote.
     */
    public static CellArray fromBytes( byte[] bytes ) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int sizeX = buffer.getInt();
        int sizeY = buffer.getInt();
        int sizeZ = buffer.getInt();
        CellArray array = new CellArray(sizeX, sizeY, sizeZ);
        for( int y = 0; y < sizeY; y++ ) {
            for( int z = 0; z < sizeZ; z++ ) {
                for( int x = 0; x < sizeX; x++ ) {
                    array.setCell(x, y, z, buffer.getInt());
                }
            }
        }
        return array;
    }
}
