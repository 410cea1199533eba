// Stand-in for the maker's character rig library: a named point of a rig, written from this project's callers.
package com.simsilica.crig;

/**
 *  A named point of a rig where things can be held or attached, such as
 *  "hand.right".
 */
public class AttachmentPoint {

    private final RigShape rig;
    private final String name;

    AttachmentPoint( RigShape rig, String name ) {
        this.rig = rig;
        this.name = name;
    }

    @Override
    public String toString() {
        return "AttachmentPoint[" + name + " of " + rig + "]";
    }
}
