// Stand-in for the maker's voxel world engine: builds and caches tiles, written from this project's callers.
package com.simsilica.mworld.tile;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.morph.Morphology;
import com.simsilica.mworld.tile.morph.MorphologyLayer;
import com.simsilica.mworld.tile.tree.TileColumnCells;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the registered TileFunctions and TileColumnProcessors, in
 *  registration order, and the functions that place block inserts, and
 *  builds tiles and columns.  The most recently used tiles stay cached.
 *
 *  <p>A new tile is built in this order:</p>
 *  <ol>
 *  <li>a full resolution tile with empty Terrain and Fluid images, an empty
 *      TreeLayer and an empty InsertLayer (all with load version -1);</li>
 *  <li>if a store directory is set and holds the tile's MorphologyLayer,
 *      that layer is read back and put on the tile with load version 1, so
 *      the tile functions leave it alone (see MorphologyStore for the
 *      file format);</li>
 *  <li>each TileFunction in order;</li>
 *  <li>if the layer was not read back, the tile's MorphologyLayer is
 *      written to the store, when it has morphologies and each has a
 *      registered protocol;</li>
 *  <li>if the tile then has a MorphologyLayer, morph(Tile, Random) of each of
 *      its morphologies that intersects the tile, in layer order, with one
 *      Random seeded from the tile id;</li>
 *  <li>the terrain image is updated under each aboveGround insert of the
 *      InsertLayer, in layer order (see below).</li>
 *  </ol>
 *
 *  <p>A new column (processColumn) is built in this order: each column
 *  processor; every tree of the tile that reaches into the column; the
 *  column morph of each morphology whose getAffectedColumns() lists the
 *  column, in layer order, with one Random seeded from the tile and
 *  column; then each insert of the tile's InsertLayer that overlaps the
 *  column is stamped into it.</p>
 *
 *  <p>Stamping an insert: its BlockDataId is resolved to cells through the
 *  block data resolver.  With BlockInsert.CARVE_ABOVE_GROUND set, the
 *  existing blocks of the box from the insert's ground level up are
 *  cleared first.  Each model cell is then merged into the existing cell
 *  with the insert block merge, merge(existing, cell); without one, a
 *  non-empty model cell replaces the existing one.</p>
 *
 *  <p>Image update: for each image sample under an aboveGround insert the
 *  elevation becomes one above the new top solid cell, worked out from the
 *  image (ground is solid below the elevation) with the same carving and
 *  merge.  If the insert has a cell at that top, the type byte is mapped
 *  from it: by the image type function (which maps cells that carry
 *  CellGenType.Terrain bits), or where that gives -1, by the insert type
 *  function and then merge(existingType, type) with the insert terrain
 *  merge; a result
 *  of -1 (no type) or -2 (the existing, denser ground stays) keeps the
 *  existing type.  Since the columns are built from the updated image and
 *  the carving clears the box again, a column comes out the same however
 *  often it is rebuilt.</p>
 *
 *  <p>Set the resolver and merge functions before the first tile is read.
 *  Without a resolver, inserts are skipped.</p>
 */
public class TileManager {

    static Logger log = LoggerFactory.getLogger(TileManager.class);

    private static final int CACHE_SIZE = 8;

    /**
     *  Returned by the type functions and the terrain merge when they give no type.
     */
    private static final int NO_TYPE = -1;

    /**
     *  Returned by the terrain merge when the existing (denser) ground stays.
     */
    private static final int KEEP_TYPE = -2;

    /**
     *  Stands for an unknown ground cell when the image is updated before
     *  any column exists: a non-empty terrain cell.
     */
    private static final int GROUND = CellGenType.Terrain.apply(BlockTypeIndex.getBadTypeIndex());

    private final List<TileFunction> functions = new CopyOnWriteArrayList<>();
    private final List<TileColumnProcessor> processors = new CopyOnWriteArrayList<>();

    private volatile Function<BlockDataId, BlockData> blockDataResolver;
    private volatile IntCombiner insertBlockMerge;
    private volatile TerrainTypeFunction imageTypeFunction;
    private volatile TerrainTypeFunction insertTypeFunction;
    private volatile IntCombiner insertTerrainMerge;
    private final MorphologyStore store = new MorphologyStore();

