/*
 * Classifies each terrain cell of a tile into a packed byte holding base material, foliage,
 * wetness and frozen state. It runs only when the terrain image's load version is negative, and it
 * reads the elevations already stored in that image, so the elevation pass must have filled them
 * first. For each cell it asks the WorldFractal for climate values and picks a base type from
 * elevation and climate. It then derives foliage and wetness levels, adjusts wet sand and bare
 * dirt, turns steep sand or dirt into stone, and packs the fields using the TerrainTypes bit
 * layout.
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

public class TerrainTypeGenerator implements TileFunction {

    static Logger log = LoggerFactory.getLogger(TerrainTypeGenerator.class);

    private int seaLevel = 128;
    private int treeLine = 618;

    private WorldFractal fractal;

    public TerrainTypeGenerator( WorldFractal fractal ) {

        this.fractal = fractal;
    }

    public void accept( Tile tile ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        if( terrain.getVersion().getLoadVersion() < 0 ) {
            generateTypes(terrain);
        }
    }

    private double clamp( double val, double min, double max ) {
        if( val <= min )
            return min;
        else if( val >= max )
            return max;
        return val;
    }

    protected void generateTypes( TerrainImage target ) {

        TerrainImageId id = target.getId();

        // Calculate the world extents
        Vec3i world = id.getTileId().getWorld(null);
        double xCorner = world.x;
        double zCorner = world.z;

        // Same sample spacing as the elevation pass, so xp and zp land on the points whose
        // elevations are stored.
        int scale = 1024 / id.getResolution().getSamples();
        int size = target.getSize();

        int pos = 0;
        // A single BioInfo is refilled by getBioInfo for every cell.
        BioInfo info = new BioInfo();

        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) {
                double xp = xCorner + x * scale;
                double zp = zCorner + z * scale;

                boolean debug = false;
                if( debug )
                    log.info("Debugging:" + xp + ", " + zp);

                int elevation = target.getElevation(x, z);

                // The already generated elevation is reused as the height
                double yp = elevation;

                int baseType = TerrainTypes.TYPE_SAND;
                int foliage = TerrainTypes.FOLIAGE0;
                int wetness = TerrainTypes.WET0;
                int frozen = 0;

                fractal.getBioInfo(xp, yp, zp, info);
if( debug )
log.info("bio:" + info);

                // Temperatures at or below 0.2857 set the frozen bit. That bit also feeds the ice
                // test and stops the wetness reduction further down.
                if( info.temperature <= 0.2857 ) {
if( debug )
log.info("frozen");
                    frozen = 1;
                }

                // Terrain base type
                if( elevation <= seaLevel ) {
                    baseType = TerrainTypes.TYPE_SAND;
                } else if( elevation >= treeLine ) {
                    // Rock
                    baseType = TerrainTypes.TYPE_STONE4;
                } else if( info.vegetationLevel <= 0.1 && info.temperature > 0.5 ) {
                    // Sand
                    baseType = TerrainTypes.TYPE_SAND;
                } else if( frozen > 0 && info.precipitation > 0.5 ) {
                    // ice
                    double iceFactor = (0.2857 - info.temperature) / 0.2857;
                    if( info.precipitation + iceFactor * 0.5 > 0.8 ) {
                        baseType = TerrainTypes.TYPE_ICE;
                    } else {
                        // else snow
                        baseType = TerrainTypes.TYPE_DIRT;
                    }
                } else {
                    // Dirt/grass
                    baseType = TerrainTypes.TYPE_DIRT;
                }
if( debug )
log.info("base type:" + baseType);

                // Map these numbers from 0-1.0 to 0-3; ground below sea level keeps no foliage
                foliage = elevation < seaLevel ? TerrainTypes.FOLIAGE0
                        : (int)(Math.round(info.vegetationLevel * 3)) & 3;
                // Precipitation 0.6 becomes round(1.8) = 2. The & 3 keeps two bits, so an input of
                // 1.2 rounds to 4 and wraps to 0; foliage behaves the same way.
                wetness = (int)(Math.round(info.precipitation * 3)) & 3;
if( debug )
log.info("foliage:" + foliage + "  wetness:" + wetness);

                // Wet, bare sand above sea level becomes dirt
                if( yp > seaLevel && baseType == TerrainTypes.TYPE_SAND
                        && wetness > 1 && foliage == TerrainTypes.FOLIAGE0 ) {
                    // A cell converted here can still pass the next block's test, because its
                    // wetness is at least 1 after the decrement.
                    baseType = TerrainTypes.TYPE_DIRT;
                    wetness--;
if( debug )
log.info("sand-to-dirt -> foliage:" + foliage + "  wetness:" + wetness);
                }

                if( yp > seaLevel && wetness > 0 && foliage == TerrainTypes.FOLIAGE0
                        && baseType == TerrainTypes.TYPE_DIRT ) {
                    // Bare, wet dirt gets its foliage from the soil quality
                    foliage = (int)(Math.round(info.soilQuality * 3)) & 3;

                    // Frozen cells keep their wetness when they gain foliage.
                    if( frozen == 0 )
                        wetness--;// assume it's taking some out
if( debug )
log.info("foliage upgrade -> foliage:" + foliage + "  wetness:" + wetness);
                }

                // Fix up the baseType to reflect it's slope...
                if( baseType != TerrainTypes.TYPE_ICE && baseType < TerrainTypes.TYPE_STONE1 ) {
                    // Only sand and dirt reach this block. Neighbours are read from the stored
                    // image only at full resolution and away from the tile edge. Otherwise the
                    // fractal is sampled one world unit away, which at scale 1 is the same spacing
                    // as a neighbouring sample.
                    int n;
                    if( scale <= 1 && z != 0 ) {
                        // Can look locally
                        n = target.getElevation(x, z-1);
                    } else {
                        // Have to use the elevation function
                        n = (int)fractal.getElevation(xp, zp-1);
                    }

                    int s;
                    if( scale <= 1 && z != size - 1 ) {
                        // Can look locally
                        s = target.getElevation(x, z+1);
                    } else {
                        // Have to use the elevation function
                        s = (int)fractal.getElevation(xp, zp+1);
                    }

                    int w;
                    if( scale <= 1 && x != 0 ) {
                        // Can look locally
                        w = target.getElevation(x-1, z);
                    } else {
                        // Have to use the elevation function
                        w = (int)fractal.getElevation(xp-1, zp);
                    }

                    int e;
                    if( scale <= 1 && x != size - 1 ) {
                        // Can look locally
                        e = target.getElevation(x+1, z);
                    } else {
                        // Have to use the elevation function
                        e = (int)fractal.getElevation(xp+1, zp);
                    }

                    int maxDrop = 0;
                    int threshold = 1;

                    // Only drops count; a neighbour higher than this cell adds nothing. For
                    // example, elevation 140 with neighbours 139, 138, 140 and 141 gives a maxDrop
                    // of 2, which turns sand to stone but leaves dirt as dirt. A drop of 3 or more
                    // makes either one stone.
                    maxDrop = Math.max(maxDrop, elevation - n);
                    maxDrop = Math.max(maxDrop, elevation - s);
                    maxDrop = Math.max(maxDrop, elevation - e);
                    maxDrop = Math.max(maxDrop, elevation - w);

                    if( maxDrop > 2 ) {
                        // Stone
                        baseType = TerrainTypes.TYPE_STONE4;
                    } else if( maxDrop > 1 ) {
                        // Cliff
                        if( baseType == TerrainTypes.TYPE_SAND ) {
                            baseType = TerrainTypes.TYPE_STONE4;
                        } else {
                            baseType = TerrainTypes.TYPE_DIRT;
                        }
                    }
                }

                // For example, dirt with foliage 2, wetness 1 and no frost packs to 1 | 16 | 32 =
                // 49.
                int type = (baseType & 0x7)
                        | ((foliage & 0x3) << 3)
                        | ((wetness & 0x3) << 5)
                        | (frozen << 7);

                // And one final test
                target.setType(x, z,(byte)type);
                // Reads the wetness back out of the packed value through TerrainTypes and throws
                // if it differs from the level just packed.
                if( wetness != TerrainTypes.getWetnessLevel(type) ) {
                    throw new RuntimeException("See... that's not right.");
                }
            }
        }

        // Marked changed once, after every cell has been written.
        target.getVersion().markChanged();
    }

}
