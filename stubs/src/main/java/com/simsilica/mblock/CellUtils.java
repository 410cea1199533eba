// Stand-in for the maker's block library: turning and mirroring cell boxes, written from this project's callers.
package com.simsilica.mblock;

/**
 *  Makes turned and mirrored copies of CellArrays.  Only cell positions
 *  move; the cell values are copied as they are (a block whose shape has
 *  a direction keeps its own rotation).
 */
public class CellUtils {

    private CellUtils() {
    }

    /**
     *  Returns a copy turned about the y axis by the given number of quarter
     *  turns (any int; taken modulo 4).  One quarter turn takes the cell at
     *  (x, y, z) to (sizeZ - 1 - z, y, x), so the x and z sizes swap.
     */
    public static CellArray rotate( CellArray cells, int quarterTurns ) {
        CellArray result = cells;
        for( int i = Math.floorMod(quarterTurns, 4); i > 0; i-- ) {
            result = rotateOnce(result);
        }
        return result == cells ? copy(cells) : result;
    }

    private static CellArray rotateOnce( CellArray cells ) {
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        CellArray result = new CellArray(sz, sy, sx);
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    result.setCell(sz - 1 - z, y, x, cells.getCell(x, y, z));
                }
            }
        }
        return result;
    }

    private static CellArray copy( CellArray cells ) {
        CellArray result = new CellArray(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ());
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    result.setCell(x, y, z, cells.getCell(x, y, z));
                }
            }
        }
        return result;
    }

    /**
     *  Returns a copy mirrored in x: the cell at x moves to sizeX - 1 - x.
     */
    public static CellArray mirrorX( CellArray cells ) {
        int sx = cells.getSizeX();
        CellArray result = new CellArray(sx, cells.getSizeY(), cells.getSizeZ());
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    result.setCell(sx - 1 - x, y, z, cells.getCell(x, y, z));
                }
            }
        }
        return result;
    }

    /**
     *  Returns a copy mirrored in z: the cell at z moves to sizeZ - 1 - z.
     */
    public static CellArray mirrorZ( CellArray cells ) {
        int sz = cells.getSizeZ();
        CellArray result = new CellArray(cells.getSizeX(), cells.getSizeY(), sz);
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    result.setCell(x, y, sz - 1 - z, cells.getCell(x, y, z));
                }
            }
        }
        return result;
    }
}
