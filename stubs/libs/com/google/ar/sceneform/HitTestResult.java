// Stand-in for Sceneform's HitTestResult (com.google.ar.sceneform), which no registry serves: the
// nearest node a ray hit, with the world point and distance.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class HitTestResult {
    private Node node;
    private Vector3 point = Vector3.zero();
    private float distance = Float.MAX_VALUE;

    void set(Node node, Vector3 point, float distance) {
        this.node = node;
        this.point = point;
        this.distance = distance;
    }

    /** Null when the ray hit nothing. */
    public Node getNode() {
        return node;
    }

    public Vector3 getPoint() {
        return new Vector3(point);
    }

    public float getDistance() {
        return distance;
    }
}
