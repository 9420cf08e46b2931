// Stand-in for Sceneform's AnchorNode (com.google.ar.sceneform), which no registry serves: a node
// that follows an ARCore anchor's pose while the anchor is tracked.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    private final Anchor anchor;

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        if (anchor != null && anchor.getTrackingState() == TrackingState.TRACKING) {
            Pose pose = anchor.getPose();
            // Jumps straight to the pose, whereas Sceneform's AnchorNode smooths the move by
            // default.
            setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
            setWorldRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
        }
    }
}
