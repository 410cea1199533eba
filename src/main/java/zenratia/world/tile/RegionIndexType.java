package zenratia.world.tile;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A statically defined index type that defines a way of 
 *  determining a type for any given tile point.  Right now
 *  it is just used for making land masses rather than generic.
 */
public class RegionIndexType {
 
    static Logger log = LoggerFactory.getLogger(RegionIndexType.class);
 
    /**
     * Shared instance; its function maps elevation to 0 for sea and 1 for land.
     */
    public static final RegionIndexType LAND = new RegionIndexType(0, "land/sea", landMasses());
 
    private int typeId;
    private String name;  
 
    private Function<SedectileData,int[][]> typesFunction;
 
    public RegionIndexType( int typeId, String name, Function<SedectileData,int[][]> typesFunction ) {
        this.typeId = typeId;
        this.name = name;
        this.typesFunction = typesFunction;
    } 

    /**
     * The returned array is indexed [x][z] and must be SedectileData.SIZE square for
     * LocalRegionIndex.
     */
    public int[][] createTypes( SedectileData data ) {
        return typesFunction.apply(data);
    }
    
    public static Function<SedectileData,int[][]> landMasses() {
        return new Function<SedectileData,int[][]>() {
            @Override
            public int[][] apply( SedectileData tile ) {
                int count = tile.getSize();
                final int[][] types = new int[count][count];
                for( int x = 0; x < count; x++ ) {
                    for( int z = 0; z < count; z++ ) {
                        int e = tile.getElevation(x, z);
                        
                        // Elevations below 124 are sea (0), the rest is land (1)
                        if( e < 124 ) {
                            types[x][z] = 0;
                        } else {
                            types[x][z] = 1;
                        }
                    }
                }
                return types;
            }
        };
    }

}
