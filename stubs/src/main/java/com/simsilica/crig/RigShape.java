// Stand-in for the maker's character rig library: a body shape posed by animations, written from this project's callers.
package com.simsilica.crig;

import com.simsilica.mblock.phys.MBlockShape;

import java.util.HashMap;
import java.util.Map;

/**
 *  A character's collision shape that an AnimPump poses.  Its single part
 *  is named "rig".  The pump sets the current action and its time, setMix()
 *  sets how strongly an action applies (1 when never set), and update()
 *  applies the pending pose to the shape.  The collision volume itself is
 *  the plain cylinder of MBlockShape and does not change with the pose.
 */
public class RigShape extends MBlockShape {

    private final Map<String, Double> mixes = new HashMap<>();
    private final Map<String, AttachmentPoint> attachments = new HashMap<>();

    // The pose set by the pump and not yet applied
    private String action;
    private double time;

    // The applied pose
    private String posedAction;
    private double posedTime;
    private double posedMix;

    public RigShape( String name, double radius, double halfHeight ) {
        super(name, "rig", radius, halfHeight);
    }

    /**
     *  Sets the pending pose: the action and how far into it, in seconds.
     */
    public void setPose( String action, double time ) {
        this.action = action;
        this.time = time;
    }

    /**
     *  Sets the weight, 0 to 1, of the action in the pose.
     */
    public void setMix( String action, double mix ) {
        mixes.put(action, mix);
    }

    /**
     *  Applies the pending pose and mix.
     */
    public void update() {
        posedAction = action;
        posedTime = time;
        posedMix = action == null ? 0 : mixes.getOrDefault(action, 1.0);
    }

    /**
     *  Returns the named attachment point, the same object for each call with the name.
     */
    public AttachmentPoint getAttachmentPoint( String name ) {
        return attachments.computeIfAbsent(name, n -> new AttachmentPoint(this, n));
    }

    @Override
    public String toString() {
        return super.toString() + "[pose=" + posedAction + "@" + String.format("%.2f", posedTime)
                + " mix:" + String.format("%.2f", posedMix) + "]";
    }
}
