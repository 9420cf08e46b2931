/*
 * Signs in against the rule's server, opens the notification tab of the app list, and checks both
 * what the user sees and what reaches the server. The cases cover a notification opening its
 * record, the unread and category filters, clearing one notification, marking all read, and the
 * unread badge. notificationTab and chooseFilter carry the UI steps. titles narrows the visible
 * texts to the three notification titles the server serves, so list contents compare as sets
 * regardless of order or other labels. Every UI change is asynchronous, so each step ends in
 * AppStarter.waitFor on the state it expects.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuItemImpl
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The notifications tab of the app list from the program's start, against the local stand-in
 * server: the list, its filters, marking read and clearing, and opening a notification's record.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * Gives each test its own server, whose domain setUp hands to the app.
     */
    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before every test, so the sign-ins in the helpers talk to this test's server.
        AppStarter.pointAtServer(app, rule.server.domain)
    }

    /**
     * Orders is awaited first so the app list has loaded before the tab is tapped; Welcome
     * appearing shows that the notification list has been filled.
     */
    private fun notificationTab() = AppStarter.signIn(app).also { dashboard ->
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains("Orders") }
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Notification_Layout).performClick()
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains("Welcome") }
    }

    /**
     * Keeping only the three known titles and turning them into a set ignores order, duplicates
     * and other labels, so a filter's result can be compared with setOf.
     */
    private fun titles(dashboard: Activity) =
        AppStarter.visibleTexts(dashboard).filter { it in listOf("New order", "Approval", "Welcome") }.toSet()

    /** Taps the notification list's filter menu and chooses [name] in the dialog it shows. */
    private fun chooseFilter(dashboard: Activity, name: String) {
        // Menu item 1 is the filter action; the click goes to its action view, since that is what
        // handles it.
        dashboard.findViewById<Toolbar>(R.id.activityToolBar).menu.getItem(1).actionView!!.performClick()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // first throws when no choice matches name, so a missing filter fails the test here.
        val index = (0 until choices.adapter.count).first { choices.adapter.getItem(it).toString() == name }
        // The same index is passed as view position, list position and id, as a tap on that row of
        // the dialog's list would pass them.
        choices.performItemClick(choices.getChildAt(index), index, index.toLong())
    }

    /** The action [id] of the swipe menu of the notification titled [title]. */
    private fun swipeAction(dashboard: Activity, title: String, id: Int) =
        AppStarter.findText(dashboard, title)?.findViewById<SwipeMenuItemImpl>(id)

    @Test
    fun theServersNotificationsAreListedAndOneOpensItsRecord() {
        val dashboard = notificationTab()
        val list = dashboard.findViewById<RecyclerView>(R.id.dashboard_options_custom_recyclerview)
        // New order may lie beyond the first screen; scrolling to the last item has the
        // RecyclerView bind it before it is searched for.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppStarter.waitFor { AppStarter.findText(dashboard, "New order") != null }
        AppStarter.findText(dashboard, "New order")!!.performClick()
        val record = AppStarter.follow(dashboard, DetailViewListActivity::class.java)
        // The notification's record ID, 201, must reach the detail screen as the RECORD_ID extra.
        assertEquals("201", record.intent.getStringExtra("RECORD_ID"))
        // The record's values are then loaded from the server onto the detail screen.
        AppStarter.waitFor { AppStarter.visibleTexts(record).contains("ann@example.com") }
    }

    @Test
    fun theFiltersNarrowTheListThroughTheServer() {
        val dashboard = notificationTab()
        val markRead = R.id.notification_list_item_mark_read_unread_view
        // Once Welcome is marked read, its swipe action relabels to mark-as-unread, and waiting on
        // that label shows the change took effect before filtering.
        swipeAction(dashboard, "Welcome", markRead)!!.performClick()
        val markUnread = app.getString(R.string.notificationscreen_label_mark_as_un_read)
        AppStarter.waitFor { swipeAction(dashboard, "Welcome", markRead)?.textView?.text == markUnread }
        chooseFilter(dashboard, app.getString(R.string.notificationscreen_label_unread))
        // Under the unread filter only the two untouched notifications remain.
        AppStarter.waitFor { titles(dashboard) == setOf("New order", "Approval") }
        // The Tasks choice leaves only Welcome, so this second filter also narrows the list.
        chooseFilter(dashboard, "Tasks")
        AppStarter.waitFor { titles(dashboard) == setOf("Welcome") }
    }

    @Test
    fun clearAndMarkAllReadReachTheServerAndTheCountFollows() {
        val dashboard = AppStarter.signIn(app)
        val count = dashboard.findViewById<TextView>(R.id.actionbar_notifcation_textview)
        // The badge shows the server's three unread notifications before the tab is opened, and it
        // hides once the list is shown.
        AppStarter.waitFor { count.isShown && count.text.toString() == "3" }
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Notification_Layout).performClick()
        AppStarter.waitFor { titles(dashboard).contains("Welcome") && !count.isShown }
        // Clearing Welcome through its swipe action removes it from the list.
        swipeAction(dashboard, "Welcome", R.id.notification_list_item_clear_view)!!.performClick()
        AppStarter.waitFor { !titles(dashboard).contains("Welcome") }
        chooseFilter(dashboard, app.getString(R.string.notificationscreen_label_unread))
        AppStarter.waitFor { titles(dashboard) == setOf("New order", "Approval") }
        // Menu item 0 marks all as read, and its confirmation dialog is accepted on the next line.
        dashboard.findViewById<Toolbar>(R.id.activityToolBar).menu.getItem(0).actionView!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With the unread filter on and everything read, the list shows its empty message.
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains(app.getString(R.string.notificationlist_nonotifications)) }
        // Asking the server directly shows the clear reached it: only n2 and n1 remain, in that
        // order.
        assertEquals(listOf("n2", "n1"), runBlocking { ZOHOCreator.getNotificationListNew(null, null) }.notifications.map { it.rfId })
    }
}
