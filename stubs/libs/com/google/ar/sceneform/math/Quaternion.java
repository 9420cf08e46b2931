// Stand-in for Sceneform's Quaternion (com.google.ar.sceneform.math), which no registry serves: a
// unit rotation quaternion with the operations the app calls.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** Rotation of angleDegrees about axis (counter-clockwise looking down the axis). */
    public Quaternion(Vector3 axis, float angleDegrees) {
        Vector3 n = axis.normalized();
        double half = Math.toRadians(angleDegrees) / 2;
        float s = (float) Math.sin(half);
        x = n.x * s;
        y = n.y * s;
        z = n.z * s;
        w = (float) Math.cos(half);
    }

    public static Quaternion identity() {
        return new Quaternion();
    }

    /** The rotation a then b is multiply(b, a). */
    public static Quaternion multiply(Quaternion a, Quaternion b) {
        return new Quaternion(
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    public static float dotQuaternion(Quaternion a, Quaternion b) {
        return a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
    }

    public Quaternion normalized() {
        float length = (float) Math.sqrt(dotQuaternion(this, this));
        return length == 0f ? identity() : new Quaternion(x / length, y / length, z / length, w / length);
    }

    public Quaternion inverted() {
        return new Quaternion(-x, -y, -z, w);
    }

    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        Quaternion p = multiply(multiply(q, new Quaternion(v.x, v.y, v.z, 0f)), q.inverted());
        return new Vector3(p.x, p.y, p.z);
    }

    /** Spherical interpolation along the shorter arc; t = 0 gives a, t = 1 gives b. */
    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        float dot = dotQuaternion(a, b);
        Quaternion end = b;
        if (dot < 0f) {
            dot = -dot;
            end = new Quaternion(-b.x, -b.y, -b.z, -b.w);
        }
        float wa;
        float wb;
        if (dot > 0.9995f) {
            wa = 1f - t;
            wb = t;
        } else {
            double theta = Math.acos(dot);
            double sin = Math.sin(theta);
            wa = (float) (Math.sin((1 - t) * theta) / sin);
            wb = (float) (Math.sin(t * theta) / sin);
        }
        return new Quaternion(a.x * wa + end.x * wb, a.y * wa + end.y * wb, a.z * wa + end.z * wb,
                a.w * wa + end.w * wb).normalized();
    }

    /** The rotation that turns the -z axis toward forward and keeps +y as close to up as it can. */
    public static Quaternion lookRotation(Vector3 forward, Vector3 up) {
        Vector3 back = forward.negated().normalized();
        Vector3 right = Vector3.cross(up, back).normalized();
        if (right.length() == 0f) {
            right = Vector3.cross(Vector3.right().negated(), back).normalized();
        }
        Vector3 newUp = Vector3.cross(back, right);
        float m00 = right.x, m11 = newUp.y, m22 = back.z;
        float trace = m00 + m11 + m22;
        Quaternion q;
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            q = new Quaternion((newUp.z - back.y) / s, (back.x - right.z) / s, (right.y - newUp.x) / s, s / 4f);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q = new Quaternion(s / 4f, (newUp.x + right.y) / s, (back.x + right.z) / s, (newUp.z - back.y) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q = new Quaternion((newUp.x + right.y) / s, s / 4f, (back.y + newUp.z) / s, (back.x - right.z) / s);
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q = new Quaternion((back.x + right.z) / s, (back.y + newUp.z) / s, s / 4f, (right.y - newUp.x) / s);
        }
        return q.normalized();
    }
}
