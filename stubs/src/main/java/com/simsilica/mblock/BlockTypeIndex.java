// Stand-in for the maker's block library: the static registry of block types, written from this project's callers.
package com.simsilica.mblock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  The static registry of block types.  The index of a type in getTypes()
 *  is its type id, the value stored (below the flag bits) in leaf cells.
 *  Index 0 is empty space and holds null.  The list is the fixed set of
 *  block names this project looks up, plus a "bad" block used for names
 *  that are not registered.
 */
public class BlockTypeIndex {

    private static final String[] CUBES = {
        "sand", "dirt", "grass", "dry-grass", "sandstone", "stone", "cobble",
        "dark-granite", "bmarble", "wmarble", "snow", "ice", "leather", "steel",
        "steel-black", "steel-light", "wood", "shrub", "glass", "W&D", "mud-stone",
        "shingles", "thatch", "rock", "rock-capped", "corn"
    };

    private static final BlockType[] types;
    private static final Map<BlockName, Integer> index = new HashMap<>();
    private static final int badType;

    static {
        List<BlockName> names = new ArrayList<>();
        names.add(null); // 0 = empty
        names.add(new BlockName("bad", "cube"));
        for( String base : CUBES ) {
            names.add(new BlockName(base, "cube"));
        }
        names.add(new BlockName("leaves", "leaf"));
        names.add(new BlockName("leaves2", "leaf"));
        names.add(new BlockName("pine", "leaf"));
        names.add(new BlockName("trunk", "vcyl"));
        names.add(new BlockName("trunk", "vcyl25"));
        for( int rotation = 0; rotation < 4; rotation++ ) {
            names.add(new BlockName("trunk", "branch", rotation));
        }
        names.add(new BlockName("magic-white", "mini2"));
        names.add(new BlockName("magic-red", "mini2"));

        types = new BlockType[names.size()];
        for( int i = 1; i < types.length; i++ ) {
            types[i] = new BlockType(names.get(i));
            index.put(names.get(i), i);
        }
        badType = index.get(new BlockName("bad", "cube"));
    }

    /**
     *  Returns the type id for the name, or defaultType if it is not registered.
     */
    public static int findType( BlockName name, int defaultType ) {
        Integer result = index.get(name);
        return result == null ? defaultType : result;
    }

    /**
     *  Returns the type id for the name, or the bad type id if it is not registered.
     */
    public static int findType( BlockName name ) {
        return findType(name, badType);
    }

    public static int getBadTypeIndex() {
        return badType;
    }

    /**
     *  Returns all types indexed by type id.  Entry 0 (empty) is null.
     */
    public static BlockType[] getTypes() {
        return types.clone();
    }
}
