// Stand-in for the maker's voxel world engine: the tile/column world, written from this project's callers.
package com.simsilica.mworld;

import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.tree.TreeLayer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The voxel world, built on demand.  Tiles come from the TileManager
 *  (register TileFunctions and TileColumnProcessors there before the first
 *  read).  The first time a column is needed it is built from its tile: a
 *  fresh ColumnData of LEAF_COUNT leaves, then TileManager.processColumn
 *  (column processors, trees, morphologies, block inserts).  Columns
 *  and tiles are cached (most recently used), and leaf listeners hear of
 *  each leaf of a newly built column.
 */
public class World implements AutoCloseable {

    static Logger log = LoggerFactory.getLogger(World.class);

    /**
     *  Leaves per column: world y 0..671, enough for terrain up to 640.
     */
    public static final int LEAF_COUNT = 21;

    private static final int COLUMN_CACHE_SIZE = 64;

    private final TileManager tileManager = new TileManager();
    private final List<CellChangeListener> cellListeners = new CopyOnWriteArrayList<>();
    private final List<LeafChangeListener> leafListeners = new CopyOnWriteArrayList<>();

    private final Map<ColumnId, Column> columns = new LinkedHashMap<ColumnId, Column>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry( Map.Entry<ColumnId, Column> eldest ) {
            return size() > COLUMN_CACHE_SIZE;
        }
    };

    public World() {
    }

    public TileManager getTileManager() {
        return tileManager;
    }

    /**
     *  The exclusive top of the world: cells exist for 0 <= y < getMaxY().
     */
    public int getMaxY() {
        return LEAF_COUNT * LeafId.SIZE;
    }

    public void addCellChangeListener( CellChangeListener l ) {
        cellListeners.add(l);
    }

    public void removeCellChangeListener( CellChangeListener l ) {
        cellListeners.remove(l);
    }

    public void addLeafChangeListener( LeafChangeListener l ) {
        leafListeners.add(l);
    }

    public void removeLeafChangeListener( LeafChangeListener l ) {
        leafListeners.remove(l);
    }

    /**
     *  Returns the tile's trees, building the tile if needed.  Trees live on
     *  the full resolution tile, which is also what a null resolution means.
     */
    public TreeLayer getTrees( TileId tileId, Resolution resolution ) {
        return tileManager.getTile(tileId).get(TreeLayer.class);
    }

    /**
     *  Returns the column's data, building it if needed.
     */
    public ColumnData getColumn( ColumnId columnId ) {
        return getColumnEntry(columnId).data;
    }

    /**
     *  Returns the leaf's blocks.  Leaves above or below the world are empty.
     */
    public LeafData getLeaf( LeafId leafId ) {
        if( !inRange(leafId) ) {
            return new LeafData(leafId);
        }
        return getColumn(leafId.getColumnId()).getLeafs()[leafId.getLayer()];
    }

    /**
     *  Returns the leaf's fluid.  Leaves above or below the world are empty.
     */
    public FluidData getFluid( LeafId leafId ) {
        if( !inRange(leafId) ) {
            return new FluidData(leafId);
        }
        return getColumn(leafId.getColumnId()).getFluid()[leafId.getLayer()];
    }

    /**
     *  Returns the leaf's light.  Leaves above the world get full sun, those
     *  below it none.
     */
    public LightData getLight( LeafId leafId ) {
        if( leafId.getLayer() >= LEAF_COUNT ) {
            return new LightData(leafId, filled(-1));
        }
        if( leafId.getLayer() < 0 ) {
            return new LightData(leafId, filled(Integer.MAX_VALUE));
        }
        return new LightData(leafId, getColumnEntry(leafId.getColumnId()).topSolid);
    }

    /**
     *  Closes the tile functions that are AutoCloseable.
     */
    @Override
    public void close() {
        tileManager.close();
    }

    private static boolean inRange( LeafId leafId ) {
        return leafId.getLayer() >= 0 && leafId.getLayer() < LEAF_COUNT;
    }

    private static int[] filled( int value ) {
        int[] result = new int[ColumnId.SIZE * ColumnId.SIZE];
        Arrays.fill(result, value);
        return result;
    }

    private Column getColumnEntry( ColumnId columnId ) {
        Column result;
        synchronized( columns ) {
            result = columns.get(columnId);
            if( result != null ) {
                return result;
            }
            result = createColumn(columnId);
            columns.put(columnId, result);
        }
        for( LeafData leaf : result.data.getLeafs() ) {
            fireLeafChanged(leaf.getLeafId());
        }
        return result;
    }

    private Column createColumn( ColumnId columnId ) {
        Tile tile = tileManager.getTile(columnId.getTileId());
        ColumnData col = new ColumnData(columnId, LEAF_COUNT);
        tileManager.processColumn(col, tile);
        col.markFluidSurfaces();
        return new Column(col, col.computeTopSolid());
    }

    private void fireLeafChanged( LeafId leafId ) {
        if( leafListeners.isEmpty() ) {
            return;
        }
        LeafChangeEvent event = new LeafChangeEvent(leafId);
        for( LeafChangeListener l : leafListeners ) {
            l.leafChanged(event);
        }
    }

    /**
     *  A built column and its height map of highest solid cells.
     */
    private static class Column {
        final ColumnData data;
        final int[] topSolid;

        Column( ColumnData data, int[] topSolid ) {
            this.data = data;
            this.topSolid = topSolid;
        }
    }
}
