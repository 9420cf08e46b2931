package com.zoho.creator.a

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import androidx.camera.core.imagecapture.TakePictureManagerImpl
import androidx.camera.core.imagecapture.TakePictureRequest
import androidx.fragment.app.FragmentActivity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.FilePreviewActivity
import com.zoho.creator.ui.base.ValueAndIconPair
import com.zoho.creator.ui.base.ar.ARActivity
import com.zoho.creator.ui.base.ar.ARViewerTest
import com.zoho.creator.ui.camera.CameraXActivity
import com.zoho.creator.ui.camera.fragment.CameraXFragment
import com.zoho.creator.ui.form.ARModelBottomSheetFragment
import com.zoho.creator.ui.form.FormActivity
import com.zoho.creator.ui.form.FormFragment
import com.zoho.creator.ui.report.ReportScreens
import com.zoho.creator.ui.report.base.SummaryImagePreviewActivity
import com.zoho.creator.ui.report.listreport.ListReportFragment
import com.zoho.creator.ui.scanner.ZCScannerActivity
import com.zoho.creator.ui.scanner.ZCScannerActivityTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Deque

/**
 * The Inspections application of the local server's data, from the program's start: its form's AR
 * field (a model chosen, viewed and tagged), image field (a photo from the camera) and scanned
 * serial number go into the submitted record; its report's record opens its model, photo and
 * sketch file (site.png and pump.gltf beside the server's data file).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class InspectionsTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun openApp() = AppStarter.openApplication(app, rule.server.domain, "Inspections")

    private fun openForm(sections: Activity): FormFragment {
        val form = AppStarter.openComponent(sections, "Inspection")
        val fragment = (form as FormActivity).supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
        AppStarter.waitFor { fragment.fieldsLinearLayout?.findViewWithTag<View>("Unit") != null }
        return fragment
    }

    private fun field(fragment: FormFragment, name: String): View = fragment.fieldsLinearLayout!!.findViewWithTag(name)

    /** Names the site, which the form asks for, and taps Submit. */
    private fun submit(fragment: FormFragment, site: String) {
        field(fragment, "Site").findViewById<TextView>(R.id.fieldValueEditText).text = site
        val time = SystemClock.uptimeMillis()
        val up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0)
        fragment.fieldsLinearLayout!!.findViewById<View>(R.id.buttonSubmit).dispatchTouchEvent(up)
        up.recycle()
    }

    /** The summary of the report's record at [position] in its list. */
    private fun openSummary(report: Activity, position: Int): Activity {
        var list: ListReportFragment? = null
        AppStarter.waitFor {
            list = ReportScreens.findChild((report as FragmentActivity).supportFragmentManager, ListReportFragment::class.java)
            list?.recyclerView?.findViewHolderForAdapterPosition(position) != null
        }
        list!!.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return AppStarter.follow(report, null)
    }

    /** The views of the summary's row for the field labelled [label]. */
    private fun row(summary: Activity, label: String): List<View> {
        var found: List<View> = emptyList()
        AppStarter.waitFor {
            val name = ReportScreens.views(summary.window.decorView).firstOrNull { it is TextView && it.text.toString() == label && it.isShown }
            var row = name?.parent
            while (row != null && row !is TableRow) row = row.parent
            found = if (row is TableRow) ReportScreens.views(row) else emptyList()
            found.isNotEmpty()
        }
        return found
    }

    /**
     * Presses the camera screen's shutter once its camera is bound. Robolectric's camera takes no
     * picture, so the still capture it is asked for is saved here, as the device would save it.
     */
    private fun takePicture(camera: CameraXActivity) {
        val fragment = camera.supportFragmentManager.fragments.single()
        val imageCapture = CameraXFragment::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }
        AppStarter.waitFor { imageCapture.get(fragment) != null && fragment.requireView().findViewById<View>(R.id.captureButton).isShown }
        fragment.requireView().findViewById<View>(R.id.captureButton).performClick()
        val manager = ImageCapture::class.java.getDeclaredMethod("getTakePictureManager").apply { isAccessible = true }
            .invoke(imageCapture.get(fragment)) as TakePictureManagerImpl
        val request = manager.capturingRequest?.takePictureRequest
            ?: (TakePictureManagerImpl::class.java.getDeclaredField("mNewRequests").apply { isAccessible = true }.get(manager) as Deque<*>).first() as TakePictureRequest
        val file = request.outputFileOptions!!.file!!
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        request.onDiskCallback!!.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file)))
    }

    private fun shownBitmapWidth(imageView: ImageView?) = (imageView?.drawable as? BitmapDrawable)?.bitmap?.width

    @Test
    fun aModelTaggedInTheFormsARFieldIsSubmittedAndOpensWithItsTagFromTheReport() {
        ARViewerTest.supportAR()
        val sections = openApp()
        val fragment = openForm(sections)
        val form = fragment.requireActivity()

        // the field's AR set, from the server, in the model chooser
        field(fragment, "Unit").findViewById<View>(R.id.fieldValueEditText).performClick()
        var model: View? = null
        AppStarter.waitFor {
            val sheet = form.supportFragmentManager.findFragmentByTag("BottomSheetTag") as? ARModelBottomSheetFragment
            model = ReportScreens.views(sheet?.view ?: return@waitFor false).firstOrNull { it.id == R.id.ar_model_name_textview && (it as TextView).text == "Pump" }
            model != null
        }
        var item = model!!
        while (!item.isClickable) item = item.parent as View
        ARViewerTest.frameByFrame()
        item.performClick()

        // the model downloads and shows in the viewer, where a long press adds a tag
        val viewer = AppStarter.follow(form, ARActivity::class.java) as ARActivity
        AppStarter.waitFor { runCatching { ARViewerTest.tagLabels(viewer) }.getOrNull() == emptyList<String>() }
        ARViewerTest.nameTag(ARViewerTest.longPressModel(viewer), "V2", "Outlet valve")
        viewer.findViewById<View>(R.id.action_btn).performClick()
        shadowOf(form).receiveResult(viewer.intent, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)
        val unit = field(fragment, "Unit")
        AppStarter.waitFor { unit.findViewById<TextView>(R.id.modelNameTextView).text.toString() == "Pump" }
        assertTrue(unit.findViewById<View>(R.id.arAnnotationNotifier).isShown)
        submit(fragment, "South plant")
        AppStarter.waitFor { fragment.loadedForm?.getField("Site")?.recordValue?.value == "" }

        // the submitted record, second in the report, opens its model with the tag
        val summary = openSummary(AppStarter.openComponent(sections, "All Inspections"), 1)
        val picture = row(summary, "Unit").filterIsInstance<ImageView>()
        AppStarter.waitFor { picture.any { it.hasOnClickListeners() } }
        picture.first { it.hasOnClickListeners() }.performClick()
        val recordViewer = AppStarter.follow(summary, ARActivity::class.java)
        AppStarter.waitFor { runCatching { ARViewerTest.tagLabels(recordViewer) }.getOrNull() == listOf("V2") }
    }

    @Test
    fun theModelChooserOpenWhenTheFormIsRecreatedClosesAndOpensAgain() {
        val fragment = openForm(openApp())
        val form = fragment.requireActivity()
        field(fragment, "Unit").findViewById<View>(R.id.fieldValueEditText).performClick()
        AppStarter.waitFor { form.supportFragmentManager.findFragmentByTag("BottomSheetTag") != null }
        // as on a rotation: the system builds the form again, with the fragments it had
        form.recreate()
        AppStarter.waitFor { form.isDestroyed }
        val recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single { it is FormActivity } as FormActivity
        AppStarter.waitFor { recreated.supportFragmentManager.findFragmentByTag("BottomSheetTag") == null }
        // the field opens it again
        val again = recreated.supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
        AppStarter.waitFor { again.fieldsLinearLayout?.findViewWithTag<View>("Unit") != null }
        field(again, "Unit").findViewById<View>(R.id.fieldValueEditText).performClick()
        AppStarter.waitFor { (recreated.supportFragmentManager.findFragmentByTag("BottomSheetTag") as? ARModelBottomSheetFragment)?.view != null }
    }

    @Test
    fun aRecordsPhotoAndSketchFileOpenTheirPreviewsFromItsSummary() {
        val summary = openSummary(AppStarter.openComponent(openApp(), "All Inspections"), 0)

        // the photo, loaded from the server, opens the image preview
        val photo = row(summary, "Photo").filterIsInstance<ImageView>()
        AppStarter.waitFor { photo.any { it.hasOnClickListeners() } }
        photo.first { it.hasOnClickListeners() }.performClick()
        val imagePreview = AppStarter.follow(summary, SummaryImagePreviewActivity::class.java)
        AppStarter.waitFor { shownBitmapWidth(imagePreview.findViewById(R.id.summary_Image_Preview_Fragment_PreviewImageview)) == 40 }
        // as on a rotation: the system builds the preview again, with the pages it had
        imagePreview.recreate()
        AppStarter.waitFor { imagePreview.isDestroyed }
        val recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single { it is SummaryImagePreviewActivity }
        AppStarter.waitFor { shownBitmapWidth(recreated.findViewById(R.id.summary_Image_Preview_Fragment_PreviewImageview)) == 40 }

        // the sketch file: a tap downloads it, the next opens it in the file preview
        val sketch = row(summary, "Sketch").first { it.hasOnClickListeners() }
        sketch.performClick()
        val open = app.getString(R.string.recordsummary_media_label_open)
        AppStarter.waitFor { ReportScreens.texts(sketch).contains(open) }
        sketch.performClick()
        val filePreview = AppStarter.follow(summary, FilePreviewActivity::class.java)
        AppStarter.waitFor { shownBitmapWidth(filePreview.findViewById(R.id.zc_file_preview_image_view)) == 40 }
    }

    @Test
    fun aPhotoFromTheCameraAndAScannedCodeAreSubmittedWithTheRecord() {
        ZCScannerActivityTest.addBackCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val fragment = openForm(openApp())
        val form = fragment.requireActivity()

        // the image field's camera choice: the picture comes back into the field and is uploaded
        field(fragment, "Photo").findViewById<View>(R.id.fieldValueBeforeSelect).performClick()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ListView>(R.id.alertDialogListview)!!
        assertEquals(app.getString(R.string.form_label_takephoto), (choices.adapter.getItem(0) as ValueAndIconPair).value)
        choices.performItemClick(choices.adapter.getView(0, null, choices), 0, 0)
        val camera = AppStarter.follow(form, CameraXActivity::class.java) as CameraXActivity
        takePicture(camera)
        shadowOf(form).receiveResult(camera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val photo = fragment.loadedForm!!.getField("Photo")!!.recordValue!!
        AppStarter.waitFor { photo.fileValueId.isNotEmpty() }
        assertTrue(field(fragment, "Photo").findViewById<View>(R.id.previewLayoutAfterSelect).isShown)

        // the serial number's scan button: the code read comes back into the field
        field(fragment, "Serial").findViewById<View>(R.id.scanInputButton).performClick()
        val scanner = AppStarter.follow(form, ZCScannerActivity::class.java) as ZCScannerActivity
        ZCScannerActivityTest.readCode(scanner, "9780201379624")
        shadowOf(form).receiveResult(scanner.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("9780201379624", field(fragment, "Serial").findViewById<TextView>(R.id.fieldValueEditText).text.toString())

        // the server keeps the record with the code and the photo (an image value must be a file it keeps)
        val photoId = photo.fileValueId
        submit(fragment, "South plant")
        val inspections = ZCComponent(ZCApplication("demo", "Inspections", "inspections", false, null), ZCComponentType.REPORT, "All Inspections", "All_Inspections", 2)
        var stored: Map<String, String> = emptyMap()
        AppStarter.waitFor {
            stored = runBlocking { ZOHOCreatorReportUtil.getReport(true, inspections) }.records.map { record ->
                record.getValues().associate { it.field.fieldName to it.value }
            }.firstOrNull { it["Site"] == "South plant" } ?: emptyMap()
            stored.isNotEmpty()
        }
        assertEquals("9780201379624", stored["Serial"])
        assertTrue(stored["Photo"]!!.startsWith("/" + photoId + "_"))
    }
}
