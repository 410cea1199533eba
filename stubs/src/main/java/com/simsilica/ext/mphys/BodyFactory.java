// Stand-in for the maker's physics extension: the maker of entity bodies, written from this project's callers.
package com.simsilica.ext.mphys;

import com.simsilica.crig.RigShape;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 *  Makes the bodies of the MPhysSystem and runs the dynamic initializers
 *  on each new one.  A shape name ending in ".rig" (e.g. "cow.rig") gives
 *  a RigShape of radius 0.4 and height 1; any other name a plain
 *  MBlockShape of radius 0.5 and height 1.  A body's mass is its
 *  cylinder's volume times 200 (about 100 for a rig).
 */
public class BodyFactory<S extends MBlockShape> {

    private static final double RIG_RADIUS = 0.4;
    private static final double RIG_HALF_HEIGHT = 0.5;
    private static final double BLOCK_RADIUS = 0.5;
    private static final double BLOCK_HALF_HEIGHT = 0.5;
    private static final double DENSITY = 200;

    private final List<Function<RigidBody<EntityId, S>, Void>> initializers = new CopyOnWriteArrayList<>();

    /**
     *  Adds a function called with each new body, after it is in the space.
     */
    public void addDynamicInitializer( Function<RigidBody<EntityId, S>, Void> initializer ) {
        initializers.add(initializer);
    }

    /**
     *  Makes the body with its shape origin at the spawn location.
     */
    @SuppressWarnings("unchecked")
    RigidBody<EntityId, S> createBody( EntityId id, String shapeName, SpawnPosition spawn ) {
        // In this stub, shape and mass follow only the name's suffix, unlike MPhys, whose
        // BodyFactory builds the shape through its shape factory.
        boolean rig = shapeName.endsWith(".rig");
        double radius = rig ? RIG_RADIUS : BLOCK_RADIUS;
        double halfHeight = rig ? RIG_HALF_HEIGHT : BLOCK_HALF_HEIGHT;
        MBlockShape shape = rig ? new RigShape(shapeName, radius, halfHeight)
                                : new MBlockShape(shapeName, radius, halfHeight);
        double mass = DENSITY * Math.PI * radius * radius * 2 * halfHeight;

        RigidBody<EntityId, S> body = new RigidBody<>(id, (S)shape, mass);
        body.orientation.set(spawn.getOrientation());
        body.position.set(spawn.getLocation());
        // Lift the center of mass so the shape origin lands on the spawn location
        Vec3d origin = shape.getWorldShapeOrigin(body);
        body.position.addLocal(spawn.getLocation().subtract(origin));
        return body;
    }

    void initialize( RigidBody<EntityId, S> body ) {
        for( Function<RigidBody<EntityId, S>, Void> f : initializers ) {
            f.apply(body);
        }
    }
}
