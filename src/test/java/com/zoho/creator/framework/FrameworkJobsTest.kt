/*
 * Runs the framework's static job calls for the user, applications, sections, forms, reports,
 * pages and pivot reports against the server that LocalServerRule provides. Requests are built by
 * the framework's own URL builders, and answers are read by its own parsers, so both sides are
 * checked together against the workspace data the server serves. submit fills a fixed customer,
 * quantity and unit price and then presses the form's submit button. Later checks read the stored
 * record or the report's count back from the server.
 */
package com.zoho.creator.framework

import android.os.Parcel
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCPivotReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.framework.utils.ZOHOCreatorNew
import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The framework's jobs through its own client, URL builders and parsers, against the local
 * stand-in server and the workspace of its data file (stubs/server/data/workspace.json).
 */
@RunWith(RobolectricTestRunner::class)
class FrameworkJobsTest {

    /**
     * Applied around every test as a JUnit rule; the server and its settings come from
     * LocalServerRule.
     */
    @get:Rule
    val local = LocalServerRule()

    /**
     * The application owned by "demo" with link name "orders"; every component used in this file
     * belongs to it.
     */
    private val orders = ZCApplication("demo", "Orders", "orders", false, null)

    @Test
    fun userAndApplicationListOfTheSignedInUser() = runBlocking {
        // Called with false here, while callWithoutTheTokenIsRefused passes true to force a trip
        // to the server past the repository's cache.
        val user = ZOHOCreator.getZohoUserObjectRevamped(false)
        assertEquals("1001", user.zuId)
        assertEquals(listOf("demo@example.com"), user.emailAddresses)
        val apps = ZOHOCreator.getApplicationList(false)
        // The order matters: the list must come back in the server's order, not sorted.
        assertEquals(listOf("orders", "tasks", "feedback", "events", "inspections", "library"), apps.map { it!!.appLinkName })
        assertEquals("demo", apps[0]!!.appOwner)
    }

    @Test
    fun sectionsOfAnApplicationWithTheirComponents() = runBlocking {
        val sections = ZOHOCreator.getSectionList(orders, true)
        assertEquals(listOf("Sales", "Customers", "Info", "Approvals", "Purchases"), sections.map { it.sectionLinkName })
        assertEquals(
            listOf(ZCComponentType.FORM, ZCComponentType.REPORT, ZCComponentType.CALENDAR, ZCComponentType.KANBAN,
                ZCComponentType.PIVOT_TABLE, ZCComponentType.SUMMARY),
            sections[0].getComponents().map { it.type })
        // Section 2 is "Info", which holds the Welcome page and the Dashboard.
        assertEquals(listOf("Welcome", "Dashboard"), sections[2].getComponents().map { it.componentLinkName })
    }

    @Test
    fun submittedRecordIsReadBackByTheReport() = runBlocking {
        val form = openOrderForm()
        // The form's on-load task dates the order today.
        assertEquals(SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Date()), form.getField("Order_Date")!!.recordValue!!.value)
        // A quantity of 3 at 4.5 each.
        val result = submit(form, "3")
        assertEquals("Order added", result.actionsSuccessMessage)

        val report = ZOHOCreatorReportUtil.getReport(
            ZCComponent(orders, ZCComponentType.REPORT, "All Orders", "All_Orders", 2), true, result.successRecordID.toString(), true)
        val values = report.records.single().getValues().associate { it.field.fieldName to it.value }
        assertEquals("101", values["Customer"])
        // 3 × 4.5 = 13.5; the form sets no Total, so the value comes from the server.
        assertEquals("13.5", values["Total"])
    }

    @Test
    fun freshFormMetaKeepsTheEditOnLoadFlagOfTheStoredMeta() = runBlocking {
        // The stored meta file is named from the app link name, the owner and the form.
        val stored = File(ZOHOCreator.filesDir, "orders_demo_Order_meta.json")
        // Writes a cached meta with haseditonload true before the form is opened and fetched
        // fresh.
        stored.writeText("""{"code":3000,"response":{"link_name":"Order","display_name":"Order","haseditonload":true}}""")
        openOrderForm()
        // The rewritten file must still carry the flag that was stored before the fetch.
        assertTrue(JSONObject(stored.readText()).getJSONObject("response").getBoolean("haseditonload"))
    }

    @Test
    fun badValueIsRefusedWithTheServersMessageAndNotStored() = runBlocking {
        // "three" is not a whole number, so the server refuses the submission.
        val result = submit(openOrderForm(), "three")
        assertTrue(result.isError)
        assertEquals("Enter a whole number for Quantity", result.mainErrorMessage)
        val allOrders = ZCComponent(orders, ZCComponentType.REPORT, "All Orders", "All_Orders", 2)
        // Only the workspace's two existing orders remain, so the refused order was not stored.
        assertEquals(2, ZOHOCreatorReportUtil.getRecordCountForReport(orders, allOrders, null, true, false))
    }

    @Test
    fun pageShowsWhatTheServerCountsInItsRecords() = runBlocking {
        val page = ZOHOCreatorPageUtil.getHtmlView(ZCComponent(orders, ZCComponentType.PAGE, "Welcome", "Welcome", 1))
        // On failure, the assertion message prints the page's HTML.
        assertTrue(page.htmlContent, page.htmlContent.contains("2 orders from 2 customers"))
    }

    @Test
    fun pivotReportComesBackWithItsPageFromAParcel() = runBlocking {
        val pivot = ZCComponent(orders, ZCComponentType.PIVOT_TABLE, "Orders Pivot", "Orders_Pivot", 5)
        // Fetches page 0 of the pivot table and casts the result to the pivot subclass.
        val report = ZOHOCreatorReportUtil.getReportNew(true, pivot, 0, false) as ZCPivotReport
        val parcel = Parcel.obtain()
        parcel.writeParcelable(report, 0)
        parcel.setDataPosition(0)
        // The report is read back as ZCComponent and cast, so the subclass must survive the round
        // trip.
        val read = parcel.readParcelable<ZCComponent>(ZCComponent::class.java.classLoader) as ZCPivotReport
        parcel.recycle()
        assertEquals(report.urlString, read.urlString)
        assertEquals(ZCComponentType.PIVOT_TABLE, read.viewType)
    }

    @Test
    fun callWithoutTheTokenIsRefused() {
        // Without an auth helper, no token can be attached to the request.
        ZOHOCreator.zcoAuthHelper = null
        // true goes to the server even when an earlier test of this JVM left its user in the repository's cache
        val error = assertThrows(ZCException::class.java) { runBlocking { ZOHOCreator.getZohoUserObjectRevamped(true) } }
        assertEquals("INVALID_OAUTHTOKEN", error.message)
    }

    private suspend fun openOrderForm(): ZCForm =
        ZOHOCreatorNew.getSelectedFormV2(ZCComponent(orders, ZCComponentType.FORM, "Order", "Order", 1), false)

    /** An order of Ann Lee's (the lookup's record 101) for the quantity, at 4.5 each. */
    private suspend fun submit(form: ZCForm, quantity: String) = run {
        form.getField("Customer")!!.recordValue!!.choiceValue = ZCChoice("101", "Ann Lee")
        form.getField("Quantity")!!.recordValue!!.value = quantity
        form.getField("Unit_Price")!!.recordValue!!.value = "4.5"
        // Picks the first SUBMIT button; the !! requires that a result comes back.
        ZOHOCreatorFormUtil.submitFormV2(form.buttons.first { it.buttonType == ZCButtonType.SUBMIT }, true)!!
    }
}
