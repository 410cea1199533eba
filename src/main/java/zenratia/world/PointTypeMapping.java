/*
 * Translates world cell types into point indexes for a point-cloud view. The constructor walks
 * every registered block type once and records, by index, a replacement byte for each block type
 * whose base name it recognises. getPointIndex then handles each cell in one of three ways:
 * terrain cells return null, flora cells get a null type with code 0, and all other cells get the
 * remapped value, or the incoming type unchanged, paired with one shared PointType. The map is
 * filled only in the constructor and only read after that.
 */
package zenratia.world;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.tile.pc.PointIndex;
import com.simsilica.mworld.tile.pc.PointIndexFunction;
import com.simsilica.mworld.tile.pc.PointType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointTypeMapping implements PointIndexFunction {

    static Logger log = LoggerFactory.getLogger(PointTypeMapping.class);

    /**
     * Bit patterns compared against CellGenType.getTypeBits(rawType) to tell terrain and flora
     * cells apart.
     */
    private final int TERRAIN_BITS = CellGenType.Terrain.getBits();
    private final int FLORA_BITS = CellGenType.Flora.getBits();

    /**
     * Shared by every non-flora PointIndex this object fills, so all such points carry the same
     * PointType and differ only in their byte code.
     */
    private PointType defaultType = new PointType((byte)0);

    private Set<Integer> groundTypes = new HashSet<>();
    private Set<Integer> skipTypes = new HashSet<>();
    /**
     * Keys are positions in BlockTypeIndex.getTypes() and values are the byte codes written by
     * getPointIndex. Several names share a value: wood and dirt both give the brown value, and
     * grass, shrub and pine all give 32.
     */
    private Map<Integer, Integer> typeMap = new HashMap<>();

    public PointTypeMapping() {
        int brown = 8;
        int tan = 36;
        int slate = 40;
        int grayTan = 39;
        int yellow = 37;

        // Null entries are skipped. A block type whose base name matches none of the branches gets
        // no entry, so getPointIndex passes its index through as it is.
        BlockType[] types = BlockTypeIndex.getTypes();
        for( int i = 0; i < types.length; i++ ) {
            BlockType type = types[i];
            if( type == null )
                continue;
            String base = type.getName().getBase();

            if( "wood".equals(base) ) {
                typeMap.put(i, brown);
            } else if( "W&D".equals(base) ) {
                typeMap.put(i, tan);
            } else if( "mud-stone".equals(base) ) {
                typeMap.put(i, slate);
            } else if( "shingles".equals(base) ) {
                typeMap.put(i, grayTan);
            } else if( "thatch".equals(base) ) {
                typeMap.put(i, yellow);
            } else if( "sand".equals(base) ) {
                //Sand.04
                typeMap.put(i, 2);
            } else if( "dirt".equals(base) ) {
                typeMap.put(i, brown);
            } else if( "grass".equals(base) ) {
                //grass.04
                typeMap.put(i, 32);
            } else if( "stone".equals(base) ) {
                //obsidian
                typeMap.put(i, 59);
            } else if( "leaves".equals(base) ) {
                //leaves.05
                typeMap.put(i, 29);
            } else if( "leaves2".equals(base) ) {
                //leaves2.04
                typeMap.put(i, 31);
            } else if( "shrub".equals(base) ) {
                //grass.04
                typeMap.put(i, 32);
            } else if( "trunk".equals(base) ) {
                //trunk.05
                typeMap.put(i, 38);
            } else if( "pine".equals(base) ) {
                //grass.04
                typeMap.put(i, 32);
            } else if( "cobble".equals(base) ) {
                typeMap.put(i, 58);
            } else if( "bmarble".equals(base) ) {
                typeMap.put(i, 50);
            } else if( "wmarble".equals(base) ) {
                //marble07
                typeMap.put(i, 42);
            } else if( "snow".equals(base) ) {
                //snow.02
                typeMap.put(i, 41);
            } else if( "rock".equals(base) ) {
                //Rock.02
                typeMap.put(i, 51);
            } else if( "rock-capped".equals(base) ) {
                typeMap.put(i, 51);
            } else if( "steel".equals(base) ) {
                //ztStainless-steel.jpg
                typeMap.put(i, 43);
            } else if( "steel-black".equals(base) ) {
                //steel.06
                typeMap.put(i, 49);
            } else if( "steel-light".equals(base) ) {
                //marble other
                typeMap.put(i, 42);
            } else if( "corn".equals(base) ) {
                //corn.01
                typeMap.put(i, 64);
            }


        }
    }

    @Override
    public PointIndex getPointIndex( int rawType, int type, PointIndex target) {
        // We will support flora but not terrain
        int typeBits = CellGenType.getTypeBits(rawType);
        // Checked before target is allocated, so terrain cells return null without creating a
        // PointIndex.
        if( typeBits == TERRAIN_BITS )
            return null;

        if( target == null )
            target = new PointIndex();

        // Flora is tested before the remap, so flora types never go through typeMap.
        if( typeBits == FLORA_BITS ) {
            // The zero type is what we use for 'air' and
            // it's also the code that we use for 'use the raw render block model'
            target.set(null, (byte)0);
            return target;
        }

        // Unmapped types keep their own value. The byte cast below keeps only the low 8 bits, so a
        // type of 300 would be written as 44.
        Integer remap = typeMap.get(type);
        if( remap != null )
            type = remap;

        target.set(defaultType, (byte)type);
        return target;
    }
}
