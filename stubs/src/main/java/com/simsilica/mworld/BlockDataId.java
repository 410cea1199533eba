// Stand-in for the maker's voxel world engine: the id of a block model, written from this project's callers.
package com.simsilica.mworld;

/**
 *  Identifies a BlockData (a block model that inserts place in the world).
 *  Ids are resolved to their BlockData by a Function given to the
 *  TileManager (see TileManager.setBlockDataResolver).
 */
public final class BlockDataId {

    private final int id;

    public BlockDataId( int id ) {
        this.id = id;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof BlockDataId) ) {
            return false;
        }
        return id == ((BlockDataId)o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "BlockDataId[" + id + "]";
    }
}
