/*
 * Robolectric tests that open FormActivity against the server run by LocalServerRule, fill in
 * forms and submit them. @Before marks the app as started, registers inert helpers, selects the
 * feedback application and goes online. @After clears the current component and view, which are
 * static state in ZOHOCreator. openFromSection takes the first FORM component of the first
 * section, makes it current and opens it. open() then waits until a named field's view exists.
 * Field views are found by a tag equal to the field's link name. Stored data is checked through
 * the All_Ratings report, and waitFor polls until the asynchronous work has finished.
 */
package com.zoho.creator.ui.form

import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.LoadWebViewActivityTest
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Rating form of the feedback application (stubs/server/data/workspace.json), opened from its
 * section in FormActivity against the local stand-in server, filled in and submitted as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class FormActivityTest {

    @get:Rule
    val local = LocalServerRule()

    private val feedback = ZCApplication("demo", "Feedback", "feedback", false, null)
    private val orders = ZCApplication("demo", "Orders", "orders", false, null)

    @Before
    fun startApp() {
        ZCBaseUtil.setAppStarted(true)
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, LoadWebViewActivityTest.inertHelper(UIProjectHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<ReportModuleUIHelper>(ReportModuleUIHelper::class.java, LoadWebViewActivityTest.inertHelper(ReportModuleUIHelper::class.java))
        // The current application must be set before any form or report call, since the forms are
        // loaded from it.
        ZOHOCreator.currentApplication = feedback
        LocalServerRule.goOnline()
    }

    @After
    fun leaveApp() {
        // These are static, so a component or report view left over from one test would leak into
        // the next.
        ZOHOCreator.currentComponent = null
        ZOHOCreator.currentView = null
    }

    @Test
    fun emptyMandatoryFieldIsRefusedWithItsMessage() {
        val fragment = openFromSection()
        // A mandatory field's display name ends in " *".
        assertEquals("Score *", field(fragment, "Score").findViewById<TextView>(R.id.fieldDispalyName).text.toString())
        clickSubmit(fragment)

        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please enter a value for Score", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The refusal also shows the field's mandatory marker.
        assertEquals(View.VISIBLE, field(fragment, "Score").findViewById<View>(R.id.mandatoryAlertView).visibility)
        // Nothing reached the server, because the report still has no records.
        assertEquals(0, storedRatings().size)
    }

    @Test
    fun filledRecordIsStoredAndOpensAgainForEditWithItsValues() {
        val fragment = openFromSection()
        type(fragment, "Score", "4")
        type(fragment, "Comment", "Quick delivery")
        clickSubmit(fragment)
        // Waits until the record is stored and the Score field is back to "", which shows that the
        // form has been cleared after the submit.
        waitFor { storedRatings().isNotEmpty() && fragment.loadedForm?.getField("Score")?.recordValue?.value == "" }

        val stored = storedRatings().single().getValues().associate { it.field.fieldName to it.value }
        assertEquals("4", stored["Score"])
        assertEquals("Quick delivery", stored["Comment"])

        val recordId = storedRatings().single().recordId
        // Fetches the report for this record and makes it the current view before the form opens
        // with the record's id.
        ZOHOCreator.currentView = runBlocking { ZOHOCreatorReportUtil.getReport(allRatings(), true, recordId, true) }
        val edit = open(Intent(RuntimeEnvironment.getApplication(), FormActivity::class.java)
            .putExtra("FORM_ENTRY_TYPE", 3).putExtra("RECORDLINKID", recordId))
        assertEquals("4", editText(edit, "Score").text.toString())
        assertEquals("Quick delivery", editText(edit, "Comment").text.toString())
    }

    @Test
    fun onLoadFillsTheDateAndAPickedCustomerRunsItsOnUserInput() {
        val fragment = openFromSection(orders, "Customer")
        // The form's on-load task dates the order today.
        assertEquals(SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Date()), editText(fragment, "Order_Date").text.toString())

        // Tapping the lookup field opens SingleSelectBottomSheetFragment in the form's parent
        // fragment manager. The idle() commits it so it can be found.
        editText(fragment, "Customer").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = fragment.parentFragmentManager.fragments.filterIsInstance<SingleSelectBottomSheetFragment>().single()
        val list = sheet.requireView().findViewById<ListView>(R.id.bottom_sheet_list_view)!!
        // The choices load asynchronously, so the test waits until "Ann Lee" is in the adapter
        // before picking it.
        waitFor { list.adapter != null && (0 until list.adapter.count).any { (list.adapter.getItem(it) as? ZCChoice)?.displayValue == "Ann Lee" } }
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? ZCChoice)?.displayValue == "Ann Lee" }
        // Passes the row's view, position and id exactly as a real tap on the list would.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))

        // The lookup's on-user-input copies the customer's email into the form.
        waitFor { editText(fragment, "Contact_Email").text.toString() == "ann@example.com" }
        assertEquals("Ann Lee", editText(fragment, "Customer").text.toString())
    }

    /** The application's form in its first section, opened as the section list opens it. */
    private fun openFromSection(application: ZCApplication = feedback, firstField: String = "Score"): FormFragment {
        ZOHOCreator.currentApplication = application
        // true is passed to getSectionList, and first() throws if the application has no sections.
        val section = runBlocking { ZOHOCreator.getSectionList(application, true) }.first()
        val component = section.getComponents().first { it.type == ZCComponentType.FORM }
        ZOHOCreator.currentComponent = component
        // The activity class comes from FormModuleUIHelperImpl for the component's type, as the
        // section list would use it.
        return open(Intent(RuntimeEnvironment.getApplication(), FormModuleUIHelperImpl().getIntentClass(component.type!!)), firstField)
    }

    private fun open(intent: Intent, firstField: String = "Score"): FormFragment {
        val activity = Robolectric.buildActivity(FormActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
        // The form builds its fields after loading, and the named field's view is the first sign
        // that building has finished.
        waitFor { fragment.fieldsLinearLayout?.findViewWithTag<View>(firstField) != null }
        return fragment
    }

    private fun field(fragment: FormFragment, name: String): View = fragment.fieldsLinearLayout!!.findViewWithTag(name)

    private fun editText(fragment: FormFragment, name: String): ZCCustomEditText = field(fragment, name).findViewById(R.id.fieldValueEditText)

    private fun type(fragment: FormFragment, name: String, text: String) = editText(fragment, name).setText(text)

    private fun clickSubmit(fragment: FormFragment) {
        AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))
        // Lets the main thread run whatever the submit posted, such as the mandatory alert.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun allRatings() = ZCComponent(feedback, ZCComponentType.REPORT, "All Ratings", "All_Ratings", 2)

    /**
     * Fetched again on every call, so each check sees what the server currently holds.
     */
    private fun storedRatings() = runBlocking { ZOHOCreatorReportUtil.getReport(true, allRatings()) }.records

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            // The test fails with "timed out" after 15 s. Until then, each pass runs main-looper
            // work and sleeps 20 ms so background threads can progress.
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
