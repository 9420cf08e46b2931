// Stand-in for Sceneform's Camera (com.google.ar.sceneform), which no registry serves: a
// perspective camera node that projects between the view's pixels and world space; outside AR it
// keeps looking at its target (the target provider's node plus a translation).
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Matrix;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.zoho.creator.ar.ui.camera.CameraTargetProvider;

public class Camera extends Node {
    private final SceneView view;
    private float verticalFovDegrees = 90f;
    private float nearClipPlane = 0.01f;
    private float farClipPlane = 30f;
    // Until a provider is set, the camera targets the origin with a unit size.
    private CameraTargetProvider targetProvider = new CameraTargetProvider() {
        @Override
        public Vector3 getTargetNodePosition() {
            return Vector3.zero();
        }

        @Override
        public Vector3 getTargetSize() {
            return Vector3.one();
        }
    };
    private Vector3 targetTranslation = Vector3.zero();

    Camera(SceneView view) {
        this.view = view;
    }

    public boolean isArCamera() {
        return view instanceof ArSceneView;
    }

    public int getViewportWidth() {
        return view.getWidth();
    }

    public int getViewportHeight() {
        return view.getHeight();
    }

    public float getVerticalFovDegrees() {
        return verticalFovDegrees;
    }

    public void setVerticalFovDegrees(float verticalFovDegrees) {
        // Accepted for an AR camera too, whereas Sceneform throws UnsupportedOperationException in
        // that case.
        this.verticalFovDegrees = verticalFovDegrees;
    }

    public float getNearClipPlane() {
        return nearClipPlane;
    }

    public void setNearClipPlane(float nearClipPlane) {
        this.nearClipPlane = nearClipPlane;
    }

    public float getFarClipPlane() {
        return farClipPlane;
    }

    public void setFarClipPlane(float farClipPlane) {
        this.farClipPlane = farClipPlane;
    }

    /** A new provider starts with no translation. */
    public void setCameraTargetProvider(CameraTargetProvider targetProvider) {
        this.targetProvider = targetProvider;
        targetTranslation = Vector3.zero();
        lookAtTarget();
    }

    public CameraTargetProvider getTargetProvider() {
        return targetProvider;
    }

    /** Offset of the point looked at from the provider's target node. */
    public void setTargetTranslation(Vector3 translation) {
        targetTranslation = new Vector3(translation);
        lookAtTarget();
    }

    public Vector3 getUpdatedTargetPosition() {
        return Vector3.add(targetProvider.getTargetNodePosition(), targetTranslation);
    }

    @Override
    public void setWorldPosition(Vector3 position) {
        super.setWorldPosition(position);
        lookAtTarget();
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        lookAtTarget();
    }

    /** The AR camera's pose would come from ARCore, so only a scene camera turns to its target. */
    private void lookAtTarget() {
        if (isArCamera()) {
            return;
        }
        Vector3 forward = Vector3.subtract(getUpdatedTargetPosition(), getWorldPosition());
        if (forward.length() > 0f) {
            setWorldRotation(Quaternion.lookRotation(forward, Vector3.up()));
        }
    }

    public Matrix getWorldModelMatrix() {
        Matrix matrix = new Matrix();
        matrix.makeTrs(getWorldPosition(), getWorldRotation(), getWorldScale());
        return matrix;
    }

    private float tanHalfFov() {
        return (float) Math.tan(Math.toRadians(verticalFovDegrees) / 2);
    }

    /** Ray from the camera through the pixel (x, y), y measured down from the top. */
    public Ray screenPointToRay(float x, float y) {
        float width = getViewportWidth();
        float height = getViewportHeight();
        float tan = tanHalfFov();
        Vector3 direction = new Vector3((2f * x / width - 1f) * tan * width / height,
                (1f - 2f * y / height) * tan, -1f);
        return new Ray(getWorldPosition(), Quaternion.rotateVector(getWorldRotation(), direction).normalized());
    }

    /** depth is the window depth of a picked fragment, which lies on the same ray. */
    public Ray screenPointToRay(float x, float y, float depth) {
        return screenPointToRay(x, y);
    }

    public Ray screenPointToRay(int x, int y, float depth) {
        return screenPointToRay((float) x, (float) y);
    }

    /** Pixel position of a world point; z is 0. */
    public Vector3 worldToScreenPoint(Vector3 point) {
        Vector3 local = Quaternion.rotateVector(getWorldRotation().inverted(),
                Vector3.subtract(point, getWorldPosition()));
        float width = getViewportWidth();
        float height = getViewportHeight();
        float tan = tanHalfFov();
        float ndcX = local.x / (-local.z * tan * width / height);
        float ndcY = local.y / (-local.z * tan);
        return new Vector3((ndcX + 1f) / 2f * width, (1f - ndcY) / 2f * height, 0f);
    }

    /** Window depth (0 near, 1 far) of a world point in front of the camera. */
    public float windowDepth(Vector3 point) {
        float z = -Quaternion.rotateVector(getWorldRotation().inverted(),
                Vector3.subtract(point, getWorldPosition())).z;
        float n = nearClipPlane;
        float f = farClipPlane;
        float ndc = (f + n) / (f - n) - 2f * f * n / ((f - n) * z);
        return (ndc + 1f) / 2f;
    }
}
