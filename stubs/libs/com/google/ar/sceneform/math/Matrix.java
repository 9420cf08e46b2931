// Stand-in for Sceneform's Matrix (com.google.ar.sceneform.math), which no registry serves: a 4x4
// column-major transform, built here from translation, rotation and scale.
package com.google.ar.sceneform.math;

public class Matrix {
    public final float[] data = new float[16];

    public Matrix() {
        data[0] = data[5] = data[10] = data[15] = 1f;
    }

    /** Columns 0-2 hold the rotated, scaled axes and column 3 the translation. */
    public void makeTrs(Vector3 translation, Quaternion rotation, Vector3 scale) {
        Vector3[] axes = {
                Quaternion.rotateVector(rotation, new Vector3(scale.x, 0f, 0f)),
                Quaternion.rotateVector(rotation, new Vector3(0f, scale.y, 0f)),
                Quaternion.rotateVector(rotation, new Vector3(0f, 0f, scale.z)),
                translation};
        for (int column = 0; column < 4; column++) {
            data[column * 4] = axes[column].x;
            data[column * 4 + 1] = axes[column].y;
            data[column * 4 + 2] = axes[column].z;
            data[column * 4 + 3] = column == 3 ? 1f : 0f;
        }
    }
}
