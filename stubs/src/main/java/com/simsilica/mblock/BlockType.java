// Stand-in for the maker's block library: one registered block type, written from this project's callers.
package com.simsilica.mblock;

/**
 *  A registered block type.  Its id is its index in BlockTypeIndex.
 */
public class BlockType {

    private final BlockName name;

    BlockType( BlockName name ) {
        this.name = name;
    }

    public BlockName getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BlockType[" + name + "]";
    }
}
