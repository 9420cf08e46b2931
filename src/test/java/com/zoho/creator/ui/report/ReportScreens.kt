/*
 * Shared helpers for report tests against the orders application. registerHelpers sets the
 * app-started flags, turns the network on and installs the UI module and report-type helpers. Its
 * UIProjectHelper is a proxy that answers every call with false, 0 or null. open puts the
 * application and component on ZOHOCreator before it builds a ReportActivity directly. waitFor,
 * findChild, views and texts poll the main looper and search the view and fragment trees in layout
 * order. pickRecordAction and dialogShowing drive a record's menu and the dialogs that follow it.
 */
package com.zoho.creator.ui.report

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.ReportModuleUIHelperImpl
import com.zoho.creator.ui.report.base.ZCReportUIDelegate
import com.zoho.creator.ui.report.base.interfaces.CalendarReportInterface
import com.zoho.creator.ui.report.base.interfaces.KanbanReportInterface
import com.zoho.creator.ui.report.base.interfaces.MapReportInterface
import com.zoho.creator.ui.report.base.interfaces.PivotReportInterface
import com.zoho.creator.ui.report.calendarreport.CalendarReportInterfaceImpl
import com.zoho.creator.ui.report.kanban.KanbanReportInterfaceImpl
import com.zoho.creator.ui.report.map.MapReportInterfaceImpl
import com.zoho.creator.ui.report.pivot.PivotReportInterfaceImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

/**
 * Opens a report of the data file's "orders" application the way the app does: the report
 * screen with the component, after the helpers the application registers at start.
 */
object ReportScreens {

    /**
     * The offline test's cleanup also names this application when it rebuilds the saved component.
     */
    val orders = ZCApplication("demo", "Orders", "orders", false, null)

    /**
     * Flags and network are set first; each helper is then registered under its interface class as
     * the key.
     */
    fun registerHelpers() {
        ZCBaseUtil.setAppStarted(true)
        ZOHOCreator.isAppMemoryNotCleared = true
        LocalServerRule.goOnline()
        // The inert proxy gives callers of the project helper default answers instead of nothing
        // registered.
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, inert(UIProjectHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<ReportModuleUIHelper>(ReportModuleUIHelper::class.java, ReportModuleUIHelperImpl())
        ZCReportUIDelegate.setReportHelper(CalendarReportInterface::class.java, CalendarReportInterfaceImpl())
        ZCReportUIDelegate.setReportHelper(KanbanReportInterface::class.java, KanbanReportInterfaceImpl())
        ZCReportUIDelegate.setReportHelper(MapReportInterface::class.java, MapReportInterfaceImpl())
        ZCReportUIDelegate.setReportHelper(PivotReportInterface::class.java, PivotReportInterfaceImpl())
    }

    /** All Orders opened from the program's start (sign-in, Orders, its section list), with Ann's and Ben's orders shown. */
    fun openAllOrders(app: Application, domain: String): Activity {
        val report = AppStarter.openComponent(AppStarter.openApplication(app, domain, "Orders"), "All Orders")
        AppStarter.waitFor { AppStarter.visibleTexts(report).containsAll(listOf("ann@example.com", "ben@example.com")) }
        return report
    }

    /** The component with its properties, as the section screen gets it. */
    fun component(linkName: String): ZCComponent = runBlocking {
        // runBlocking waits for the call on this thread; [0] is the component for the one link
        // name asked for, and it throws if the list comes back empty.
        ZOHOCreator.getComponentDetails(orders, listOf(linkName))[0]
    }

    fun open(component: ZCComponent): ActivityController<ReportActivity> {
        // The shared current application and component are set before the activity is built, in
        // step with the ZCCOMPONENT extra.
        ZOHOCreator.currentApplication = orders
        ZOHOCreator.currentComponent = component
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java).putExtra("ZCCOMPONENT", component)
        return Robolectric.buildActivity(ReportActivity::class.java, intent).setup()
    }

    /** Runs the main thread until the condition holds, while the fetches run in the background. */
    fun <T : Any> waitFor(what: String, value: () -> T?): T {
        // 200 tries with 50 ms sleeps add up to about ten seconds of sleep, plus the time spent
        // idling.
        repeat(200) {
            // Running the queued main-thread tasks applies results posted by background work
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            // The first non-null value returns straight out of waitFor.
            value()?.let { return it }
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what")
        // fail() always throws, so this line never runs; it only gives the function a T-typed end.
        throw AssertionError()
    }

    inline fun <reified T : Fragment> findChild(manager: FragmentManager): T? = findChild(manager, T::class.java)

    /**
     * The search is depth-first, each fragment before its children, and matches only fragments
     * whose view exists; it returns null when nothing matches.
     */
    fun <T : Fragment> findChild(manager: FragmentManager, type: Class<T>): T? {
        for (fragment in manager.fragments) {
            if (type.isInstance(fragment) && fragment.view != null) return type.cast(fragment)
            findChild(fragment.childFragmentManager, type)?.let { return it }
        }
        return null
    }

    /** Picks [action] from the record menu of the report's first record (the report's own menu has the same icon, above the list). */
    fun pickRecordAction(report: Activity, action: String) {
        // Requiring a RecyclerView ancestor skips the toolbar's identical more icon and picks the
        // first shown icon inside the record list.
        var more: View = views(report.window.decorView).first {
            it is TextView && it.isShown && it.text == report.getString(com.zoho.bookings.a.R.string.icon_more) && generateSequence(it.parent) { p -> p.parent }.any { p -> p is RecyclerView }
        }
        // Climbs from the icon's text to its nearest clickable ancestor, which is the view that
        // takes the tap.
        while (!more.isClickable) more = more.parent as View
        more.performClick()
        // The record menu is the latest dialog; the cast fails the test if that dialog is not an
        // AlertDialog.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == action }
        list.performItemClick(list.adapter.getView(at, null, list), at, at.toLong())
    }

    /** The dialog on top once it shows [text]. */
    fun dialogShowing(text: String): AlertDialog {
        var shown: android.app.Dialog? = null
        AppStarter.waitFor {
            // Only a showing dialog counts, and any of its texts needs only to contain the given
            // text.
            shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } }
            shown != null
        }
        return shown as AlertDialog
    }

    /**
     * A pre-order walk, each parent before its children in child order, so results follow the
     * layout's order.
     */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Includes hidden TextViews, because no shown filter is applied.
     */
    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun <T> inert(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        when (method.returnType) {
            // Boolean methods answer false and int methods answer 0; every other method answers
            // null.
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            else -> null
        }
    })
}
