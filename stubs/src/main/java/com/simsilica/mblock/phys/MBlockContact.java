// Stand-in for the maker's block physics: contacts that also name the touching parts and blocks, written from this project's callers.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;

/**
 *  A contact that also tells what touched on each side: part1/part2 is
 *  the shape part of body1/body2 (or of the query shape), and null for
 *  the world; type1/type2 is the block type id of a touching world cell
 *  and 0 for a body or query shape.
 */
public class MBlockContact<K, S> extends Contact<K, S> {

    public MBlockShape.Part part1;
    public MBlockShape.Part part2;
    public int type1;
    public int type2;

    MBlockContact( RigidBody<K, S> body1, MBlockShape.Part part1, int type1,
                   RigidBody<K, S> body2, MBlockShape.Part part2, int type2,
                   Vec3d contactPoint, Vec3d contactNormal ) {
        super(body1, body2, contactPoint, contactNormal);
        this.part1 = part1;
        this.part2 = part2;
        this.type1 = type1;
        this.type2 = type2;
    }
}