    private final Map<TileId, Tile> cache = new LinkedHashMap<TileId, Tile>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry( Map.Entry<TileId, Tile> eldest ) {
            return size() > CACHE_SIZE;
        }
    };

    public TileManager() {
    }

    /**
     *  Adds a function run on every newly built tile, after those added before.
     */
    public void addTileFunction( TileFunction function ) {
        functions.add(function);
    }

    /**
     *  Adds a processor run on every newly built column, after those added before.
     */
    public void addColumnProcessor( TileColumnProcessor processor ) {
        processors.add(processor);
    }

    /**
     *  Sets what turns an insert's BlockDataId into its block model.
     */
    public void setBlockDataResolver( Function<BlockDataId, BlockData> blockDataResolver ) {
        this.blockDataResolver = blockDataResolver;
    }

    /**
     *  Sets how an inserted cell merges with the existing one: apply(existing, inserted).
     */
    public void setInsertBlockMerge( IntCombiner insertBlockMerge ) {
        this.insertBlockMerge = insertBlockMerge;
    }

    /**
     *  Sets the type function for inserted cells that carry terrain bits.
     */
    public void setImageTypeFunction( TerrainTypeFunction imageTypeFunction ) {
        this.imageTypeFunction = imageTypeFunction;
    }

    /**
     *  Sets the type function for the other inserted cells.
     */
    public void setInsertTypeFunction( TerrainTypeFunction insertTypeFunction ) {
        this.insertTypeFunction = insertTypeFunction;
    }

    /**
     *  Sets how an insert's terrain type merges with the existing one:
     *  apply(existingType, insertType).
     */
    public void setInsertTerrainMerge( IntCombiner insertTerrainMerge ) {
        this.insertTerrainMerge = insertTerrainMerge;
    }

    /**
     *  Sets the directory that keeps the tiles' MorphologyLayers, or null
     *  (the default) to keep none.
     */
    public void setStoreDirectory( File dir ) {
        store.setDirectory(dir);
    }

    /**
     *  Adds the protocol that stores morphologies of exactly this class.
     *  Its index in registration order names the class in the files, so
     *  register the same protocols in the same order on every run, before
     *  the first tile is read.
     */
    public <T> void registerProtocol( Class<T> type, ObjectProtocol<T> protocol ) {
        store.registerProtocol(type, protocol);
    }

    /**
     *  Returns the tile, building it first if it is not cached.
     */
    public synchronized Tile getTile( TileId tileId ) {
        Tile tile = cache.get(tileId);
        if( tile == null ) {
            tile = createTile(tileId);
            cache.put(tileId, tile);
        }
        return tile;
    }

    protected Tile createTile( TileId tileId ) {
        long start = System.nanoTime();
        Tile tile = new Tile(tileId, Resolution.High);
        tile.put(TreeLayer.class, new TreeLayer(tileId, new DataVersion(0, -1)));
        tile.put(InsertLayer.class, new InsertLayer(tileId, new DataVersion(0, -1)));
        boolean loaded = store.load(tile);
        for( TileFunction function : functions ) {
            function.accept(tile);
        }
        if( !loaded ) {
            store.save(tile);
        }
        morphImages(tile);
        insertImages(tile);
        if( log.isDebugEnabled() ) {
            log.debug("Built " + tile + " in " + ((System.nanoTime() - start) / 1000000.0) + " ms");
        }
        return tile;
    }

    /**
     *  Builds a new column of the tile: runs every column processor in
     *  order, writes the tile's trees, applies the column morphs and stamps
     *  the inserts (see the class description).
     */
    public void processColumn( ColumnData col, Tile tile ) {
        for( TileColumnProcessor processor : processors ) {
            processor.apply(col, tile);
        }
        insertTrees(col, tile);
        morphColumn(col, tile);
        insertColumn(col, tile);
    }

    private void morphImages( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null ) {
            return;
        }
        TileId tileId = tile.getTileId();
        Random rand = new Random(tileId.getId() * 31 + 17);
        for( Morphology m : layer.getMorphologies() ) {
            if( m.intersects(tileId) ) {
                m.morph(tile, rand);
            }
        }
    }

    /**
     *  Writes every tree that reaches into the column.  Each tree gets a
     *  Random seeded from its tile and position, so it writes the same
     *  cells in each column it overlaps.
     */
    private void insertTrees( ColumnData col, Tile tile ) {
        TreeLayer trees = tile.get(TreeLayer.class);
        if( trees == null ) {
            return;
        }
        Vec3i local = col.getColumnId().getTileLocal(null);
        TileColumnCells cells = new TileColumnCells(col);
        long tileSeed = tile.getTileId().getId();
        for( Tree tree : trees.getTrees() ) {
            int r = tree.radius;
            if( tree.x + r < local.x || tree.x - r >= local.x + ColumnId.SIZE
                || tree.z + r < local.z || tree.z - r >= local.z + ColumnId.SIZE ) {
                continue;
            }
            long seed = tileSeed * 31 + ((tree.x * 1024L + tree.z) * 1024L + tree.y);
            tree.type.insertTree(tree, cells, new Random(seed));
        }
    }

    private void morphColumn( ColumnData col, Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null ) {
            return;
        }
        TileId tileId = tile.getTileId();
        Vec3i local = col.getColumnId().getTileLocal(null);
        short index = ColumnId.toTileLocalIndexId(local.x / ColumnId.SIZE, local.z / ColumnId.SIZE);
        Random rand = new Random((tileId.getId() * 31 + 17) * 1031 + index);
        for( Morphology m : layer.getMorphologies() ) {
            for( Short affected : m.getAffectedColumns(tileId) ) {
                if( affected == index ) {
                    m.morph(col, tile, rand);
                    break;
                }
            }
        }
    }

    private CellArray resolve( BlockInsert insert ) {
        Function<BlockDataId, BlockData> resolver = blockDataResolver;
        if( resolver == null ) {
            log.warn("No block data resolver, skipping:" + insert);
            return null;
        }
        BlockData data = resolver.apply(insert.getBlockDataId());
        if( data == null ) {
            log.warn("No block data for:" + insert);
            return null;
        }
        return data.getCells();
    }

    /**
     *  Returns the model cell at x, y, z of the insert's box, 0 outside the model.
     */
    private static int cellAt( CellArray cells, int x, int y, int z ) {
        if( x < 0 || y < 0 || z < 0 || x >= cells.getSizeX() || y >= cells.getSizeY()
            || z >= cells.getSizeZ() ) {
            return 0;
        }
        return cells.getCell(x, y, z);
    }

    private int merge( int existing, int cell ) {
        IntCombiner m = insertBlockMerge;
        if( m == null ) {
            return cell != 0 ? cell : existing;
        }
        return m.apply(existing, cell);
    }

    private static boolean carves( BlockInsert insert ) {
        return (insert.getCarveFlags() & BlockInsert.CARVE_ABOVE_GROUND) != 0;
    }

    /**
     *  Stamps each insert that overlaps the column into it.
     */
    private void insertColumn( ColumnData col, Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        if( layer == null ) {
            return;
        }
        Vec3i origin = col.getColumnId().getWorld(null);
        int maxY = col.getLeafs().length * LeafId.SIZE;
        for( BlockInsert insert : layer.getInserts() ) {
            Vec3i loc = insert.getLocation();
            int xMin = Math.max(loc.x, origin.x);
            int xMax = Math.min(loc.x + insert.getSizeX(), origin.x + ColumnId.SIZE);
            int zMin = Math.max(loc.z, origin.z);
            int zMax = Math.min(loc.z + insert.getSizeZ(), origin.z + ColumnId.SIZE);
            if( xMin >= xMax || zMin >= zMax ) {
                continue;
            }
            CellArray cells = resolve(insert);
            if( cells == null ) {
                continue;
            }
            int carveFrom = carves(insert) ? insert.getGroundLevel() : Integer.MAX_VALUE;
            for( int x = xMin; x < xMax; x++ ) {
                for( int z = zMin; z < zMax; z++ ) {
                    for( int ly = 0; ly < insert.getSizeY(); ly++ ) {
                        int y = loc.y + ly;
                        if( y < 0 || y >= maxY ) {
                            continue;
                        }
                        LeafData leaf = col.getLeafData(y);
                        int lx = x - origin.x;
                        int lz = z - origin.z;
                        int j = y % LeafId.SIZE;
                        int existing = ly >= carveFrom ? 0 : leaf.getCell(lx, j, lz);
                        int cell = cellAt(cells, x - loc.x, ly, z - loc.z);
                        leaf.setCell(lx, j, lz, merge(existing, cell));
                    }
                }
            }
        }
    }

    /**
     *  Updates the terrain image under each aboveGround insert.
     */
    private void insertImages( Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        if( layer == null ) {
            return;
        }
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        int size = terrain.getSize();
        int spread = TileId.SIZE / size;
        Vec3i origin = tile.getTileId().getWorld(null);
        for( BlockInsert insert : layer.getInserts() ) {
            if( !insert.isAboveGround() ) {
                continue;
            }
            Vec3i loc = insert.getLocation();
            // The samples whose world x/z lie in the box, clipped to the tile
            int iMin = Math.max(0, Math.floorDiv(loc.x - origin.x + spread - 1, spread));
            int iMax = Math.min(size - 1, Math.floorDiv(loc.x + insert.getSizeX() - 1 - origin.x, spread));
            int jMin = Math.max(0, Math.floorDiv(loc.z - origin.z + spread - 1, spread));
            int jMax = Math.min(size - 1, Math.floorDiv(loc.z + insert.getSizeZ() - 1 - origin.z, spread));
            if( iMin > iMax || jMin > jMax ) {
                continue;
            }
            CellArray cells = resolve(insert);
            if( cells == null ) {
                continue;
            }
            for( int i = iMin; i <= iMax; i++ ) {
                for( int j = jMin; j <= jMax; j++ ) {
                    insertSample(terrain, i, j, insert, cells,
                                 origin.x + i * spread - loc.x, origin.z + j * spread - loc.z);
                }
            }
        }
    }

    /**
     *  Updates one image sample for an insert whose model column x, z lies over it.
     */
    private void insertSample( TerrainImage terrain, int i, int j, BlockInsert insert,
                               CellArray cells, int x, int z ) {
        int elevation = terrain.getElevation(i, j);
        int baseY = insert.getLocation().y;
        int boxTop = baseY + insert.getSizeY() - 1;
        int carveMin = carves(insert) ? baseY + insert.getGroundLevel() : Integer.MAX_VALUE;

        // Ground is solid below the elevation, less what the insert carves
        int groundTop = elevation - 1;
        if( groundTop >= carveMin && groundTop <= boxTop ) {
            groundTop = carveMin - 1;
        }

        int top = groundTop;
        int topCell = 0;
        for( int y = Math.max(boxTop, groundTop); y >= groundTop && y >= 0; y-- ) {
            boolean ground = y < elevation && (y < carveMin || y > boxTop);
            int existing = ground ? GROUND : 0;
            int cell = y >= baseY && y <= boxTop ? cellAt(cells, x, y - baseY, z) : 0;
            int merged = merge(existing, cell);
            if( MaskUtils.getType(merged) == 0 ) {
                continue;
            }
            top = y;
            topCell = cell;
            break;
        }
        terrain.setElevation(i, j, (short)(top + 1));
        if( topCell != 0 ) {
            int existingType = terrain.getType(i, j);
            terrain.setType(i, j, (byte)insertedType(existingType, topCell));
        }
    }

    /**
     *  Returns the terrain type byte for an inserted cell on top of ground
     *  of the existing type.
     */
    private int insertedType( int existingType, int rawCell ) {
        int blockType = MaskUtils.getType(rawCell);
        TerrainTypeFunction image = imageTypeFunction;
        if( image != null ) {
            int type = image.apply(existingType, rawCell, blockType);
            if( type != NO_TYPE ) {
                return type;
            }
        }
        TerrainTypeFunction insert = insertTypeFunction;
        int type = insert == null ? NO_TYPE : insert.apply(existingType, rawCell, blockType);
        IntCombiner m = insertTerrainMerge;
        if( m != null ) {
            type = m.apply(existingType, type);
        }
        return type == NO_TYPE || type == KEEP_TYPE ? existingType : type;
    }

    /**
     *  Closes the tile functions that are AutoCloseable.  Failures are logged.
     */
    public void close() {
        for( TileFunction function : functions ) {
            if( function instanceof AutoCloseable ) {
                try {
                    ((AutoCloseable)function).close();
                } catch( Exception e ) {
                    log.error("Error closing:" + function, e);
                }
            }
        }
    }
}
