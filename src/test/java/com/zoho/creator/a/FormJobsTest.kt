package com.zoho.creator.a

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.form.FormActivity
import com.zoho.creator.ui.form.FormFragment
import com.zoho.creator.ui.form.ImageAnnotateActivity
import com.zoho.creator.ui.form.SUBFormRecordListingActivity
import com.zoho.creator.ui.form.SingleSelectBottomSheetFragment
import com.zoho.creator.ui.form.ValueAndIconPair
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/**
 * Form jobs from the program's start against the local stand-in server: the Purchase form of the
 * data file's Orders application (a lookup of customers that offers to add one, a subform of items
 * and an image field whose picture is annotated, or cropped first where the field asks for it), and
 * a bulk edit of the All Orders report.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FormJobsTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val orders = ZCApplication("demo", "Orders", "orders", false, null)

    private fun openOrders(): Activity = AppStarter.openApplication(app, rule.server.domain, "Orders")

    /** Taps the component named [name] in the sections and opens the screen it starts. */
    private fun tap(sections: Activity, name: String): Activity {
        AppStarter.waitFor { AppStarter.findText(sections, name) != null }
        AppStarter.findText(sections, name)!!.performClick()
        return AppStarter.follow(sections, null)
    }

    private fun form(activity: Activity, firstField: String): FormFragment {
        val fragment = (activity as FormActivity).supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
        AppStarter.waitFor { fragment.fieldsLinearLayout?.findViewWithTag<View>(firstField) != null }
        return fragment
    }

    private fun editText(fragment: FormFragment, name: String): ZCCustomEditText =
        fragment.fieldsLinearLayout!!.findViewWithTag<View>(name).findViewById(R.id.fieldValueEditText)

    private fun clickButton(fragment: FormFragment) = AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))

    /** Picks the choice [display] of the single-select field [name] from its bottom sheet. */
    private fun choose(fragment: FormFragment, name: String, display: String) {
        editText(fragment, name).performClick()
        AppStarter.waitFor { fragment.parentFragmentManager.fragments.any { it is SingleSelectBottomSheetFragment } }
        val sheet = fragment.parentFragmentManager.fragments.filterIsInstance<SingleSelectBottomSheetFragment>().single()
        val list = sheet.requireView().findViewById<ListView>(R.id.bottom_sheet_list_view)
        fun position() = (0 until (list.adapter?.count ?: 0)).firstOrNull { (list.adapter.getItem(it) as? ZCChoice)?.displayValue == display }
        AppStarter.waitFor { position() != null }
        val at = position()!!
        list.performItemClick(list.adapter.getView(at, null, list), at, list.adapter.getItemId(at))
    }

    /** The screen [from] started for a result, finished with its result handed back to [from]. */
    private fun <T : Activity> returnFrom(from: Activity, screen: T) {
        AppStarter.waitFor { screen.isFinishing }
        val started = shadowOf(from).nextStartedActivityForResult
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun assertShows(activity: Activity, vararg texts: String) {
        runCatching { AppStarter.waitFor { AppStarter.visibleTexts(activity).containsAll(texts.toList()) } }
        val shown = AppStarter.visibleTexts(activity)
        assertTrue(shown.toString(), shown.containsAll(texts.toList()))
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Chooses [picture] from the gallery the Receipt image field offers. */
    private fun pickFromGallery(purchase: FormFragment, picture: Uri) {
        purchase.fieldsLinearLayout!!.findViewWithTag<View>("Receipt").findViewById<View>(R.id.fieldValueBeforeSelect).performClick()
        val options = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().single()
        val upload = (0 until options.adapter.count).first { (options.adapter.getItem(it) as ValueAndIconPair).value == app.getString(R.string.form_label_uploadphoto) }
        options.performItemClick(options.adapter.getView(upload, null, options), upload, upload.toLong())
        val pick = shadowOf(purchase.requireActivity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(purchase.requireActivity()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
    }

    /** The gallery, which knows its pictures by their files in the cache folder. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf(File(context!!.cacheDir, "blue.png").path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun subformRowsAreAddedDeletedSubmittedShownAndEditedAgain() {
        val sections = openOrders()
        val formActivity = tap(sections, "Purchase")
        val purchase = form(formActivity, "Items")
        choose(purchase, "Buyer", "Ann Lee")

        // no rows yet: the subform opens a new row's entry
        assertEquals(app.getString(R.string.form_subform_label_entries, 0), editText(purchase, "Items").hint.toString())
        editText(purchase, "Items").performClick()
        var entryActivity = AppStarter.follow(formActivity, FormActivity::class.java)
        var entry = form(entryActivity, "Product")
        editText(entry, "Product").setText("Nuts")
        editText(entry, "Qty").setText("5")
        clickButton(entry)
        returnFrom(formActivity, entryActivity)
        AppStarter.waitFor { editText(purchase, "Items").hint.toString() == app.getString(R.string.form_subform_label_entries, 1) }

        // with rows the subform lists them: one more is added there, and the first deleted
        editText(purchase, "Items").performClick()
        val listing = AppStarter.follow(formActivity, SUBFormRecordListingActivity::class.java)
        assertShows(listing, "Nuts, 5")
        shadowOf(listing).clickMenuItem(R.id.action_add_record)
        entryActivity = AppStarter.follow(listing, FormActivity::class.java)
        entry = form(entryActivity, "Product")
        editText(entry, "Product").setText("Bolts")
        clickButton(entry)
        returnFrom(listing, entryActivity)
        assertShows(listing, "Bolts")
        shadowOf(listing).clickMenuItem(R.id.action_delete_choices)
        val deleteList = listing.findViewById<ListView>(R.id.listViewDeleteSubformEntry)
        deleteList.performItemClick(deleteList.adapter.getView(0, null, deleteList), 0, 0)
        listing.findViewById<View>(R.id.doneActionLayout).performClick()
        runCatching { AppStarter.waitFor { !AppStarter.visibleTexts(listing).contains("Nuts, 5") } }
        assertEquals(listOf("Bolts"), AppStarter.visibleTexts(listing).filter { it == "Bolts" || it == "Nuts, 5" })
        listing.findViewById<View>(R.id.backCancelActionLayout).performClick()
        returnFrom(formActivity, listing)

        clickButton(purchase)
        // the form is cleared for the next record once the record is stored
        AppStarter.waitFor { AppStarter.findText(formActivity, "Ann Lee") == null }

        // the report lists the new record (its buyer shows as the looked-up record's name) with
        // its row, and so does the record's summary
        val report = tap(sections, "All Purchases")
        assertShows(report, "Ann Lee", "Bolts")
        AppStarter.findText(report, "Ann Lee")!!.performClick()
        val summary = AppStarter.follow(report, DetailViewListActivity::class.java)
        assertShows(summary, "Bolts")
        // the record's menu in the report: Edit opens the form with the row
        var row: View = AppStarter.findText(report, "Ann Lee")!!
        while (views(row).none { it is TextView && it.text.toString() == "⋮" }) row = row.parent as View
        var menu = views(row).first { it is TextView && it.text.toString() == "⋮" }
        while (!menu.isClickable) menu = menu.parent as View
        menu.performClick()
        val actions = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val edit = (0 until actions.adapter.count).first { actions.adapter.getItem(it) == "Edit" }
        actions.performItemClick(actions.adapter.getView(edit, null, actions), edit, edit.toLong())
        val editActivity = AppStarter.follow(report, FormActivity::class.java)
        val editForm = form(editActivity, "Items")
        assertEquals(app.getString(R.string.form_subform_label_entries, 1), editText(editForm, "Items").hint.toString())
        editText(editForm, "Items").performClick()
        assertShows(AppStarter.follow(editActivity, SUBFormRecordListingActivity::class.java), "Bolts")
    }

    @Test
    fun aRecordAddedFromTheLookupFieldBecomesItsValue() {
        val sections = openOrders()
        val formActivity = tap(sections, "Purchase")
        val purchase = form(formActivity, "Buyer")

        // the lookup's list offers to add a customer: the customer form opens for it
        editText(purchase, "Buyer").performClick()
        AppStarter.waitFor { purchase.parentFragmentManager.fragments.any { it is SingleSelectBottomSheetFragment } }
        val sheet = purchase.parentFragmentManager.fragments.filterIsInstance<SingleSelectBottomSheetFragment>().single()
        val add = sheet.requireView().findViewById<View>(R.id.lookup_add_icon)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        val customerActivity = AppStarter.follow(formActivity, FormActivity::class.java)
        val customer = form(customerActivity, "Name")
        editText(customer, "Name").setText("Cy Park")
        editText(customer, "Email").setText("cy@example.com")
        clickButton(customer)
        returnFrom(formActivity, customerActivity)

        AppStarter.waitFor { editText(purchase, "Buyer").text.toString() == "Cy Park" }
        val added = runBlocking { ZOHOCreatorReportUtil.getReport(true, ZCComponent(orders, ZCComponentType.REPORT, "All Customers", "All_Customers", 2)) }
            .records.single { record -> record.getValues().any { it.value == "Cy Park" } }
        assertEquals(added.recordId, purchase.loadedForm!!.getField("Buyer")!!.recordValue!!.choiceValue!!.key)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMarkDrawnOnTheChosenPictureIsInTheUploadedImage() {
        // a blue picture in the gallery
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val file = File(app.cacheDir, "blue.png")
        file.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picture = Uri.parse("content://gallery.test/images/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(picture) { file.inputStream() }

        val sections = openOrders()
        val formActivity = tap(sections, "Purchase")
        val purchase = form(formActivity, "Receipt")
        choose(purchase, "Buyer", "Ann Lee")

        // the image field offers the gallery; the picture chosen there opens in the annotation screen
        pickFromGallery(purchase, picture)
        val annotate = AppStarter.follow(formActivity, ImageAnnotateActivity::class.java)

        // a red rectangle drawn there is kept, and the field's picture is uploaded with it
        AppStarter.waitFor { annotate.findViewById<View>(R.id.img1).visibility == View.GONE }
        annotate.findViewById<View>(R.id.rectcircleshape).performClick()
        annotate.findViewById<View>(R.id.rectshape).performClick()
        annotate.findViewById<View>(R.id.colorinpropertiesbar).performClick()
        annotate.findViewById<View>(R.id.red).performClick()
        // the rectangle is laid out before Done, as the frames between a user's taps do
        shadowOf(Looper.getMainLooper()).idle()
        annotate.findViewById<View>(R.id.doneActionLayout).performClick()
        returnFrom(formActivity, annotate)
        AppStarter.waitFor { purchase.fieldsLinearLayout!!.findViewWithTag<View>("Receipt").findViewById<View>(R.id.previewLayoutAfterSelect).isShown }
        clickButton(purchase)
        val purchases = ZCComponent(orders, ZCComponentType.REPORT, "All Purchases", "All_Purchases", 2)
        var record: ZCRecord? = null
        AppStarter.waitFor { record = runBlocking { ZOHOCreatorReportUtil.getReport(true, purchases) }.records.firstOrNull { it.recordId != "501" }; record != null }
        val download = URL("http://${rule.server.domain}/api/v2/demo/orders/report/All_Purchases/${record!!.recordId}/Receipt/download").openConnection()
        download.setRequestProperty("Authorization", "Zoho-oauthtoken " + rule.accessToken)
        val image = download.getInputStream().use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // the blue picture, and the rectangle's red outline (blurred with the blue by the JPEG), which it had none of
        assertTrue(pixels.count { Color.blue(it) > 200 && Color.red(it) < 60 } > 10000)
        assertTrue(pixels.count { Color.red(it) > 120 } > 100)
    }

    @Test
    fun aPictureCroppedByTheDevicesCropScreenOpensInTheAnnotationScreen() {
        // FileProvider keeps the folders of the first test in this JVM that used it; this test's are new
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // a picture in the gallery, and a crop screen on the device
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val file = File(app.cacheDir, "blue.png")
        file.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Robolectric.setupContentProvider(Gallery::class.java, "gallery.test")
        val picture = Uri.parse("content://gallery.test/images/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(picture) { file.inputStream() }
        val cropper = ComponentName("com.example.photos", "com.example.photos.Crop")
        shadowOf(app.packageManager).addActivityIfNotPresent(cropper)
        shadowOf(app.packageManager).addIntentFilterForActivity(cropper, IntentFilter("com.android.camera.action.CROP", "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })

        // the image field crops its pictures to 80 pixels
        val formActivity = tap(openOrders(), "Purchase")
        val purchase = form(formActivity, "Receipt")
        purchase.loadedForm!!.getField("Receipt")!!.setDimension(80)
        pickFromGallery(purchase, picture)

        // the crop screen may write the crop file through the app's provider, and writes the crop there
        // (into the file itself: a descriptor the provider opens cannot be closed on this test JVM)
        lateinit var crop: ShadowActivity.IntentForResult
        AppStarter.waitFor { shadowOf(formActivity).peekNextStartedActivityForResult()?.also { crop = it }?.intent?.action == "com.android.camera.action.CROP" }
        val output = FileProvider.getUriForFile(app, app.packageName + ".provider", FormFragment.cropedImageFile!!)
        assertEquals(output, crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        assertEquals(output, crop.intent.clipData!!.getItemAt(0).uri)
        assertTrue(crop.intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        FormFragment.cropedImageFile!!.outputStream().use { Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(formActivity).receiveResult(crop.intent, Activity.RESULT_OK, null)

        // the cropped picture opens in the annotation screen
        val annotate = AppStarter.follow(formActivity, ImageAnnotateActivity::class.java)
        assertEquals(80, BitmapFactory.decodeFile(annotate.intent.getStringExtra("FILE_PATH")).width)
    }

    @Test
    fun bulkEditSetsTheFieldOnEverySelectedRecord() {
        val sections = openOrders()
        val report = tap(sections, "All Orders")
        assertShows(report, "ann@example.com", "ben@example.com")
        val toolbar = views(report.window.decorView).filterIsInstance<Toolbar>().single()

        // the report's menu offers, among its actions, a bulk edit of the records that the user then selects
        (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }.last { it.isVisible }.actionView!!.performClick()
        val actions = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(R.id.action_more_popup_window)
        val edit = (0 until actions.adapter.count).first { actions.adapter.getItem(it) == "Edit" }
        actions.performItemClick(actions.adapter.getView(edit, null, actions), edit, edit.toLong())
        AppStarter.findText(report, "ann@example.com")!!.performClick()
        AppStarter.findText(report, "ben@example.com")!!.performClick()
        // the menu, made again for the selection, now runs the bulk edit on the selected records
        shadowOf(Looper.getMainLooper()).idle()
        toolbar.menu.getItem(0).actionView!!.performClick()
        val bulkEdit = AppStarter.follow(report, BulkEditActivity::class.java)

        // the field picked there is set on the form screen, for both records
        val fields = bulkEdit.findViewById<ListView>(R.id.bulk_edit_list_view)
        AppStarter.waitFor { fields.adapter != null }
        val email = (0 until fields.adapter.count).first { (fields.adapter.getItem(it) as ZCField).displayName == "Contact email" }
        fields.performItemClick(fields.adapter.getView(email, null, fields), email, email.toLong())
        bulkEdit.findViewById<View>(R.id.doneActionLayout).performClick()
        val formActivity = AppStarter.follow(bulkEdit, FormActivity::class.java)
        val form = form(formActivity, "Contact_Email")
        assertEquals(null, form.fieldsLinearLayout!!.findViewWithTag<View>("Quantity"))
        editText(form, "Contact_Email").setText("orders@example.com")
        clickButton(form)
        returnFrom(bulkEdit, formActivity)
        returnFrom(report, bulkEdit)
        AppStarter.waitFor { AppStarter.visibleTexts(report).count { it == "orders@example.com" } == 2 }
        assertTrue(AppStarter.visibleTexts(report).none { it == "ann@example.com" || it == "ben@example.com" })
    }
}
