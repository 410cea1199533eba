// Stand-in for the maker's character rig library: the animation setup of a rigged entity, written from this project's callers.
package com.simsilica.crig.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Arrays;

/**
 *  A component, on an entity of its own, giving the animation layers of
 *  the target entity's rig.  Find it with
 *  Filters.fieldEquals(AnimationConfig.class, "target", id).  It persists
 *  with the world.
 */
public class AnimationConfig implements EntityComponent, PersistentComponent {

    private EntityId target;
    private LayerConfig[] layers;

    private AnimationConfig() {
    }

    public AnimationConfig( EntityId target, LayerConfig... layers ) {
        this.target = target;
        this.layers = layers.clone();
    }

    @Override
    public String toString() {
        return "AnimationConfig[target=" + target + ", layers=" + Arrays.toString(layers) + "]";
    }
}
