// Stand-in for the maker's character rig library: the player of a rig's current action, written from this project's callers.
package com.simsilica.crig.sim;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.es.LayerConfig;

/**
 *  Plays one action at a time on a rig: it remembers the current action
 *  and its playback speed, advances its time on update() and sets the
 *  rig's pending pose whenever the action or time changes (the caller
 *  then calls the rig's update()).  Changing the action restarts its time.
 */
public class AnimPump {

    private final RigShape rig;
    private final LayerConfig layer;
    private String action;
    private double speed;
    private double time;

    /**
     *  layer is the layer the pump plays on, null for the rig's base layer.
     */
    public AnimPump( RigShape rig, LayerConfig layer ) {
        this.rig = rig;
        this.layer = layer;
    }

    public void setCurrentAction( String action, double speed ) {
        if( !action.equals(this.action) ) {
            this.action = action;
            this.time = 0;
        }
        this.speed = speed;
        rig.setPose(action, time);
    }

    /**
     *  Sets how far into the current action, in seconds.
     */
    public void setTime( double time ) {
        this.time = time;
        rig.setPose(action, time);
    }

    /**
     *  Advances the current action by step seconds times its speed.
     */
    public void update( double step ) {
        time += step * speed;
        rig.setPose(action, time);
    }

    @Override
    public String toString() {
        return "AnimPump[" + action + " x" + speed + " @" + time + ", layer=" + layer + "]";
    }
}
