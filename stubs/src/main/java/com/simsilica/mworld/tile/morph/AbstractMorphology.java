// Stand-in for the maker's voxel world engine: base class of morphologies, written from this project's callers.
package com.simsilica.mworld.tile.morph;

/**
 *  Base class of Morphology implementations.  It holds no state and has a
 *  no-argument constructor, so subclasses can be Java-serialized or filled
 *  by reflection field by field.
 */
public abstract class AbstractMorphology implements Morphology {

    protected AbstractMorphology() {
    }
}
