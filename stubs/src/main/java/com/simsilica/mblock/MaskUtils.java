// Stand-in for the maker's block library: masking of raw leaf cell values, written from this project's callers.
package com.simsilica.mblock;

/**
 *  Raw leaf cell values hold the block type id (BlockTypeIndex) in bits
 *  0-15.  Flag bits sit above: the generation type field in bits 16-17
 *  (CellGenType) and the tree flag in bit 18 (AbstractTreeType.TREE_BITS).
 */
public class MaskUtils {

    private static final int TYPE_MASK = 0xffff;

    /**
     *  Strips the flag bits from a raw cell value, leaving the block type id.
     */
    public static int getType( int raw ) {
        return raw & TYPE_MASK;
    }
}
