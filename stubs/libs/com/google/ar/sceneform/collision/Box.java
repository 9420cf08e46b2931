// Stand-in for Sceneform's Box (com.google.ar.sceneform.collision), which no registry serves: an
// axis-aligned box in local space, tested with the slab method.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Box extends CollisionShape {
    private final Vector3 size;
    private final Vector3 center;

    public Box(Vector3 size, Vector3 center) {
        this.size = new Vector3(size);
        this.center = new Vector3(center);
    }

    public Vector3 getSize() {
        return new Vector3(size);
    }

    public Vector3 getCenter() {
        return new Vector3(center);
    }

    public Vector3 getExtents() {
        return size.scaled(0.5f);
    }

    @Override
    public float rayIntersection(Ray ray) {
        float[] origin = {ray.getOrigin().x, ray.getOrigin().y, ray.getOrigin().z};
        float[] direction = {ray.getDirection().x, ray.getDirection().y, ray.getDirection().z};
        float[] min = {center.x - size.x / 2, center.y - size.y / 2, center.z - size.z / 2};
        float[] max = {center.x + size.x / 2, center.y + size.y / 2, center.z + size.z / 2};
        float near = 0f;
        float far = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (direction[i] == 0f) {
                if (origin[i] < min[i] || origin[i] > max[i]) {
                    return -1f;
                }
                continue;
            }
            float t1 = (min[i] - origin[i]) / direction[i];
            float t2 = (max[i] - origin[i]) / direction[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) {
                return -1f;
            }
        }
        return near;
    }
}
