// Stand-in for Sceneform's Sphere (com.google.ar.sceneform.collision), which no registry serves.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Sphere extends CollisionShape {
    private final float radius;
    private final Vector3 center;

    public Sphere(float radius, Vector3 center) {
        this.radius = radius;
        this.center = new Vector3(center);
    }

    public float getRadius() {
        return radius;
    }

    public Vector3 getCenter() {
        return new Vector3(center);
    }

    @Override
    public float rayIntersection(Ray ray) {
        Vector3 direction = ray.getDirection();
        Vector3 offset = Vector3.subtract(ray.getOrigin(), center);
        float a = Vector3.dot(direction, direction);
        float b = 2f * Vector3.dot(offset, direction);
        float c = Vector3.dot(offset, offset) - radius * radius;
        float discriminant = b * b - 4f * a * c;
        if (a == 0f || discriminant < 0f) {
            return -1f;
        }
        float root = (float) Math.sqrt(discriminant);
        float near = (-b - root) / (2f * a);
        float far = (-b + root) / (2f * a);
        return near >= 0f ? near : (far >= 0f ? 0f : -1f);
    }
}
