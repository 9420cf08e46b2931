package com.zoho.creator.a

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.form.FormActivity
import com.zoho.creator.ui.form.FormFragment
import com.zoho.creator.ui.form.SUBFormRecordListingActivity
import com.zoho.creator.ui.form.SingleSelectBottomSheetFragment
import com.zoho.creator.ui.scanner.ZCScannerActivity
import com.zoho.creator.ui.scanner.ZCScannerActivityTest
import com.zoho.zennonix.feedback.ZennonixFeedbackModuleImpl
import java.net.ServerSocket
import java.net.URL
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * The form screen's states from the program's start, on the Outreach forms of the data file's City
 * Library: a field scanned when the form opens, a subform whose rows run scripts, an address whose
 * coordinates go with it, and a renamed form that reads an NFC tag and opens a section when sent;
 * a Staff row discarded, and a Book sent to a server that is gone, refused for a title it holds or sent with
 * the network off.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FormStatesTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun openLibrary(): Activity = AppStarter.openApplication(app, rule.server.domain, "City Library")

    private fun fragment(screen: Activity) = (screen as FormActivity).supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment

    private fun field(screen: Activity, name: String): View? = fragment(screen).fieldsLinearLayout?.findViewWithTag(name)

    private fun value(screen: Activity, name: String) = field(screen, name)?.findViewById<EditText>(R.id.fieldValueEditText)?.text?.toString()

    private fun clickButton(screen: Activity) = AppStarter.tapUp(fragment(screen).fieldsLinearLayout!!.findViewById<View>(R.id.buttonSubmit)!!)

    /** The scanner that [screen] opened reads [code], and its answer goes back to [screen]. */
    private fun scan(screen: Activity, code: String) {
        val scanner = AppStarter.follow(screen, ZCScannerActivity::class.java) as ZCScannerActivity
        ZCScannerActivityTest.readCode(scanner, code)
        shadowOf(screen).receiveResult(scanner.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    /** A row added to the Lines subform of [delivery]: its entry, whose code is scanned as it opens. */
    private fun addLine(delivery: Activity, code: String): Activity {
        field(delivery, "Lines")!!.findViewById<View>(R.id.fieldValueEditText)!!.performClick()
        val entry = AppStarter.follow(delivery, FormActivity::class.java)
        scan(entry, code)
        // the subform's on-add-row script and the code's on-user-input
        AppStarter.waitFor { value(entry, "Title") == "Copy $code" && value(entry, "Status") == "Received" }
        return entry
    }

    /** The row's entry finished with Done, its answer handed back to [delivery]. */
    private fun done(delivery: Activity, entry: Activity) {
        clickButton(entry)
        AppStarter.waitFor { entry.isFinishing }
        // the answer to the intent that opened the entry
        shadowOf(delivery).receiveResult(entry.intent, shadowOf(entry).resultCode, shadowOf(entry).resultIntent)
    }

    /** The Delivery form, opened from the start, with a row of [code] added to its Lines. */
    private fun deliveryWithLine(code: String): Activity {
        ZCScannerActivityTest.addBackCamera()
        val delivery = AppStarter.openComponent(openLibrary(), "Delivery")
        AppStarter.waitFor { field(delivery, "Lines") != null }
        done(delivery, addLine(delivery, code))
        return delivery
    }

    @Test
    fun aFieldThatScansWhenTheFormOpensTakesTheCodeWithItsOnUserInput() {
        ZCScannerActivityTest.addBackCamera()
        val stocktake = AppStarter.openComponent(openLibrary(), "Stocktake")
        scan(stocktake, "A-7")
        AppStarter.waitFor { value(stocktake, "Shelf_Note") == "Shelf A-7 counted" }
        assertEquals("A-7", value(stocktake, "Shelf"))
    }

    @Test
    fun aSubformRowDeletedRunsTheSubformsScriptAndTheRowEditedShowsWhatItSets() {
        val delivery = deliveryWithLine("B-1")

        // the next row's entry lists the first one, whose delete runs the on-delete-row script
        val entry = addLine(delivery, "B-2")
        val rows = fragment(entry).containerSubformEntries!!
        assertEquals(listOf("B-1, Copy B-1, Received", app.getString(R.string.ui_label_delete)), AppStarter.visibleTexts(entry).takeLast(2))
        rows.getChildAt(0).findViewById<View>(R.id.deleteSubformEntryIcon)!!.performClick()
        AppStarter.waitFor { value(entry, "Status") == "Received; a line was removed" }
        assertEquals(0, rows.childCount)
        done(delivery, entry)
        val lines = fragment(delivery).loadedForm!!.getField("Lines")!!.getSubFormEntries()
        assertEquals(listOf(listOf("B-2", "Copy B-2", "Received; a line was removed")), lines.map { row -> row.getValues().map { it.value } })
    }

    @Test
    fun aRowsScriptSetsTheMainFormsNoteWhichIsShownAndSentAndAListedRowOpensForEditing() {
        val delivery = deliveryWithLine("C-4")
        // the code's script set the note beside the subform
        assertEquals("Last code C-4", value(delivery, "Note"))

        // the next row's entry opens the listed row for editing, and lists the new one
        val entry = addLine(delivery, "C-5")
        AppStarter.findText(entry, "C-4, Copy C-4, Received")!!.performClick()
        assertEquals("C-4", value(entry, "Code"))
        assertEquals("C-5, Copy C-5, Received", AppStarter.visibleTexts(entry).takeLast(2)[0])
        done(delivery, entry)
        assertEquals("Last code C-5", value(delivery, "Note"))
        clickButton(delivery)
        AppStarter.waitFor { records("All_Deliveries").size == 1 }
        val record = records("All_Deliveries")[0]
        assertEquals("Last code C-5", record.getString("Note"))
        assertEquals(2, record.getJSONArray("Lines").length())
    }

    @Test
    fun aListedStaffRowChangedThenDiscardedIsListedAndSentAsItWas() {
        val branch = AppStarter.openComponent(openLibrary(), "Branch")
        AppStarter.waitFor { field(branch, "Staff") != null }
        fun type(screen: Activity, name: String, text: String) = field(screen, name)!!.findViewById<EditText>(R.id.fieldValueEditText)!!.setText(text)
        type(branch, "Branch_Name", "Eastside")
        field(branch, "Staff")!!.findViewById<View>(R.id.fieldValueEditText)!!.performClick()
        val added = AppStarter.follow(branch, FormActivity::class.java)
        AppStarter.waitFor { field(added, "Name") != null }
        type(added, "Name", "Eva")
        type(added, "Role", "Clerk")
        done(branch, added)

        /** The Staff list that the Branch form opens, once it lists the row. */
        fun staffList(row: String): Activity {
            field(branch, "Staff")!!.findViewById<View>(R.id.fieldValueEditText)!!.performClick()
            val listing = AppStarter.follow(branch, SUBFormRecordListingActivity::class.java)
            AppStarter.waitFor { AppStarter.visibleTexts(listing).contains(row) }
            return listing
        }
        // the listed row opened, its Name cleared, and Back's alert discards the change
        var listing = staffList("Eva, Clerk")
        val list = listing.findViewById<ListView>(R.id.list_view_subformrecordlist)
        list.performItemClick(list.getChildAt(0), 0, 0)
        val entry = AppStarter.follow(listing, FormActivity::class.java)
        AppStarter.waitFor { value(entry, "Name") == "Eva" }
        type(entry, "Name", "")
        entry.onBackPressed()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.form_message_discardchanges), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStarter.waitFor { entry.isFinishing }
        listing.findViewById<View>(R.id.backCancelActionLayout)!!.performClick()

        // the Staff list opened again lists the row as it was, and the branch is sent with it
        listing = staffList("Eva, Clerk")
        listing.findViewById<View>(R.id.backCancelActionLayout)!!.performClick()
        clickButton(branch)
        AppStarter.waitFor { records("All_Branches").any { it.getString("Branch_Name") == "Eastside" } }
        val stored = records("All_Branches").single { it.getString("Branch_Name") == "Eastside" }
        assertEquals("Eva, Clerk", stored.getJSONArray("Staff").getJSONObject(0).let { it.getString("Name") + ", " + it.getString("Role") })
    }

    /** The records of [report] that the server keeps, as the report lists them. */
    private fun records(report: String) = JSONObject(URL("http://${rule.server.domain}/mobileapi/v2/demo/library/view/$report/viewrecords").openConnection()
        .apply { setRequestProperty("Authorization", "Zoho-oauthtoken " + rule.accessToken) }.getInputStream().reader().readText()).getJSONArray("records")
        .let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    @Test
    @Config(shadows = [SquareGeocoder::class])
    fun anAddressTypedInIsSentWithTheCoordinatesTheGeocoderFinds() {
        val stop = AppStarter.openComponent(openLibrary(), "Bookmobile stop")
        AppStarter.waitFor { field(stop, "Location") != null }
        field(stop, "Stop_Name")!!.findViewById<EditText>(R.id.fieldValueEditText)!!.setText("Old town")
        val location = field(stop, "Location")!!
        location.findViewById<EditText>(R.id.fieldValueEditTextAddressLine1)!!.apply { requestFocus(); setText("Plaza Mayor 1") }
        location.findViewById<EditText>(R.id.fieldValueEditTextCity)!!.apply { requestFocus(); setText("Madrid") }
        clickButton(stop)

        AppStarter.waitFor { records("All_Stops").size == 1 }
        val address = records("All_Stops")[0].getJSONObject("Location")
        assertEquals("Plaza Mayor 1", address.getString("address_line_1"))
        assertEquals("40.4155, -3.7074", address.getString("latitude") + ", " + address.getString("longitude"))
    }

    @Test
    fun aRenamedFormIsFoundByItsNameReadsATagAndItsScriptOpensASection() {
        val sections = openLibrary()
        AppStarter.waitFor { AppStarter.findText(sections, "Shelf check") != null }
        // the form is renamed by its developer after the sections were listed
        rule.server.renameForm("library", "Shelf_Check", "Shelf_Audit")
        AppStarter.findText(sections, "Shelf check")!!.performClick()
        var intent: Intent? = null
        AppStarter.waitFor { intent = shadowOf(sections).nextStartedActivity ?: shadowOf(app).nextStartedActivity; intent != null }
        val screen = Robolectric.buildActivity(FormActivity::class.java, intent).setup()
        val check = screen.get()
        AppStarter.waitFor { field(check, "Tag") != null }
        assertEquals("Shelf_Audit", fragment(check).loadedForm!!.componentLinkName)
        // the link name error that the form recovered from is offered for no report
        assertNull(check.supportFragmentManager.findFragmentByTag("ErrorReporting"))

        // a tag read while the form is open: the activity is handed its intent
        val tag = NdefMessage(NdefRecord.createTextRecord("en", "S-12"))
        screen.pause().newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(tag))).resume()
        AppStarter.waitFor { value(check, "Checked") == "Shelf S-12 checked" }
        assertEquals("S-12", value(check, "Tag"))

        // renamed again while it is open: its submit finds it again and loads it from its new name,
        // with no report, and no loading left on screen
        rule.server.renameForm("library", "Shelf_Audit", "Shelf_Review")
        clickButton(check)
        AppStarter.waitFor { fragment(check).loadedForm?.componentLinkName == "Shelf_Review" && value(check, "Tag") == "" }
        assertNull(check.supportFragmentManager.findFragmentByTag("ErrorReporting"))
        assertFalse(check.findViewById<View>(R.id.relativelayout_progressbar)!!.isShown)

        // sent again: the form's script opens the Branches section, whose first component is the Branch form
        clickButton(check)
        val branch = AppStarter.follow(check, FormActivity::class.java)
        AppStarter.waitFor { field(branch, "Branch_Name") != null }
    }

    @Test
    fun aSubmitToAServerThatIsGoneTellsTheUserLeavesNoLoaderAndIsStoredWhenSentAgain() {
        val book = AppStarter.openComponent(openLibrary(), "Book")
        AppStarter.waitFor { field(book, "Title") != null }
        field(book, "Title")!!.findViewById<EditText>(R.id.fieldValueEditText)!!.setText("Solaris")
        // the server can't be reached, though the network is on: the form's bar tells it, over no loader
        val domain = ZOHOCreator.defaultCreatorDomain
        ZOHOCreator.defaultCreatorDomain = "127.0.0.1:" + ServerSocket(0).use { it.localPort }
        clickButton(book)
        AppStarter.waitFor { AppStarter.visibleTexts(book).contains(app.getString(R.string.commonerror_nonetwork)) }
        assertFalse(book.findViewById<View>(R.id.relativelayout_progressbar)!!.isShown)
        assertNull((book as FormActivity).supportFragmentManager.findFragmentByTag("ErrorReporting"))

        // the server back, the book sent again is stored
        ZOHOCreator.defaultCreatorDomain = domain
        clickButton(book)
        AppStarter.waitFor { records("All_Books").any { it.getString("Title") == "Solaris" } }
    }

    @Test
    fun aSecondErrorOfTheServerIsOfferedForReportingAfterTheFirstWasSent() {
        val book = AppStarter.openComponent(openLibrary(), "Book")
        // the feedback module keeps the service of the first app of this JVM; point it at this one
        ZennonixFeedbackModuleImpl.feedbackManager.initialize(app)
        AppStarter.waitFor { field(book, "Title") != null }
        field(book, "Title")!!.findViewById<EditText>(R.id.fieldValueEditText)!!.setText("Solaris")
        rule.server.outage = "The service is down for maintenance"
        val sheet = { ((book as FormActivity).supportFragmentManager.findFragmentByTag("ErrorReporting") as? DialogFragment)?.dialog }
        // the first error reported, and its sheet closed
        clickButton(book)
        AppStarter.waitFor { sheet()?.findViewById<View>(R.id.error_submit_button)?.isShown == true }
        sheet()!!.findViewById<View>(R.id.error_submit_button).performClick()
        AppStarter.waitFor { sheet()?.findViewById<View>(R.id.error_reported_textview)?.isShown == true }
        sheet()!!.findViewById<View>(R.id.cancel_text_view).performClick()
        AppStarter.waitFor { sheet() == null }
        // the book sent again: its error is offered with the sheet's submit button, not as reported already
        clickButton(book)
        AppStarter.waitFor { sheet()?.isShowing == true }
        assertTrue(sheet()!!.findViewById<View>(R.id.error_submit_button).isShown)
    }

    /** A tap on [view] where it shows on [screen]: whatever lies over it there takes the tap. */
    private fun tapOnScreen(screen: Activity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0).apply { screen.window.decorView.dispatchTouchEvent(this); recycle() }
        }
    }

    @Test
    fun aBookRefusedForATitleTheServerHoldsOrSentWithTheNetworkOffLeavesNoLoaderAndIsStoredWhenSentAgain() {
        val book = AppStarter.openComponent(openLibrary(), "Book")
        AppStarter.waitFor { field(book, "Acquired") != null }
        // a title the server holds, and the book's other fields: typed, its branch looked up and its date picked
        for ((name, text) in listOf("Title" to "Don Quixote", "Author" to "Anonymous", "Pages" to "500")) {
            field(book, name)!!.findViewById<EditText>(R.id.fieldValueEditText)!!.setText(text)
        }
        field(book, "Branch")!!.findViewById<View>(R.id.fieldValueEditText)!!.performClick()
        AppStarter.waitFor { fragment(book).parentFragmentManager.fragments.any { it is SingleSelectBottomSheetFragment } }
        val branches = fragment(book).parentFragmentManager.fragments.filterIsInstance<SingleSelectBottomSheetFragment>().single()
            .requireView().findViewById<ListView>(R.id.bottom_sheet_list_view)!!
        AppStarter.waitFor { (branches.adapter?.count ?: 0) == 2 }
        // Centro, Norte
        branches.performItemClick(branches.adapter.getView(1, null, branches), 1, branches.adapter.getItemId(1))
        field(book, "Acquired")!!.findViewById<View>(R.id.fieldValueEditText)!!.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStarter.waitFor { value(book, "Branch") == "Norte" && value(book, "Acquired") == "05-Mar-2024" }

        /** The book sent and answered with [message]: after OK no loader is left, and what was typed is there. */
        fun sentAndTold(message: String, title: String) {
            val before = ShadowDialog.getLatestDialog()
            clickButton(book)
            var alert: AlertDialog? = null
            AppStarter.waitFor { alert = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== before && it.isShowing }; alert != null }
            assertEquals(message, alert!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            alert!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            AppStarter.waitFor { !alert!!.isShowing }
            assertFalse(book.findViewById<View>(R.id.relativelayout_progressbar)!!.isShown)
            val typed = listOf("Title", "Author", "Pages", "Branch", "Acquired").map { value(book, it) }
            assertEquals(listOf(title, "Anonymous", "500", "Norte", "05-Mar-2024"), typed)
        }
        sentAndTold("Title 'Don Quixote' already exists; enter a unique value", "Don Quixote")

        // another title, with the network off: the Book, which is not kept offline, is told there is no network
        field(book, "Title")!!.findViewById<EditText>(R.id.fieldValueEditText)!!.setText("Don Quixote, Part Two")
        LocalServerRule.goOffline()
        sentAndTold(ZOHOCreator.resourceString.getString("no_network_connection"), "Don Quixote, Part Two")

        // the network back, sent by a tap on the form: stored, and the form loaded afresh for the next book
        LocalServerRule.goOnline()
        tapOnScreen(book, fragment(book).fieldsLinearLayout!!.findViewById<View>(R.id.buttonSubmit)!!)
        AppStarter.waitFor { value(book, "Title") == "" }
        val books = records("All_Books")
        assertEquals(5, books.size)
        val stored = books.single { it.getString("Title") == "Don Quixote, Part Two" }
        assertEquals(listOf("Anonymous", "500", "Norte", "05-Mar-2024"),
            listOf(stored.getString("Author"), stored.getString("Pages"), stored.getJSONObject("Branch").getString("display_value"), stored.getString("Acquired")))
        assertFalse(book.findViewById<View>(R.id.relativelayout_progressbar)!!.isShown)
    }
}

/** The device's geocoder, which knows the square that the test's bookmobile stops on, by its whole address. */
@Implements(Geocoder::class)
class SquareGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        if (locationName == "Plaza Mayor 1, Madrid") listOf(Address(Locale.ENGLISH).apply { latitude = 40.4155; longitude = -3.7074 }) else emptyList()
}
