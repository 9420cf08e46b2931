// Stand-in for Sceneform's CollisionShape (com.google.ar.sceneform.collision), which no registry
// serves: a shape in a node's local space that rays are tested against.
package com.google.ar.sceneform.collision;

public abstract class CollisionShape {
    /** Distance along the ray (in the ray's units) to the first hit, or -1 for a miss. */
    public abstract float rayIntersection(Ray ray);
}
