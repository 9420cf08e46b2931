// Stand-in for Sceneform's ModelRenderable (com.google.ar.sceneform.rendering), which no registry
// serves. A renderer is not rebuilt, so nothing is drawn; loading reads the glTF or GLB file and
// takes the model's bounds from its POSITION accessors as the collision box.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    private static final int GLB_MAGIC = 0x46546C67;

    private ModelRenderable(Box bounds) {
        super(bounds, "sf_model_material");
    }

    public static class Builder {
        private Context context;
        private Uri source;
        private boolean isFilamentGltf;

        public Builder setSource(Context context, Uri source) {
            this.context = context;
            this.source = source;
            return this;
        }

        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            this.isFilamentGltf = isFilamentGltf;
            return this;
        }

        /** Completes on the main thread; a source that is not glTF, or cannot be read, fails it. */
        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            try {
                if (!isFilamentGltf) {
                    throw new IOException("Only glTF and GLB models are read: " + source);
                }
                // The file is read and its bounds are taken on the calling thread before build
                // returns, unlike Sceneform, which loads the source in the background and
                // completes the future later.
                ModelRenderable renderable = new ModelRenderable(readBounds(context, source));
                mainHandler.post(() -> future.complete(renderable));
            } catch (IOException | JSONException | RuntimeException e) {
                mainHandler.post(() -> future.completeExceptionally(e));
            }
            return future;
        }
    }

    /** Null when no mesh gives POSITION bounds. */
    static Box readBounds(Context context, Uri source) throws IOException, JSONException {
        byte[] bytes;
        String scheme = source.getScheme();
        try (InputStream in = scheme == null || "file".equals(scheme)
                ? new FileInputStream(source.getPath())
                : context.getContentResolver().openInputStream(source)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        }
        String json;
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length >= 20 && data.getInt(0) == GLB_MAGIC) {
            // GLB: 12-byte header, then the JSON chunk's length and type, then the JSON itself.
            json = new String(bytes, 20, data.getInt(12), StandardCharsets.UTF_8);
        } else {
            json = new String(bytes, StandardCharsets.UTF_8);
        }
        JSONObject gltf = new JSONObject(json);
        JSONArray accessors = gltf.getJSONArray("accessors");
        JSONArray meshes = gltf.getJSONArray("meshes");
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int m = 0; m < meshes.length(); m++) {
            JSONArray primitives = meshes.getJSONObject(m).getJSONArray("primitives");
            for (int p = 0; p < primitives.length(); p++) {
                JSONObject attributes = primitives.getJSONObject(p).getJSONObject("attributes");
                if (!attributes.has("POSITION")) {
                    continue;
                }
                JSONObject accessor = accessors.getJSONObject(attributes.getInt("POSITION"));
                JSONArray accessorMin = accessor.getJSONArray("min");
                JSONArray accessorMax = accessor.getJSONArray("max");
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], (float) accessorMin.getDouble(i));
                    max[i] = Math.max(max[i], (float) accessorMax.getDouble(i));
                }
            }
        }
        if (min[0] > max[0]) {
            return null;
        }
        return new Box(new Vector3(max[0] - min[0], max[1] - min[1], max[2] - min[2]),
                new Vector3((max[0] + min[0]) / 2, (max[1] + min[1]) / 2, (max[2] + min[2]) / 2));
    }
}
