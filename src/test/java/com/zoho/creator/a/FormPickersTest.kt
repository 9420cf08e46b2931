package com.zoho.creator.a

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.form.AudioRecordActivity
import com.zoho.creator.ui.form.FormActivity
import com.zoho.creator.ui.form.FormFragment
import com.zoho.creator.ui.form.SignatureFieldActivity
import com.zoho.creator.ui.form.SingleSelectChoiceActivity
import com.zoho.creator.ui.form.ValueAndIconPair
import com.zoho.creator.ui.report.ReportScreens
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The form screen's pickers from the program's start, on the Inspections application of the local
 * server's data: a Handover's signature, file, video, audio clip, contact and map location go into
 * one record, and the signature is uploaded with its ink apart from its background; a record's image
 * shows when it is opened for edit, and a record's file by its name, both kept when the edit is
 * submitted; a Permit's submit opens its payment page, and what the server says of the payment is
 * shown. A form shown in place of a tab of Events picks a CRM contact and a video from the gallery,
 * and its submit opens its payment page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FormPickersTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The device's contacts: one, whose phone number is asked for by its contact ID. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply { if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI && args?.toList() == listOf("7")) addRow(arrayOf("+44 113 496 0000")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun openForm(name: String, firstField: String): FormFragment {
        val form = AppStarter.openComponent(AppStarter.openApplication(app, rule.server.domain, "Inspections"), name)
        val fragment = (form as FormActivity).supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
        AppStarter.waitFor { fragment.fieldsLinearLayout?.findViewWithTag<View>(firstField) != null }
        return fragment
    }

    private fun field(fragment: FormFragment, name: String): View = fragment.fieldsLinearLayout!!.findViewWithTag(name)

    private fun value(fragment: FormFragment, name: String): ZCRecordValue = fragment.loadedForm!!.getField(name)!!.recordValue!!

    /** Hands [result] back to the form for the screen the form started last, as Android does when that screen finishes. */
    private fun answer(form: Activity, resultCode: Int, result: Intent?) {
        val started = shadowOf(form).nextStartedActivityForResult
        shadowOf(form).receiveResult(started.intent, resultCode, result)
    }

    /** Draws a stroke on the Handover's signature screen, and takes it with Done. */
    private fun sign(fragment: FormFragment) {
        val form = fragment.requireActivity()
        field(fragment, "Signature").findViewById<View>(R.id.fieldValueEditText).performClick()
        val signature = AppStarter.follow(form, SignatureFieldActivity::class.java)
        val pad = (signature.findViewById<ViewGroup>(R.id.containerSigLayout).getChildAt(0) as ViewGroup).getChildAt(0)
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 200f).forEach { (action, x) ->
            MotionEvent.obtain(time, time, action, x, x / 3, 0).also { pad.dispatchTouchEvent(it) }.recycle()
        }
        signature.findViewById<View>(R.id.doneActionLayout).performClick()
        answer(form, shadowOf(signature).resultCode, shadowOf(signature).resultIntent)
    }

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** The records of the report of [application], as the server keeps them. */
    private fun records(report: String, application: String = "inspections"): List<JSONObject> {
        val connection = URL("http://${rule.server.domain}/mobileapi/v2/demo/$application/view/$report/viewrecords").openConnection()
        connection.setRequestProperty("Authorization", "Zoho-oauthtoken " + rule.accessToken)
        val array = JSONObject(connection.getInputStream().bufferedReader().readText()).getJSONArray("records")
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    @Test
    fun theSignatureFileVideoAudioContactAndLocationPickedAreShownAndStoredWithTheRecord() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // the device's camera app records videos
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Video" } })
        val fragment = openForm("Handover", "Ref")
        val form = fragment.requireActivity()
        field(fragment, "Ref").findViewById<TextView>(R.id.fieldValueEditText).text = "H-1"

        // the note's text is in its web view
        val note = field(fragment, "Note").findViewById<WebView>(R.id.notesWebView)
        assertTrue(shadowOf(note).lastLoadDataWithBaseURL.data.contains("is handed over"))

        // a signature drawn on the signature screen
        sign(fragment)
        assertTrue(field(fragment, "Signature").findViewById<ImageView>(R.id.signatureImageView).isShown)

        // a file from the file picker
        field(fragment, "Manual").findViewById<View>(R.id.mediaFieldValueEditText).performClick()
        answer(form, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("manual.pdf", "%PDF-1.4 pump manual".toByteArray()))))
        AppStarter.waitFor { field(fragment, "Manual").findViewById<TextView>(R.id.filePreviewTextView).text.toString() == "manual.pdf" }

        // a video from the camera app
        field(fragment, "Walkthrough").findViewById<View>(R.id.mediaFieldValueEditText).performClick()
        answer(form, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("walkthrough.mp4", ByteArray(64) { it.toByte() }))))
        assertEquals("walkthrough.mp4", field(fragment, "Walkthrough").findViewById<TextView>(R.id.filePreviewTextView).text.toString())

        // an audio clip from the recorder, which the device's microphone fills as it records
        field(fragment, "Voice_Note").findViewById<View>(R.id.mediaFieldValueEditText).performClick()
        val recorder = AppStarter.follow(form, AudioRecordActivity::class.java) as AudioRecordActivity
        recorder.findViewById<View>(R.id.recordBtnLayout).performClick()
        AppStarter.waitFor { recorder.findViewById<View>(R.id.stopButtonLayout).isShown }
        File(recorder.getTemporaryFileName()).writeBytes(ByteArray(32) { 7 })
        recorder.findViewById<View>(R.id.stopButtonLayout).performClick()
        answer(form, shadowOf(recorder).resultCode, shadowOf(recorder).resultIntent)
        assertTrue(field(fragment, "Voice_Note").findViewById<View>(R.id.playBackLayout).isShown)

        // a contact's number from the contacts
        field(fragment, "Contact").findViewById<View>(R.id.contacts_icon).performClick()
        answer(form, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        assertEquals("+44 113 496 0000", field(fragment, "Contact").findViewById<TextView>(R.id.fieldValueEditText).text.toString())

        // the address's location, moved on the map
        assertEquals("53.79, -1.54", field(fragment, "Location").findViewById<TextView>(R.id.fieldValueLatLng).text.toString())
        field(fragment, "Location").findViewById<View>(R.id.backgroundForLatLong).performClick()
        answer(form, Activity.RESULT_OK, Intent().putExtra("LAT_LONG", "53.8, -1.55"))
        assertEquals("53.8, -1.55", field(fragment, "Location").findViewById<TextView>(R.id.fieldValueLatLng).text.toString())

        // each file is uploaded, and the record keeps them with the number and the location
        val files = listOf("Signature", "Manual", "Walkthrough", "Voice_Note")
        AppStarter.waitFor { files.all { value(fragment, it).fileValueId.isNotEmpty() } }
        val ids = files.associateWith { value(fragment, it).fileValueId }
        AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))
        var record: JSONObject? = null
        AppStarter.waitFor { record = records("All_Handovers").firstOrNull { it.optString("Ref") == "H-1" }; record != null }
        // each by its path, which names the file after its id
        files.forEach { assertTrue(it, record!!.getString(it).startsWith("/" + ids[it] + "_")) }
        assertEquals("/" + ids["Manual"] + "_manual.pdf", record!!.getString("Manual"))
        assertEquals("+44 113 496 0000", record!!.getString("Contact"))
        val location = record!!.getJSONObject("Location")
        assertEquals("1 Quay Road" to "53.8, -1.55", location.getString("address_line_1") to location.getString("latitude") + ", " + location.getString("longitude"))
    }

    /** The first record of the [report] opened for edit from its record menu, once its field [name] is laid out. */
    private fun editFirstRecord(report: Activity, name: String): FormFragment {
        ReportScreens.pickRecordAction(report, "Edit")
        val editForm = (AppStarter.follow(report, FormActivity::class.java) as FormActivity).supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
        AppStarter.waitFor { editForm.fieldsLinearLayout?.findViewWithTag<View>(name) != null }
        return editForm
    }

    /** Submits the [editForm]: the server takes it, and the form closes. */
    private fun submitEdit(editForm: FormFragment) {
        AppStarter.tapUp(editForm.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))
        AppStarter.waitFor { editForm.requireActivity().isFinishing }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theUploadedSignatureKeepsItsInkApartFromItsBackground() {
        val fragment = openForm("Handover", "Ref")
        field(fragment, "Ref").findViewById<TextView>(R.id.fieldValueEditText).text = "H-2"
        sign(fragment)
        AppStarter.waitFor { value(fragment, "Signature").fileValueId.isNotEmpty() }
        AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))
        var record: JSONObject? = null
        AppStarter.waitFor { record = records("All_Handovers").firstOrNull { it.optString("Ref") == "H-2" }; record != null }

        // the file the server keeps: the stroke's dark ink on a background that is not dark
        val download = URL("http://${rule.server.domain}/api/v2/demo/inspections/report/All_Handovers/${record!!.getString("ID")}/Signature/download").openConnection()
        download.setRequestProperty("Authorization", "Zoho-oauthtoken " + rule.accessToken)
        val image = download.getInputStream().use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val ink = pixels.count { Color.alpha(it) > 200 && Color.red(it) < 80 }
        assertTrue("ink $ink of ${pixels.size}", ink in 50 until pixels.size / 10)
        assertTrue(pixels.count { Color.alpha(it) < 50 || Color.red(it) > 200 } > pixels.size * 9 / 10)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPictureWhoseNameHasMoreThanOneDotIsShownAsAPicture() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fragment = openForm("Handover", "Ref")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

        // a picture from the file picker, its extension after the last of its dots
        field(fragment, "Manual").findViewById<View>(R.id.mediaFieldValueEditText).performClick()
        answer(fragment.requireActivity(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("site.plan.png", png))))
        val manual = field(fragment, "Manual")
        runCatching { AppStarter.waitFor(5) { manual.findViewById<View>(R.id.previewImageLayout).isShown || manual.findViewById<View>(R.id.filePreviewLayout).isShown } }
        assertTrue(manual.findViewById<View>(R.id.previewImageLayout).isShown)
        assertEquals(40, ((manual.findViewById<ImageView>(R.id.previewImageView).drawable as BitmapDrawable).bitmap.width))
    }

    @Test
    fun aFormShownInPlacePicksAnIntegrationRecordAndAGalleryVideoAndOpensItsPaymentPage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // the device's gallery, which holds a video
        val gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("video/*")
        shadowOf(app.packageManager).addResolveInfoForIntent(gallery,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.gallery"; name = "com.example.gallery.Pick" } })
        val video = Uri.parse("content://gallery.test/videos/3")
        shadowOf(app.contentResolver).registerInputStreamSupplier(video) { ByteArray(48) { it.toByte() }.inputStream() }
        // Events shows its components as tabs: the Stall form in place of the tab's screen
        val sections = AppStarter.openApplication(app, rule.server.domain, "Events")
        AppStarter.waitFor { AppStarter.findText(sections, "Stall") != null }
        AppStarter.findText(sections, "Stall")!!.performClick()
        var found: FormFragment? = null
        AppStarter.waitFor {
            found = (sections as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<FormFragment>().firstOrNull()
            found?.fieldsLinearLayout?.findViewWithTag<View>("Holder") != null
        }
        val fragment = found!!

        // the stallholder is picked among the CRM's contacts, from the contact's summary
        field(fragment, "Holder").findViewById<View>(R.id.fieldValueEditText).performClick()
        val picker = AppStarter.follow(sections, SingleSelectChoiceActivity::class.java)
        AppStarter.waitFor { AppStarter.findText(picker, "Dev Patel") != null }
        val contacts = picker.findViewById<ListView>(R.id.listViewLookUpSpinner)
        val dev = (1 until contacts.count).first { (contacts.getItemAtPosition(it) as ZCChoice).value == "Dev Patel" }
        contacts.performItemClick(contacts.adapter.getView(dev, null, contacts), dev, dev.toLong())
        val shown = AppStarter.follow(picker, DetailViewListActivity::class.java)
        AppStarter.waitFor { AppStarter.findText(shown, "dev@example.com") != null }
        // as on a rotation: the system builds the summary again, with the fragment it had
        shown.recreate()
        AppStarter.waitFor { shown.isDestroyed }
        val summary = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single { it is DetailViewListActivity }
        AppStarter.waitFor { AppStarter.findText(summary, "dev@example.com") != null }
        shadowOf(summary).clickMenuItem(R.id.action_select)
        answer(picker, shadowOf(summary).resultCode, shadowOf(summary).resultIntent)
        answer(sections, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Dev Patel", field(fragment, "Holder").findViewById<TextView>(R.id.fieldValueEditText).text.toString())

        // the promo video is uploaded from the gallery, which the field offers beside recording one
        field(fragment, "Promo").findViewById<View>(R.id.mediaFieldValueEditText).performClick()
        val options = ReportScreens.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().single()
        val upload = (0 until options.adapter.count).first { (options.adapter.getItem(it) as ValueAndIconPair).value == app.getString(R.string.form_label_uploadvideo) }
        options.performItemClick(options.adapter.getView(upload, null, options), upload, upload.toLong())
        answer(sections, Activity.RESULT_OK, Intent().setData(video))
        AppStarter.waitFor { value(fragment, "Promo").fileValueId.isNotEmpty() }
        assertTrue(field(fragment, "Promo").findViewById<View>(R.id.filePreviewTextView).isShown)

        // the submit opens the payment page of the stall's fee over the sections screen
        AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))
        val page = sections.findViewById<View>(R.id.payment_parent_linear_layout)
        AppStarter.waitFor { page.isShown }
        val pageUrl = shadowOf(sections.findViewById<WebView>(R.id.payment_webview)).lastLoadedUrl
        val text = URL(pageUrl).readText()
        assertTrue(text, text.contains("40.00"))
    }

    @Test
    fun aRecordsImageShowsWhenTheRecordIsOpenedForEdit() {
        val report = AppStarter.openComponent(AppStarter.openApplication(app, rule.server.domain, "Inspections"), "All Inspections")
        AppStarter.waitFor { AppStarter.findText(report, "North plant") != null }
        // the record's menu in the report: Edit
        val editForm = editFirstRecord(report, "Photo")

        // the photo the record holds (site.png beside the server's data file, 40 pixels wide) is downloaded into its preview
        val preview = field(editForm, "Photo").findViewById<ImageView>(R.id.previewImageView)
        AppStarter.waitFor { ((preview.drawable as? BitmapDrawable)?.bitmap?.width ?: 0) > 0 }
        assertTrue(preview.isShown)
        assertEquals(40, (preview.drawable as BitmapDrawable).bitmap.width)
        // submitted with the photo kept, as the record holds it
        submitEdit(editForm)
    }

    @Test
    fun aRecordEditedWithItsFileKeptShowsTheFileByNameAndKeepsIt() {
        val report = ReportScreens.openAllOrders(app, rule.server.domain)
        // Ann's order's invoice, in the order's summary and in its edit form, by the file's name
        AppStarter.findText(report, "ann@example.com")!!.performClick()
        val summary = AppStarter.follow(report, DetailViewListActivity::class.java)
        AppStarter.waitFor { "invoice-201.txt" in AppStarter.visibleTexts(summary) }
        summary.finish()
        val editForm = editFirstRecord(report, "Invoice")
        assertEquals("invoice-201.txt", field(editForm, "Invoice").findViewById<TextView>(R.id.filePreviewTextView).text.toString())

        // its quantity changed, its invoice kept: the server keeps the file with the new quantity
        field(editForm, "Quantity").findViewById<TextView>(R.id.fieldValueEditText).text = "3"
        submitEdit(editForm)
        val order = records("All_Orders", "orders").single { it.getString("ID") == "201" }
        assertEquals("3" to "/f1_invoice-201.txt", order.getString("Quantity") to order.getString("Invoice"))
    }

    @Test
    fun aSubmitThatAsksForAPaymentOpensItsPageAndShowsWhatTheServerSaysOfIt() {
        val fragment = openForm("Permit", "Holder")
        val form = fragment.requireActivity()
        field(fragment, "Holder").findViewById<TextView>(R.id.fieldValueEditText).text = "Ann Lee"
        AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))

        // the payment page opens over the form
        val page = form.findViewById<View>(R.id.payment_parent_linear_layout)
        AppStarter.waitFor { page.isShown }
        val webView = form.findViewById<WebView>(R.id.payment_webview)
        val pageUrl = shadowOf(webView).lastLoadedUrl
        assertTrue(pageUrl, pageUrl.startsWith("http://${rule.server.domain}/payment/"))

        // the user pays on the page, which sends the browser back to the app's callback
        val pay = URL("$pageUrl/pay").openConnection() as HttpURLConnection
        pay.requestMethod = "POST"
        val callback = Regex("href=\"([^\"]+)\"").find(pay.inputStream.bufferedReader().readText())!!.groupValues[1]
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(callback)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))

        // the server's answer, the payment received, is shown; its OK closes the page
        var alert: AlertDialog? = null
        AppStarter.waitFor { alert = ShadowDialog.getLatestDialog() as? AlertDialog; alert?.isShowing == true }
        val message = alert!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("Payment of 25.00 received for record "))
        alert!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AppStarter.waitFor { !page.isShown }
    }
}
