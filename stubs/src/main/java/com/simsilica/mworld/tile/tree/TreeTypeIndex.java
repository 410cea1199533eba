// Stand-in for the maker's voxel world engine: the registry of tree types, written from this project's callers.
package com.simsilica.mworld.tile.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  Registry of tree types.  initialize() lets each registered type look up
 *  its block ids; terminate() empties the registry.
 */
public class TreeTypeIndex {

    private static final TreeTypeIndex instance = new TreeTypeIndex();

    private final List<TreeType> types = new CopyOnWriteArrayList<>();

    public static TreeTypeIndex getInstance() {
        return instance;
    }

    public void registerType( TreeType type ) {
        types.add(type);
    }

    /**
     *  Calls initialize(this) on each registered type.
     */
    public void initialize() {
        for( TreeType type : types ) {
            type.initialize(this);
        }
    }

    public void terminate() {
        types.clear();
    }
}
