/*
 * Drives the list report screens through Robolectric against a local server, using its orders 201
 * and 202. Each test calls openReport to get a laid-out ListReportFragment, then acts through the
 * fragment's actionHandler, its view model or its views. It checks the records the view model
 * holds or the intents the screen starts. The @Before method fills global helpers and ZOHOCreator
 * state, and the @After method puts back the server settings captured when the instance was built
 * and clears that state, so tests don't leak into each other. Server calls finish on other
 * threads, so waitUntil turns the main looper until a condition holds.
 */
package com.zoho.creator.ui.report

import android.content.Intent
import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.framework.utils.ZOHOCreatorNew
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.report.base.actions.ui.ApplySearchCriteriaFragment
import com.zoho.creator.ui.report.base.actions.ui.ReportActionContainerActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.LoadWebViewActivityTest.Companion.inertHelper
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.ReportModuleUIHelperImpl
import com.zoho.creator.ui.report.base.ZCReportUIDelegate
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.LoadUrlUIActionInfo
import com.zoho.creator.ui.report.base.viewmodels.RecordSummaryViewModel
import com.zoho.creator.ui.report.base.interfaces.ListReportInterface
import com.zoho.creator.ui.report.listreport.ListReportFragment
import com.zoho.creator.ui.report.listreport.ListReportHelperImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

