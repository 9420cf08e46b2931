package com.zoho.creator.ui.base.ar

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ConfigurationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.android.material.tabs.TabLayout
import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import com.zoho.creator.ar.ARSceneFragment
import com.zoho.creator.ar.ModelSceneView
import com.zoho.creator.ar.ui.ModelNode
import com.zoho.creator.ar.ui.annotation.TagAnnotationNode
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.ar.Vector3D
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ar.interfaces.ARViewModelHelper
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ARViewerTest {

    /** The model is read from the cache, so no URL is requested. */
    class CachedModelHelper : ARViewModelHelper {
        override fun attachTo(viewModel: ARViewModel) {}
        override fun getModelDownloadUrl(arModel: ARModel) = URLPair("", null)
        override fun getStratusDownloadUrlForModel(arModel: ARModel): URLPair? = null
        override suspend fun getARSetDetails(arSetIds: List<String>): List<ARSet> = emptyList()
        override fun getMarkerDownloadUrl(arSetIds: List<String>) = URLPair("", null)
    }

    companion object {
        /** The scene view updates on every frame; frames come at 60 Hz, as on a device, instead of at once. */
        /** A device that supports AR: OpenGL ES 3 and Google Play Services for AR installed. */
        fun supportAR() {
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context.getSystemService(ActivityManager::class.java)).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 })
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.google.ar.core"
                @Suppress("DEPRECATION")
                versionCode = 262080300
                applicationInfo = ApplicationInfo().apply { packageName = "com.google.ar.core" }
            })
        }

        fun frameByFrame() {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        }

        // A view that asks for layout holds the main thread's other messages until the next frame (as
        // on a device), and a paused Choreographer gives a frame each time the clock moves on: so the
        // clock is moved on step by step, one frame per step.
        fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        private fun View.descendants(): Sequence<View> = sequence {
            yield(this@descendants)
            if (this@descendants is ViewGroup) {
                for (i in 0 until childCount) yieldAll(getChildAt(i).descendants())
            }
        }

        fun sceneView(activity: Activity) =
            activity.window.decorView.descendants().filterIsInstance<ModelSceneView>().single()

        fun tagLabels(activity: Activity) = sceneView(activity).scene.children.filterIsInstance<ModelNode>().single()
            .children.filterIsInstance<TagAnnotationNode>()
            .map { ((it.renderable as ViewRenderable).view as TextView).text.toString() }

        /** A long press in the middle of the model adds a tag there and opens the tag's sheet. */
        fun longPressModel(activity: ARActivity): View {
            val sceneView = sceneView(activity)
            sceneView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            sceneView.layout(0, 0, 400, 800)
            val now = SystemClock.uptimeMillis()
            sceneView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 400f, 0))
            idle()
            sceneView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 200f, 400f, 0))
            idle()
            return activity.supportFragmentManager.findFragmentByTag("TagAnnotationInputBottomSheet")!!.requireView()
        }

        /** Names the tag of the open sheet and keeps it. */
        fun nameTag(sheetView: View, label: String, description: String) {
            sheetView.findViewById<EditText>(R.id.tag_label_edittext).setText(label)
            sheetView.findViewById<EditText>(R.id.tag_description_edittext).setText(description)
            sheetView.findViewById<View>(R.id.done_btn).performClick()
            idle()
        }
    }

    /** Opens the editable viewer on a cached 2 x 2 x 1 box with one tag, "3". */
    private fun openViewer(): Activity {
        val context = RuntimeEnvironment.getApplication()
        frameByFrame()
        // The app's module helpers give their defaults (no Stratus URLs, no floating buttons).
        for (helper in listOf(UIProjectHelper::class.java, ReportModuleUIHelper::class.java)) {
            ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(helper,
                Proxy.newProxyInstance(javaClass.classLoader, arrayOf(helper)) { _, method, _ ->
                    if (method.returnType == Boolean::class.javaPrimitiveType) false else null
                })
        }
        val component = ZCComponent("owner", "plant", ZCComponentType.PAGE, "Plant", "plant", 0)
        File(context.cacheDir, "ar/models/owner/pumpkey/scene.glb").apply { parentFile!!.mkdirs() }.writeText(
            """{"asset":{"version":"2.0"},"accessors":[{"min":[-1,0,-0.5],"max":[1,2,0.5]}],
            "meshes":[{"primitives":[{"attributes":{"POSITION":0}}]}]}""")
        val model = ARModel("Pump", "1", "pumpkey", null, "", false)
        model.annotations = mutableListOf(ARModelAnnotation().apply {
            title = "3"
            geometryPosition = Vector3D(0.5f, 1f, 0.5f)
            cameraPosition = Vector3D(3f, 3f, 3f)
        })
        ZCBaseUtil.setUserObject("KEY__AR_VIEWER_DATA", ARViewerInputData(component).apply { inputARModel = model })
        ZCBaseUtil.setUserObject("KEY__AR_VIEWER_CONFIG", ARViewerConfig(ARViewerType.MARKERLESS).apply { isModelAnnotationAllowed = true })
        val intent = Intent(context, ARActivity::class.java)
            .putExtra("KEY__AR_VIEWMODEL_HELPER", CachedModelHelper::class.java.name)
        val activity = Robolectric.buildActivity(ARActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    @Test
    fun opensTheModelWithItsTags() {
        val activity = openViewer() as ARActivity
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_view) as ARViewerFragment
        assertEquals(ARViewerMode.OBJECT, fragment.getCurrentMode())
        assertEquals("Pump", activity.findViewById<TextView>(R.id.model_name_textview)!!.text.toString())
        assertEquals(listOf("3"), tagLabels(activity))
    }

    @Test
    fun twoFingersMoveTheModelPlacedInTheARView() {
        supportAR()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = openViewer() as ARActivity
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        idle()
        val viewer = activity.supportFragmentManager.findFragmentById(R.id.content_view) as ARViewerFragment
        val arScene = viewer.childFragmentManager.findFragmentByTag("MarkerlessARSceneFragment") as ARSceneFragment
        // ARCore finds a plane under a tap 4 m in front of the camera; the model is placed on it
        val anchor = object : Anchor() {
            override fun getPose() = Pose.makeTranslation(0f, -1f, -4f)
            override fun getTrackingState() = TrackingState.TRACKING
        }
        arScene.onTapPlane(object : HitResult() {
            override fun createAnchor() = anchor
        }, null, null)
        idle()
        val scene = arScene.arSceneView.scene
        val model = scene.children.filterIsInstance<AnchorNode>().single().children.filterIsInstance<ModelNode>().single()
        val camera = scene.camera
        // the middle of the 2 x 2 x 1 box, on the screen, and the model's place
        val middle = camera.worldToScreenPoint(model.localToWorldPoint(Vector3(0f, 1f, 0f)))
        val before = camera.worldToScreenPoint(model.worldPosition)
        val distance = Vector3.subtract(model.worldPosition, camera.worldPosition).length()

        // two fingers on the model move 100 px to the right
        val now = SystemClock.uptimeMillis()
        fun touch(action: Int, dx: Float) {
            val fingers = if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) 1 else 2
            val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = middle.x + dx + 30f * it; y = middle.y } }
            arScene.arSceneView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 0f)
        for (dx in 10..100 step 10) touch(MotionEvent.ACTION_MOVE, dx.toFloat())
        touch(MotionEvent.ACTION_POINTER_UP or second, 100f)
        touch(MotionEvent.ACTION_UP, 100f)
        idle()

        // the model follows the fingers from the step that takes them 15 px or more (at 20 px), at the same
        // distance from the camera
        val after = camera.worldToScreenPoint(model.worldPosition)
        assertEquals(80f, after.x - before.x, 1f)
        assertEquals(before.y, after.y, 1f)
        assertEquals(distance, Vector3.subtract(model.worldPosition, camera.worldPosition).length(), 0.001f)
    }

    @Test
    fun aLongPressAddsTheNextNumberedTagAndDoneReturnsIt() {
        val activity = openViewer() as ARActivity
        val sheetView = longPressModel(activity)
        assertEquals(listOf("3", "4"), tagLabels(activity))
        assertEquals("4", sheetView.findViewById<EditText>(R.id.tag_label_edittext).text.toString())
        nameTag(sheetView, "V1", "Inlet valve")
        assertEquals(listOf("3", "V1"), tagLabels(activity))

        activity.findViewById<View>(R.id.action_btn)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableExtra<ARModel>("RESULT_AR_MODEL")!!
        assertEquals(listOf("3" to "", "V1" to "Inlet valve"), result.annotations!!.map { it.title to it.description })
    }

    @Test
    fun theTagSheetOpenWhenTheViewerIsMadeAgainCloses() {
        val activity = openViewer() as ARActivity
        longPressModel(activity)

        // as on a rotation: the system builds the viewer again, with the fragments it had; the sheet, whose tag
        // the viewer can't give it again, closes (Robolectric's recreate then fails to give the new scene's
        // window the focus, its last step, which this does not look at)
        activity.recreate()
        try { idle() } catch (e: NullPointerException) {}
        idle()
        val again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single { it is ARActivity } as ARActivity
        assertNull(again.supportFragmentManager.findFragmentByTag("TagAnnotationInputBottomSheet"))
    }
}
