// Stand-in for the maker's block library: reads block model files, written from this project's callers.
package com.simsilica.mblock.io;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 *  Reads block models (.blocks files) in this stand-in's plain text
 *  format, one command per line:
 *
 *  <pre>
 *  blocks 1                                    first line: format name and version
 *  size &lt;sx&gt; &lt;sy&gt; &lt;sz&gt;                          the model's size in cells
 *  fill &lt;x0&gt; &lt;y0&gt; &lt;z0&gt; &lt;x1&gt; &lt;y1&gt; &lt;z1&gt; &lt;block&gt;   zero or more, after size
 *  </pre>
 *
 *  A fill sets every cell of the inclusive box (x0..x1, y0..y1, z0..z1) to
 *  the block, later fills overwriting earlier ones; cells never filled are
 *  empty.  The block is a block type name, "base" for a cube or
 *  "base/shape", looked up in BlockTypeIndex (names it does not know give
 *  its bad type), or "0" for empty.  y runs up from the model's bottom
 *  layer.  Blank lines and lines starting with '#' are skipped.
 *
 *  <p>Example, a 9 x 8 x 9 box: a cobble floor and four wood walls.</p>
 *  <pre>
 *  blocks 1
 *  size 9 8 9
 *  fill 0 0 0 8 0 8 cobble
 *  fill 0 1 0 8 7 0 wood
 *  fill 0 1 8 8 7 8 wood
 *  fill 0 1 1 0 7 7 wood
 *  fill 8 1 1 8 7 7 wood
 *  </pre>
 */
public class BlocksFileFormat {

    private BlocksFileFormat() {
    }

    /**
     *  Reads the model at path: a classpath resource (for example
     *  "/Models/pois/keep1.blocks") when resource is true, otherwise a file.
     */
    public static BlockObject readBlocks( String path, boolean resource ) throws IOException {
        InputStream in = resource ? BlocksFileFormat.class.getResourceAsStream(path)
                                  : new FileInputStream(path);
        if( in == null ) {
            throw new IOException("Resource not found:" + path);
        }
        try( BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) ) {
            return read(reader, path);
        }
    }

    private static BlockObject read( BufferedReader reader, String path ) throws IOException {
        CellArray cells = null;
        boolean header = false;
        int lineNumber = 0;
        for( String line; (line = reader.readLine()) != null; ) {
            lineNumber++;
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            String[] parts = line.split("\\s+");
            String where = path + ":" + lineNumber + ": ";
            if( !header ) {
                if( parts.length != 2 || !"blocks".equals(parts[0]) || !"1".equals(parts[1]) ) {
                    throw new IOException(where + "expected 'blocks 1', found:" + line);
                }
                header = true;
            } else if( "size".equals(parts[0]) && parts.length == 4 && cells == null ) {
                cells = new CellArray(number(parts[1], where), number(parts[2], where),
                                      number(parts[3], where));
            } else if( "fill".equals(parts[0]) && parts.length == 8 && cells != null ) {
                fill(cells, parts, where);
            } else {
                throw new IOException(where + "unexpected line:" + line);
            }
        }
        if( cells == null ) {
            throw new IOException(path + ": no size given");
        }
        return new BlockObject(cells);
    }

    private static void fill( CellArray cells, String[] parts, String where ) throws IOException {
        int x0 = number(parts[1], where);
        int y0 = number(parts[2], where);
        int z0 = number(parts[3], where);
        int x1 = number(parts[4], where);
        int y1 = number(parts[5], where);
        int z1 = number(parts[6], where);
        if( x0 < 0 || y0 < 0 || z0 < 0 || x1 >= cells.getSizeX() || y1 >= cells.getSizeY()
            || z1 >= cells.getSizeZ() || x0 > x1 || y0 > y1 || z0 > z1 ) {
            throw new IOException(where + "fill box outside " + cells.getSize());
        }
        int value = blockType(parts[7]);
        for( int y = y0; y <= y1; y++ ) {
            for( int z = z0; z <= z1; z++ ) {
                for( int x = x0; x <= x1; x++ ) {
                    cells.setCell(x, y, z, value);
                }
            }
        }
    }

    private static int blockType( String name ) {
        if( "0".equals(name) ) {
            return 0;
        }
        int split = name.indexOf('/');
        BlockName blockName = split < 0 ? new BlockName(name, "cube")
                                        : new BlockName(name.substring(0, split), name.substring(split + 1));
        return BlockTypeIndex.findType(blockName);
    }

    private static int number( String s, String where ) throws IOException {
        try {
            return Integer.parseInt(s);
        } catch( NumberFormatException e ) {
            throw new IOException(where + "not a number:" + s, e);
        }
    }
}
