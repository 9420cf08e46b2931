/*
 * Tests a ModelSceneView under Robolectric with a small glTF box written to the cache directory.
 * Every check goes through load(), which drives the view's model loader and runs the main looper
 * until one of the listener's two callbacks has fired. One test adds annotations through the
 * model's helper and replays undo and redo with a SceneActionsDefaultTracker attached to the
 * model. Another test feeds a one-finger drag to the view and measures how the scene camera moves.
 * The third test checks that load() returns null when loading fails.
 */
package com.zoho.creator.ar

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.OnAnnotationAddListener
import com.zoho.creator.ar.model.AnnotationData
import com.zoho.creator.ar.model.ModelAnnotaion
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.ar.model.ModelData
import com.zoho.creator.ar.model.Point3
import com.zoho.creator.ar.ui.ModelNode
import com.zoho.creator.ar.ui.annotation.TagAnnotationNode
import com.zoho.creator.ar.util.SceneActionsDefaultTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModelSceneViewTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own view and scene.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val view = ModelSceneView(context)

    /** Loads the file into the view; null when loading failed. */
    private fun load(file: File): ModelEntity? {
        // The callbacks set these flags, and they are read only after the main looper has been
        // idled.
        var loaded: ModelEntity? = null
        var failed = false
        view.modelLoader.loadModel(ModelData(Uri.parse(file.absolutePath), null, null, null), object : ModelEntityLoadListener {
            override fun onModelEntityLoaded(modelEntity: ModelEntity) {
                loaded = modelEntity
            }

            override fun onModelEntityLoadFailed() {
                failed = true
            }
        })
        // Runs what the load posted to the main looper, so the callbacks have fired before the
        // flags are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one outcome must have been reported: it fails if both callbacks fired or if
        // neither did.
        assertTrue(failed != (loaded != null))
        return loaded
    }

    /**
     * A TAG annotation whose data carries the label text, which labels() later reads back from the
     * node's TextView.
     */
    private fun tagAnnotation(label: String) = ModelAnnotaion(ModelAnnotaion.Type.TAG).apply {
        data = AnnotationData(label, null)
    }

    /**
     * Expects exactly one ModelNode in the scene (single throws otherwise) and returns its tag
     * labels in child order, so labels appear in the order they were added.
     */
    private fun ModelEntity.labels() = view.scene.children.filterIsInstance<ModelNode>().single().children
        .filterIsInstance<TagAnnotationNode>()
        .map { ((it.renderable as ViewRenderable).view as TextView).text.toString() }

    /** A 2 x 2 x 1 model whose centre is at (0, 1, 0). */
    private fun boxModel() = File(context.cacheDir, "box.gltf").apply {
        // Only the position accessor's min and max and a mesh that refers to it are written, with
        // no geometry buffers; the size and centre come from those bounds.
        writeText("""{"asset":{"version":"2.0"},"accessors":[{"min":[-1,0,-0.5],"max":[1,2,0.5]}],
            "meshes":[{"primitives":[{"attributes":{"POSITION":0}}]}]}""")
    }

    @Test
    fun loadsModelAndItsAnnotationsWithUndoableEdits() {
        val model = load(boxModel())!!
        // With no stored position the camera stands one model size (2) off the centre on each axis.
        val camera = model.cameraInitialPosition!!
        // With centre (0, 1, 0) and size 2: (0+2, 1+2, 0+2) = (2, 3, 2). The scene's own camera
        // must have been moved to the same point.
        assertEquals(listOf(2f, 3f, 2f), listOf(camera.x, camera.y, camera.z))
        val cameraPosition = view.scene.camera.worldPosition
        assertEquals(listOf(2f, 3f, 2f), listOf(cameraPosition.x, cameraPosition.y, cameraPosition.z))

        // The tracker is attached before any edit, so it can record the edits that follow.
        val tracker = SceneActionsDefaultTracker().apply { attachTo(model) }
        // A stored annotation is drawn without becoming an undoable edit.
        model.modelHelper.addAnnotationToModel(model, tagAnnotation("1"), Point3(0.5f, 1f, 0.5f), Point3(3f, 3f, 3f), ModelClientActionData(false))
        // Idles the looper so the first label is a child of the model node before labels() reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1"), model.labels())
        assertFalse(tracker.isActionsAvailableToUndo())

        var added: AnnotationEntity? = null
        // ModelClientActionData(true, 1) makes this addition undoable, and the listener captures
        // the entity for the later update, undo and validity checks.
        model.modelHelper.addAnnotationToModel(model, tagAnnotation("2"), Point3(-1f, 2f, 0f), Point3(-3f, 3f, 3f),
            ModelClientActionData(true, 1), object : OnAnnotationAddListener {
                override fun onAnnotationEntityAdded(annotationEntity: AnnotationEntity) {
                    added = annotationEntity
                }
            })
        shadowOf(Looper.getMainLooper()).idle()
        val annotation = added!!
        assertEquals(listOf("1", "2"), model.labels())
        // The newest child is the added node. Its local position is the model point (-1, 2, 0)
        // that was passed, not the second point (-3, 3, 3).
        val node = view.scene.children.filterIsInstance<ModelNode>().single().children.last()
        assertEquals(Vector3(-1f, 2f, 0f).toString(), node.localPosition.toString())

        // Renaming "2" to "Valve" is a second recorded edit. Undo steps back through the edits
        // newest first.
        model.modelHelper.updateAnnotationData(annotation, AnnotationData("Valve", null), ModelClientActionData(true, 1))
        assertEquals(listOf("1", "Valve"), model.labels())
        tracker.undoLastAction()
        assertEquals(listOf("1", "2"), model.labels())
        // The second undo removes the recorded addition. "1" stays because it was never recorded,
        // and the removed entity stops being a valid annotation.
        tracker.undoLastAction()
        assertEquals(listOf("1"), model.labels())
        assertFalse(model.isValidAnnotation(annotation))
        // Redo brings back the same entity object, so isValidAnnotation accepts it again.
        tracker.redoLastUndo()
        assertEquals(listOf("1", "2"), model.labels())
        assertTrue(model.isValidAnnotation(annotation))
    }

    @Test
    fun oneFingerDragOrbitsTheCameraAroundTheModel() {
        load(boxModel())!!
        // Gives the view a 400 x 800 size, so the touch coordinates fall inside it.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 800)
        val target = Vector3(0f, 1f, 0f)
        val before = view.scene.camera.worldPosition
        val now = SystemClock.uptimeMillis()
        // The finger goes down at x 30 and moves by 10 px steps to x 150, 120 px sideways, always
        // at y 60.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30f, 60f, 0))
        for (x in 40..150 step 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x.toFloat(), 60f, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150f, 60f, 0))
        val after = view.scene.camera.worldPosition
        // A sideways drag turns the camera about the vertical axis through the target.
        assertTrue(Vector3.subtract(after, before).length() > 0.1f)
        // Orbiting keeps the camera's distance to the centre: from (2, 3, 2) to (0, 1, 0) that
        // distance is √12 ≈ 3.46, both before and after the drag.
        assertEquals(Vector3.subtract(before, target).length(), Vector3.subtract(after, target).length(), 0.001f)
        // An unchanged height shows that the turn stays about the vertical axis.
        assertEquals(before.y, after.y, 0.001f)
    }

    @Test
    fun reportsFailureForMissingOrNonGltfModel() {
        // The file is never written, so it does not exist.
        assertNull(load(File(context.cacheDir, "missing.glb")))
        // The file exists, but loading its "{}" content with this name must still fail.
        assertNull(load(File(context.cacheDir, "model.sfb").apply { writeText("{}") }))
    }
}
