package zenratia.world.tile;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;

import java.io.Serializable;

import zenratia.world.BioInfo;
import zenratia.world.WorldFractal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The world for a particular tile.  Currently the chunking may be an issue but
 *  can be fixed later.
 */
public class SedectileData implements Serializable {
 
    static Logger log = LoggerFactory.getLogger(SedectileData.class);
 
    /**
     * Generation levels are ordered; generators skip data whose level is at or above theirs.
     */
    public static final int GENERATION_NONE = 0;
    public static final int GENERATION_SAMPLES = 1;
    public static final int GENERATION_REGIONS = 2;
    public static final int GENERATION_SEA_COSTS = 3;
 
    private static final long serialVersionUID = 42;

    // Didn't want to make the constants *too* long
    public static final int SIZE = 128;
    
    // For now, let's keep the same spread... let's
    // make sure that works first.
    public static final int SPREAD = 128;

    private SedectileId id;
    private Vec3i origin;
    /**
     * Cells are stored row-major by z, see index().
     */
    private short[] elevation = new short[SIZE * SIZE];
    private int[] metaData = new int[elevation.length];

    private int[] seaDistances = new int[elevation.length];
    private double[] seaCosts = new double[elevation.length];
    
    /**
     * Starts at GENERATION_NONE.
     */
    private int generationLevel;
    
    public SedectileData( SedectileId id ) {
        this.id = id;
        this.origin = id.getWorld(null);
    }
    
    public int getSize() {
        return SIZE;
    }
    
    public int getSpread() {
        return SPREAD;
    }
    
    public void setGenerationLevel( int generationLevel ) {
        this.generationLevel = generationLevel;
    }
    
    public int getGenerationLevel() {
        return generationLevel;
    }

    public short getElevation( int x, int z ) {
        int index = index(x, z);
        return elevation[index];
    }
    
    public int getMetaData( int x, int z ) {
        int index = index(x, z);
        return metaData[index];
    }

    public int getSeaDistance( int x, int z ) {
        return seaDistances[index(x, z)];
    }
    
    public double getSeaCost( int x, int z ) {
        return seaCosts[index(x, z)];
    }
 
    /**
     * Returns true only if something actually changed, so callers can tell when a sweep has
     * settled.
     */
    public boolean resetSeaCosts( int x, int z ) {
        // Reset all state to infinity.  It's a standard sweep
        // from the closest to furthest and should calculate costs
        // properly in any order.
        boolean changed = false;
        int index = index(x, z);
        if( seaDistances[index] != Integer.MAX_VALUE ) {
            seaDistances[index] = Integer.MAX_VALUE;
            changed = true;
        }
        if( seaCosts[index] != Double.POSITIVE_INFINITY ) {
            seaCosts[index] = Double.POSITIVE_INFINITY;
            changed = true;
        }
        return changed;
    }
    
    /**
     * Keeps the cheapest cost; distance is only updated together with a lower cost, and equal
     * costs change nothing.
     */
    public boolean updateSeaCosts( int x, int z, int distance, double cost ) {
        boolean changed = false;
        int index = index(x, z);
        if( this.seaCosts[index] > cost ) {
            this.seaCosts[index] = cost;
            this.seaDistances[index] = distance;
            changed = true;
        }
        return changed;
    }

    // For now, while just for generation, I'm giving the metadata
    // the same treatment as an array of points.  Later, I might
    // make it into a map of objects or an array - it's just all
    // binary anyway so an int works great for passing between
    // functions as well as for storing.
    // For example, a specific generator could define a small class
    // that has all of the metadata info laid out find a way to
    // efficiently convert to and from the underlying int.
    // The problem with this is giving each metadata chunk a unique
    // ID and remembering what each one is... especially as they
    // may be reloaded from previous versions of what the object
    // layout was.
    // So, we define temperature, precipitation, soil quality, and
    // vegetation to be 8-bit values (0-255).  They can be interpolated
    // later if need be by getting the value for each corner position... 4
    // separate values could even remain un-interpolated.
    
    public double getTemperature( int metaData ) {
        // Temperature sits in the top byte; e.g. 0xff000000 gives 1.0.
        return ((metaData>>24)&0xff)/255.0;
    }

    public double getPrecipitation( int metaData ) {
        return ((metaData>>16)&0xff)/255.0;
    }

    public double getSoilQuality( int metaData ) {
        return ((metaData>>8)&0xff)/255.0;
    }

    public double getVegetationLevel( int metaData ) {
        return (metaData&0xff)/255.0;
    }
    
    public static int toMetaData( BioInfo info ) {
        return toMetaData(info.temperature, info.precipitation, info.soilQuality, info.vegetationLevel);
    }
    
    /**
     * Values below 0 are clamped to 0, but values above 1 are not clamped and wrap through the
     * 0xff mask; e.g. 1.5 gives 382, stored as 126.
     */
    public static int toMetaData( double temperature, double precipitation, double soil, double vegetation ) {    
        int t = (int)(temperature * 255);
        if( t < 0 ) t = 0;
        int p = (int)(precipitation * 255);
        if( p < 0 ) p = 0;
        int s = (int)(soil * 255);
        if( s < 0 ) s = 0;
        int v = (int)(vegetation * 255);
        if( v < 0 ) v = 0;
        
        int result = t&0xff;
        result = (result << 8) | (p&0xff);
        result = (result << 8) | (s&0xff);
        result = (result << 8) | (v&0xff); 
        return result;
     }

    /**
     * No bounds check; x outside 0..SIZE-1 silently lands in a neighbouring row.
     */
    private int index( int x, int z ) {
        return z * SIZE + x;
    }

    public void initialize( WorldFractal fractal ) {
        BioInfo info = new BioInfo();
        for( int i = 0; i < SIZE; i++ ) {
            for( int j = 0; j < SIZE; j++ ) {
                // Each cell samples the world SPREAD units apart, so one sedectile covers
                // SIZE*SPREAD = 16384 units per side.
                double x = origin.x + i * SPREAD;
                double z = origin.z + j * SPREAD;

                // Precompute the elevation in a separate array
                double y = fractal.getElevation(x, z);
                fractal.getBioInfo(x, y, z, info);
 
                // Convert it to the damn short already!!
                int index = index(i, j);
                // Elevation is truncated toward zero and must fit in a short.
                elevation[index] = (short)y;
                metaData[index] = toMetaData(info);
 
                // Initialize the sea cost numbers
                seaDistances[index] = Integer.MAX_VALUE;
                seaCosts[index] = Double.POSITIVE_INFINITY;
            }
        }
    }

}
