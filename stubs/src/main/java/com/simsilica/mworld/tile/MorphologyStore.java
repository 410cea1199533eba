// Stand-in for the maker's voxel world engine: keeps tiles' morphology layers on disk, written from this project's callers.
package com.simsilica.mworld.tile;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;
import com.simsilica.mworld.tile.morph.Morphology;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps each generated tile's MorphologyLayer in a store directory, one
 *  file per tile, and reads it back when the tile is built again.
 *
 *  <p>File: {@code <dir>/tiles/<tileX>/<tileZ>.morph}, where tileX and
 *  tileZ are the tile coordinates (world x and z divided by 1024).  Its
 *  content is one bit stream (BitOutputStream order, most significant bit
 *  first, the last byte padded with zero bits):</p>
 *  <pre>
 *  count          32 bits   number of morphologies
 *  count times:
 *    protocol     8 bits    index of the morphology's protocol, in registration order
 *    record       the protocol's own bits (ObjectProtocol.write)
 *  </pre>
 *
 *  <p>The protocols must be registered in the same order on every run, as
 *  the index is all that names a morphology's class.  A file is written
 *  only when every morphology of the layer has a protocol for its exact
 *  class; a layer holding one without (logged once per class) is not
 *  stored at all, so the tile functions rebuild it in full next time
 *  rather than a stored layer silently missing it.  A file is written to a
 *  temporary file first and then renamed over the tile's file.</p>
 */
class MorphologyStore {

    static Logger log = LoggerFactory.getLogger(MorphologyStore.class);

    private static final int COUNT_BITS = 32;
    private static final int INDEX_BITS = 8;
    private static final int MAX_PROTOCOLS = 1 << INDEX_BITS;

    private volatile File dir;
    private final List<ObjectProtocol<?>> protocols = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Integer> indexes = new ConcurrentHashMap<>();
    private final Set<Class<?>> warned = ConcurrentHashMap.newKeySet();

    /**
     *  Sets the store directory; null (the default) stores nothing.
     */
    void setDirectory( File dir ) {
        this.dir = dir;
    }

    /**
     *  Adds the protocol for morphologies of exactly this class, as the
     *  next protocol index.
     */
    synchronized <T> void registerProtocol( Class<T> type, ObjectProtocol<T> protocol ) {
        if( protocols.size() >= MAX_PROTOCOLS ) {
            throw new IllegalStateException("No more than " + MAX_PROTOCOLS + " protocols");
        }
        indexes.put(type, protocols.size());
        protocols.add(protocol);
    }

    private File getFile( TileId tileId ) {
        File base = dir;
        if( base == null ) {
            return null;
        }
        int x = Math.floorDiv(tileId.getWorld(null).x, TileId.SIZE);
        int z = Math.floorDiv(tileId.getWorld(null).z, TileId.SIZE);
        return new File(base, "tiles" + File.separator + x + File.separator + z + ".morph");
    }

    /**
     *  If the store holds the tile's layer, reads it, puts it on the tile
     *  with load version 1 and returns true.
     */
    boolean load( Tile tile ) {
        File file = getFile(tile.getTileId());
        if( file == null || !file.exists() ) {
            return false;
        }
        List<Morphology> list = new ArrayList<>();
        try( InputStream raw = new BufferedInputStream(new FileInputStream(file)) ) {
            BitInputStream in = new BitInputStream(raw);
            int count = in.readBits(COUNT_BITS);
            for( int i = 0; i < count; i++ ) {
                int index = in.readBits(INDEX_BITS);
                if( index >= protocols.size() ) {
                    throw new IOException("Unknown protocol index:" + index);
                }
                list.add((Morphology)protocols.get(index).read(in));
            }
        } catch( IOException e ) {
            throw new RuntimeException("Error reading:" + file, e);
        }
        MorphologyLayer layer = new MorphologyLayer(tile.getTileId(), new DataVersion(1, 1));
        for( Morphology m : list ) {
            layer.addMorphology(m);
        }
        tile.put(MorphologyLayer.class, layer);
        if( log.isDebugEnabled() ) {
            log.debug("Read " + list.size() + " morphologies of " + tile + " from:" + file);
        }
        return true;
    }

    /**
     *  Writes the tile's layer if it has at least one morphology and each
     *  has a registered protocol.  Write errors are logged; the tile then
     *  is simply not stored.
     */
    void save( Tile tile ) {
        File file = getFile(tile.getTileId());
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( file == null || layer == null ) {
            return;
        }
        List<Morphology> list = layer.getMorphologies();
        if( list.isEmpty() ) {
            return;
        }
        for( Morphology m : list ) {
            if( !indexes.containsKey(m.getClass()) ) {
                if( warned.add(m.getClass()) ) {
                    log.warn("No protocol for:" + m.getClass().getName()
                             + ", tiles holding one are not stored");
                }
                return;
            }
        }
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            Files.createDirectories(file.getParentFile().toPath());
            BitOutputStream out = new BitOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeBits(list.size(), COUNT_BITS);
                for( Morphology m : list ) {
                    int index = indexes.get(m.getClass());
                    out.writeBits(index, INDEX_BITS);
                    write(protocols.get(index), m, out);
                }
            } finally {
                out.close();
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
        } catch( IOException e ) {
            log.error("Error writing:" + file, e);
            temp.delete();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void write( ObjectProtocol<T> protocol, Object value, BitOutputStream out ) throws IOException {
        protocol.write((T)value, out);
    }
}
