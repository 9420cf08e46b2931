// Stand-in for Sceneform's FrameTime (com.google.ar.sceneform), which no registry serves: the time
// of the current frame and the time since the previous one.
package com.google.ar.sceneform;

public class FrameTime {
    private long startNanos = -1;
    private long lastNanos = -1;
    private float deltaSeconds;

    void update(long frameTimeNanos) {
        if (startNanos < 0) {
            startNanos = frameTimeNanos;
        }
        deltaSeconds = lastNanos < 0 ? 0f : (frameTimeNanos - lastNanos) / 1_000_000_000f;
        lastNanos = frameTimeNanos;
    }

    public float getDeltaSeconds() {
        return deltaSeconds;
    }

    public float getStartSeconds() {
        return (lastNanos - startNanos) / 1_000_000_000f;
    }
}
