/*
 * Fills a tile's terrain elevations from a WorldFractal and then derives the tile's fluid layer
 * from them. Each step runs only on an image whose load version is negative. The elevation pass
 * writes one fractal sample per cell. The fluid pass raises every cell below sea level to sea
 * level and clears the foliage bits of the terrain under it.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageId;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The basic terrain/fluid generator that just handles the elevation
 * and fills in the resulting water levels.
 *
 */
public class TerrainElevationGenerator implements TileFunction {

    static Logger log = LoggerFactory.getLogger(TerrainElevationGenerator.class);

    private int seaLevel = 128;
    private int treeLine = 500;

    private WorldFractal fractal;

    public TerrainElevationGenerator( WorldFractal fractal ) {

        this.fractal = fractal;
    }

    public void accept( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        if( terrain.getVersion().getLoadVersion() < 0 ) {
            generateElevation(terrain);
        }

        if( fluid.getVersion().getLoadVersion() < 0 ) {
            int size = fluid.getSize();
            for( int x = 0; x < size; x++ ) {
                for( int z = 0; z < size; z++ ) {
                    int elev = terrain.getElevation(x, z);
                    // Cells at exactly seaLevel count as dry. Every cell gets a fluid elevation of
                    // seaLevel, so only the type tells them apart: 1 for water and -1 for dry.
                    if( elev < seaLevel ) {
                        fluid.setElevation(x, z, (short)seaLevel);
                        fluid.setType(x, z, (byte)1);

                        byte type = terrain.getType(x, z);
                        // Only the foliage bits change here; base type, wetness and the frozen bit
                        // of the submerged cell are kept.
                        terrain.setType(x, z, TerrainTypes.setFoliageLevel(type, 0));
                    } else {
                        fluid.setElevation(x, z, (short)seaLevel);
                        fluid.setType(x, z, (byte)-1);
                    }
                }
            }
            fluid.getVersion().markChanged();
        }
    }

    protected void generateElevation( TerrainImage target ) {

        TerrainImageId id = target.getId();

        // Calculate the world extents
        Vec3i world = id.getTileId().getWorld(null);
        double xCorner = world.x;
        double zCorner = world.z;

        // Sample spacing in world units. For example, 256 samples give a scale of 4, so sample x =
        // 10 reads the fractal at xCorner + 40.
        int scale = 1024 / id.getResolution().getSamples();
        int size = target.getSize();

        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) {
                double xp = xCorner + x * scale;
                double zp = zCorner + z * scale;

                double yp = fractal.getElevation(xp, zp);
                // Truncated toward zero and then narrowed to short; the fluid pass compares these
                // stored values against seaLevel.
                int elevation = (int)yp;

                target.setElevation(x, z, (short)elevation);
            }
        }
    }

}