/**
 * The report screens against the local stand-in server: the All Orders list report of the data
 * file's orders application (orders 201 of Ann Lee and 202 of Ben Ode).
 */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {

    /**
     * Besides serving the data, the rule's server can be made to fail calls through its outage
     * field, and goOffline cuts the network; the delete and refresh tests use these.
     */
    @get:Rule
    val local = LocalServerRule()

    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set as the current application in openApp and used as the owner of the All Orders component.
     */
    private val orders = ZCApplication("demo", "Orders", "orders", false, null)
    // Read before the rule points the framework at the local server, and set back after the test.
    private val serverSetting = listOf(ZOHOCreator.prefix, ZOHOCreator.defaultCreatorDomain, ZOHOCreator.defaultAccountsDomain)

    @Before
    fun openApp() {
        // What the app's start registers and sets before a report opens.
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, inertHelper(UIProjectHelper::class.java))
        // Every helper here is an inert one except the report helpers below, which are the real
        // ones under test.
        ZCBaseDelegate.setUIModuleHelper<ApplicationUIHelper>(ApplicationUIHelper::class.java, inertHelper(ApplicationUIHelper::class.java))
        // The real report helper, since the report screens are this module's own code.
        ZCBaseDelegate.setUIModuleHelper<ReportModuleUIHelper>(ReportModuleUIHelper::class.java, ReportModuleUIHelperImpl())
        // openReport casts the screen's fragment to ListReportFragment, which needs the list
        // report helper registered here.
        ZCReportUIDelegate.setReportHelper(ListReportInterface::class.java, ListReportHelperImpl())
        // The form screens are another module's; a record's edit opens whatever screen it names.
        ZCBaseDelegate.setUIModuleHelper<FormModuleUIHelper>(FormModuleUIHelper::class.java,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FormModuleUIHelper::class.java)) { _, method, _ ->
                if (method.returnType == Class::class.java) Activity::class.java else null
            })
        // Cleared again in closeApp so the next test starts from the same flags.
        ZCBaseUtil.setAppStarted(true)
        // Reset to false in closeApp.
        ZOHOCreator.isAppMemoryNotCleared = true
        // The same object the component below is built on.
        ZOHOCreator.currentApplication = orders
        // The component the report screen opens; it stays set until closeApp clears it.
        ZOHOCreator.currentComponent = ZCComponent(orders, ZCComponentType.REPORT, "All Orders", "All_Orders", 2)
    }

    /**
     * Runs after each test, even a failing one, so a broken test leaves no globals behind.
     */
    @After
    fun closeApp() {
        // The indexes follow the order in which serverSetting listed the three values.
        ZOHOCreator.prefix = serverSetting[0]
        ZOHOCreator.defaultCreatorDomain = serverSetting[1]
        ZOHOCreator.defaultAccountsDomain = serverSetting[2]
        // Clearing the current objects means no test sees a report or view loaded by an earlier
        // one.
        ZOHOCreator.currentApplication = null
        ZOHOCreator.currentComponent = null
        // The report sets the current view while it loads; the search test reads it from there.
        ZOHOCreator.currentView = null
        // Together with the next line, undoes the flags openApp set.
        ZOHOCreator.isAppMemoryNotCleared = false
        ZCBaseUtil.setAppStarted(false)
    }

    /**
     * Checks the list's records and that tapping a row opens that record's summary with its data.
     */
    @Test
    fun listReportOpensWithItsRecordsAndARecordsSummaryOpens() {
        val report = openReport()
        // The records come in the server's order, 201 before 202.
        assertEquals(listOf("201", "202"), report.viewModel.reportFromLiveData!!.records.map { it.recordId })
        // Position 0 has a view holder because openReport waited for it.
        val first = report.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(texts(first).toString(), texts(first).contains("ann@example.com"))

        // Robolectric records the started summary screen without launching it, so the test builds
        // it itself below.
        first.performClick()
        val summaryIntent = shadowOf(report.requireActivity()).nextStartedActivity
        assertEquals(DetailViewListActivity::class.java.name, summaryIntent.component!!.className)
        // setup() takes the activity through create, start and resume.
        val summary = Robolectric.buildActivity(DetailViewListActivity::class.java, summaryIntent).setup().get()
        val content = summary.findViewById<View>(R.id.fragment_place)
        // The summary loads on other threads, so its texts appear only after some looper turns.
        waitUntil { texts(content).contains("ann@example.com") }
    }

    /**
     * Checks that a delete the server rejects leaves the summary's records unchanged.
     */
    @Test
    fun aDeleteThatFailsInARecordsSummaryKeepsItsRecords() {
        val report = openReport()
        report.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val summary = Robolectric.buildActivity(DetailViewListActivity::class.java, shadowOf(report.requireActivity()).nextStartedActivity).setup().get()
        waitUntil { texts(summary.findViewById(R.id.fragment_place)).contains("ann@example.com") }
        // With the same activity as owner, the provider returns the view model the summary screen
        // already uses.
        val viewModel = ViewModelProvider(summary)[RecordSummaryViewModel::class.java]
        // The outage is switched on only after the summary has loaded, so only the delete fails.
        local.server.outage = "The service is down for maintenance"
        // what the summary's Delete of the record shown runs once confirmed
        viewModel.executeAction(ZCAction(ZCActionType.DELETE, "Delete", "delete"), listOf(viewModel.getRecords()[0]), viewModel.asyncProperties { loaderType = 999 }, true)
        // A status that is set and not LOADING means the action finished, whether it worked or
        // failed.
        waitUntil { viewModel.actionResultLiveData.value?.peekContent()?.status.let { it != null && it != ResourceStatus.LOADING } }
        assertEquals(listOf("201", "202"), viewModel.getRecords().map { it.recordId })
    }

    /**
     * Checks the same failing delete from the list report, through its confirmation dialog.
     */
    @Test
    fun aDeleteThatFailsInTheReportKeepsItsRecords() {
        val report = openReport()
        val first = report.viewModel.reportFromLiveData!!.records[0]
        local.server.outage = "The service is down for maintenance"
        // Takes the DELETE entry of the first record's menu, as its menu would.
        report.actionHandler!!.executeAction(first.recordMenuAction!!.actions.first { it.type == ZCActionType.DELETE }, first)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the action to end before checking that both records are still there.
        waitUntil { report.viewModel.actionResultLiveData.value?.peekContent()?.status.let { it != null && it != ResourceStatus.LOADING } }
        assertEquals(listOf("201", "202"), report.viewModel.reportFromLiveData!!.records.map { it.recordId })
    }

    /**
     * Checks that an intent: link value is turned into an Intent for the named package.
     */
    @Test
    fun anIntentLinkInARecordValueOpensAsABrowsableLink() {
        val report = openReport()
        // The test expects the screen to parse this link into an Intent rather than open the text
        // as it is.
        report.actionHandler!!.executeAction(ReportUIAction.LOAD_URL, LoadUrlUIActionInfo("intent://scan/#Intent;scheme=barcode;package=org.example.scanner;end", ZCOpenUrl.WindowType.NEW_WINDOW))
        val opened = shadowOf(report.requireActivity()).nextStartedActivity
        // The package named in the link survives the parse.
        assertEquals("org.example.scanner", opened.`package`)
        // The parsed Intent has the browsable category added.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    /**
     * Searches with the condition Status is Shipped and expects only the matching order to remain.
     */
    @Test
    fun searchFromTheReportNarrowsItsRecords() {
        val report = openReport()
        // The search runs in ReportActionContainerActivity, which the test builds from the
        // recorded intent.
        report.actionHandler!!.executeAction(ZCAction(ZCActionType.SEARCH, "Search", "search"))
        val searchIntent = shadowOf(report.requireActivity()).nextStartedActivity
        val container = Robolectric.buildActivity(ReportActionContainerActivity::class.java, searchIntent).setup().get()
        // Idling lets the container commit its fragment, so the lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle()
        val search = container.supportFragmentManager.findFragmentById(R.id.fragment_place) as ApplySearchCriteriaFragment
        // The condition screen sets Status = Shipped on the column it was given.
        search.doRegularSearch(ZOHOCreator.currentView!!.zcColumnsTemp.first { it.fieldName == "Status" })
        // The condition screen itself is not run; the test sets the condition on the shared column
        // object it would have edited, then returns its result.
        val conditionIntent = shadowOf(container).nextStartedActivity
        (ZCBaseUtil.getUserObject("SEARCH_ZC_COLUMN") as ZCColumn).condition = ZCCondition("Shipped", 18)
        // Hands RESULT_OK back to the container as if the condition screen had finished.
        shadowOf(container).receiveResult(conditionIntent, Activity.RESULT_OK, null)
        // The container's done button ends the search screen with RESULT_OK, as the next line
        // checks.
        container.findViewById<View>(R.id.doneActionLayout).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(container).resultCode)

        // The search screen's OK, as the report gets it for its search request (11).
        report.onActivityResult(11, Activity.RESULT_OK, null)
        // The server's filtered answer holds only order 202, so that is the single record left.
        waitUntil { report.viewModel.reportFromLiveData?.records?.map { it.recordId } == listOf("202") }
    }

    /**
     * Runs Edit, Duplicate and Delete in turn, each against the records the report holds by then.
     */
    @Test
    fun recordIsEditedDuplicatedAndDeletedFromTheReport() {
        val report = openReport()
        val first = report.viewModel.reportFromLiveData!!.records[0]
        // Looks up actions in the first record's menu, even when they are run on other records.
        fun menuAction(type: ZCActionType) = first.recordMenuAction!!.actions.first { it.type == type }

        // Edit opens the form screen for the record; what the form does there is its own job.
        report.actionHandler!!.executeAction(menuAction(ZCActionType.EDIT), first)
        // Edit starts the form screen, which the test reads from the recorded intent without
        // launching.
        val editIntent = shadowOf(report.requireActivity()).nextStartedActivity
        // The intent carries the record's id under RECORDLINKID.
        assertEquals("201", editIntent.getStringExtra("RECORDLINKID"))
        assertEquals(3, editIntent.getIntExtra("FORM_ENTRY_TYPE", 0))
        // runBlocking lets the form calls suspend while the test thread waits for them.
        runBlocking {
            val form = ZOHOCreatorNew.getFormForEditRecordV2(report.viewModel.reportFromLiveData!!, "201", false)
            // Quantity is set to 4 and submitted through the form's SUBMIT button, saving the
            // change on the server.
            form.getField("Quantity")!!.recordValue!!.value = "4"
            ZOHOCreatorFormUtil.submitFormV2(form.buttons.first { it.buttonType == ZCButtonType.SUBMIT }, true)
        }
        // The OK result tells the report that the form saved, so it reloads its records.
        shadowOf(report.requireActivity()).receiveResult(editIntent, Activity.RESULT_OK, null)
        // The reloaded first record must carry the new Quantity.
        waitUntil { report.viewModel.reportFromLiveData?.records?.firstOrNull()?.getValues()?.any { it.field.fieldName == "Quantity" && it.value == "4" } == true }

        // Duplicating one of the two records should leave three.
        confirm(report, menuAction(ZCActionType.DUPLICATE), report.viewModel.reportFromLiveData!!.records[0])
        waitUntil { report.viewModel.reportFromLiveData?.records?.size == 3 }

        // After the delete, 3 − 1 = 2 records remain, with 202 gone.
        confirm(report, menuAction(ZCActionType.DELETE), report.viewModel.reportFromLiveData!!.records.first { it.recordId == "202" })
        waitUntil { report.viewModel.reportFromLiveData?.records?.map { it.recordId }?.contains("202") == false }
        assertEquals(2, report.viewModel.reportFromLiveData!!.records.size)
    }

    /**
     * Checks that a refresh made with no network reports the error and stops the spinner.
     */
    @Test
    fun pullToRefreshWithNoNetworkStopsItsSpinner() {
        val report = openReport()
        // Going offline after the report has loaded means only the refresh fails.
        LocalServerRule.goOffline()
        // a finger pulls the list's top down, which shows the spinner
        val list = report.swiperefreshview
        // All events share one time, given as both their down time and event time.
        val time = SystemClock.uptimeMillis()
        // The finger goes down at y=10 and is dragged to half the list's height before it lifts.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to list.height / 2f, MotionEvent.ACTION_UP to list.height / 2f)) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, list.width / 2f, y, 0))
        }
        // The drag was long enough to start the spinner.
        assertTrue(list.isRefreshing)
        // the spinner's settling animation, which then calls the refresh listener, does not run here
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(list) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The no-network message may appear in any view of the activity, so the whole window is
        // searched.
        waitUntil { texts(report.requireActivity().window.decorView).contains(app.getString(R.string.commonerror_nonetwork)) }
        // The failed refresh must have stopped the spinner.
        assertFalse(list.isRefreshing)
    }

    /** Runs the record action, answers OK to its confirmation and closes the message of its result. */
    private fun confirm(report: ListReportFragment, action: ZCAction, record: ZCRecord) {
        // Running the action shows a confirmation dialog, which becomes the latest dialog.
        report.actionHandler!!.executeAction(action, record)
        val confirmation = ShadowDialog.getLatestDialog() as AlertDialog
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The identity check waits for a showing dialog other than the confirmation, i.e. the
        // result message.
        waitUntil { ShadowDialog.getLatestDialog().let { it !== confirmation && it.isShowing } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
    }

    /**
     * Opens ReportActivity and returns its list fragment once the first row is laid out.
     */
    private fun openReport(): ListReportFragment {
        // setup() takes the activity through create, start and resume before the wait below.
        val activity = Robolectric.buildActivity(ReportActivity::class.java, Intent(app, ReportActivity::class.java)).setup().get()
        // A var, because the lambda below assigns it on each try.
        var fragment: ListReportFragment? = null
        waitUntil {
            // as? yields null while the fragment isn't attached yet, so the wait keeps going.
            fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place) as? ListReportFragment
            (fragment?.recyclerView?.adapter?.itemCount ?: 0) > 0 && fragment!!.recyclerView.findViewHolderForAdapterPosition(0) != null
        }
        // The wait only ends with a fragment found, so the !! holds here.
        return fragment!!
    }

    /**
     * Walks the tree depth-first in child order; EditText counts as a TextView, and any view that
     * is neither type adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper, while the framework's calls go to the server on other threads. */
    private fun waitUntil(condition: () -> Boolean) {
        // A wall-clock deadline 20 seconds away, since the server threads don't follow the
        // looper's clock.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Fails the test with "timed out" once the deadline has passed with the condition
            // still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Moves the looper's clock on 100 ms and runs the tasks due in that time, including
            // results posted from other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short sleep gives the server threads real time to finish between checks.
            Thread.sleep(20)
        }
    }
}
