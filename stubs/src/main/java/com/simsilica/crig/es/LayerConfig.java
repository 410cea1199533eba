// Stand-in for the maker's character rig library: one animation layer of a rig's configuration, written from this project's callers.
package com.simsilica.crig.es;

import java.util.Arrays;

/**
 *  An animation layer: the actions it can play and the part of the rig
 *  (mask) it plays on, null for the whole rig.
 */
public class LayerConfig {

    private String mask;
    private String[] actions;

    private LayerConfig() {
    }

    public LayerConfig( String mask, String... actions ) {
        this.mask = mask;
        this.actions = actions.clone();
    }

    @Override
    public String toString() {
        return "LayerConfig[mask=" + mask + ", actions=" + Arrays.toString(actions) + "]";
    }
}
