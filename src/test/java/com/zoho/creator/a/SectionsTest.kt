/*
 * Opens an application from the app list and checks what its components render. openApp signs in
 * against the rule's server and opens the named application's sections. open goes one step further
 * into "Orders" and taps a component by its name. assertShows is the common check: it waits for
 * every expected text, ignores a timeout, and then asserts, so a failure message lists what was
 * actually visible. Every test runs on a screen 1200dp tall.
 */
package com.zoho.creator.a

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCCustomTextStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The components of an application open from its section list, from the program's start, against
 * the local stand-in server: a form, a report and a page, each with the server's data, and a
 * component shown in place in applications with the bottom bar layouts and the side menu layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SectionsTest {

    /**
     * JUnit runs the rule around each test, and its server domain is passed to every
     * openApplication call.
     */
    @get:Rule
    val rule = LocalServerRule()

    /**
     * A getter, so each test uses the application that Robolectric created for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in and opens the application named [appName] from the app list: its sections' screen. */
    private fun openApp(appName: String): Activity = AppStarter.openApplication(app, rule.server.domain, appName)

    /** Opens the application "Orders" and taps the component named [name] in its sections. */
    private fun open(name: String): Activity = AppStarter.openComponent(openApp("Orders"), name)

    /**
     * Passes only when every expected text is visible on the activity at the same time.
     */
    private fun assertShows(activity: Activity, vararg texts: String) {
        // runCatching swallows the timeout of waitFor, so the assertion below reports the texts
        // that are shown.
        runCatching { AppStarter.waitFor { AppStarter.visibleTexts(activity).containsAll(texts.toList()) } }
        val shown = AppStarter.visibleTexts(activity)
        // The failure message is the full list of visible texts.
        assertTrue(shown.toString(), shown.containsAll(texts.toList()))
    }

    @Test
    fun aFormOpensWithItsFields() {
        // Field labels are matched exactly as displayed, including the trailing asterisk.
        assertShows(open("Order"), "Contact email", "Order date *", "Unit price")
    }

    @Test
    fun aReportOpensWithItsRecords() {
        // The report's records are checked through their email values.
        assertShows(open("All Orders"), "ann@example.com", "ben@example.com")
    }

    @Test
    fun aPageOpensWithItsContent() {
        assertShows(open("Dashboard"), "Open orders: 1")
    }

    @Test
    fun aBottomBarApplicationShowsTheTappedComponentInPlace() {
        // the server gives "Tasks" the bottom bar layout: its components are tabs, shown below them
        val sections = openApp("Tasks")
        // findText returns null until the tab is rendered, so the wait comes before the click.
        AppStarter.waitFor { AppStarter.findText(sections, "All Tasks") != null }
        AppStarter.findText(sections, "All Tasks")!!.performClick()
        // The records are checked on the same sections activity, so no new screen is followed.
        assertShows(sections, "Call Ann")
    }

    @Test
    fun aScrollingBottomBarApplicationShowsTheTappedComponentInPlace() {
        // the server gives "Events" the scrolling bottom bar layout: its components are tabs in a scrolling list,
        // the first of them shown at once
        val sections = openApp("Events")
        // The first tab's form fields show next to the tab names before anything is tapped.
        assertShows(sections, "Name *", "Starts", "All Events")
        AppStarter.findText(sections, "All Events")!!.performClick()
        assertShows(sections, "Launch party")
    }

    @Test
    fun anApplicationsThemeFontIsDownloadedAndShowsItsTitle() {
        // the server gives "Events" the theme font DejaVu Serif, whose file it serves: the title of the
        // component shown is in that font, not in the default one
        val sections = openApp("Events")
        val title = sections.findViewById<TextView>(R.id.actionBarTitle)
        // The title reading "Event" shows that the first component is displayed before its font is
        // compared.
        AppStarter.waitFor { title.text.toString() == "Event" }
        // The expected typeface is requested from TypefaceManager with the same style and font
        // name, so both sides resolve to the same loaded font.
        assertEquals(TypefaceManager.getInstance().getTypeface(sections, ZCCustomTextStyle.NORMAL, "DejaVu Serif"), title.typeface)
        // This guards against the case where both sides are the default typeface.
        assertNotEquals(Typeface.DEFAULT, title.typeface)
    }

    @Test
    fun aSideMenuApplicationShowsTheTappedComponentInPlace() {
        // the server gives "Feedback" the side menu layout: its first component is shown, the toolbar's icon
        // opens the menu of its components
        val sections = openApp("Feedback")
        assertShows(sections, "Score *", "Comment")
        // navigationLayout is the toolbar icon that opens the side menu.
        sections.findViewById<View>(R.id.navigationLayout).performClick()
        val menu = sections.findViewById<DrawerLayout>(R.id.startup_drawer_layout)
        // no frames are drawn here: the menu slides open as each frame's computeScroll moves it
        AppStarter.waitFor { menu.computeScroll(); AppStarter.findText(sections, "All Ratings") != null }
        AppStarter.findText(sections, "All Ratings")!!.performClick()
        // The ratings report has no records, so the app's no-records message is the expected text.
        assertShows(sections, sections.getString(R.string.commonerror_norecords))
    }
}
