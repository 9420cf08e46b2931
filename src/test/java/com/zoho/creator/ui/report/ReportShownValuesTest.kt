/*
 * Checks the values the City Library reports show. A lookup to a branch shows the branch's name
 * rather than the looked-up record's ID, and an address shows its lines separated by newlines.
 * Tapping an address opens the map screen with its coordinates and display text. Each test opens
 * the application from the start, opens a report, taps a record and follows its summary screen.
 */
package com.zoho.creator.ui.report

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import com.zoho.creator.ui.report.map.ShowLocationInMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The values a report shows, from the program's start against the local stand-in server: the City
 * Library's books with their Branch lookup, and its branches with their address.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReportShownValuesTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun assertShows(activity: android.app.Activity, vararg texts: String) {
        // A timeout is swallowed here so that the assertion below fails with the full list of
        // shown texts as its message.
        runCatching { AppStarter.waitFor { AppStarter.visibleTexts(activity).containsAll(texts.toList()) } }
        val shown = AppStarter.visibleTexts(activity)
        assertTrue(shown.toString(), shown.containsAll(texts.toList()))
    }

    @Test
    fun aLookupShowsTheLookedUpRecordsNameAndAnAddressItsLines() {
        val sections = AppStarter.openApplication(app, rule.server.domain, "City Library")

        // the books list and a book's summary name the branch, not its record's ID
        val books = AppStarter.openComponent(sections, "All Books")
        assertShows(books, "Don Quixote", "Centro", "Norte")
        // "701" must not appear, since the lookup has to show the branch's name rather than its
        // record ID.
        assertFalse(AppStarter.visibleTexts(books).contains("701"))
        AppStarter.findText(books, "Don Quixote")!!.performClick()
        val book = AppStarter.follow(books, DetailViewListActivity::class.java)
        assertShows(book, "Miguel de Cervantes", "Centro")

        // a branch's summary gives its address a line each
        val branches = AppStarter.openComponent(sections, "All Branches")
        assertShows(branches, "Centro")
        AppStarter.findText(branches, "Centro")!!.performClick()
        val branch = AppStarter.follow(branches, DetailViewListActivity::class.java)
        // The address is one text with its lines joined by "\n".
        assertShows(branch, "Calle Mayor 1\nMadrid 28013\nSpain")
    }

    @Test
    fun anAddressLinkedToAMapOpensTheMapScreenWhenTapped() {
        val branches = AppStarter.openComponent(AppStarter.openApplication(app, rule.server.domain, "City Library"), "All Branches")
        assertShows(branches, "Centro")
        AppStarter.findText(branches, "Centro")!!.performClick()
        val branch = AppStarter.follow(branches, DetailViewListActivity::class.java)
        val address = "Calle Mayor 1\nMadrid 28013\nSpain"
        assertShows(branch, address)
        // Finds the value view by exact text, among shown TextViews only.
        val value = ReportScreens.views(branch.window.decorView).first { it is TextView && it.isShown && it.text.toString() == address }
        // Sends a touch down and then up at (5, 5) in the view's own coordinates, each stamped
        // with the current uptime, so the value's touch handling runs rather than only a click
        // listener.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = SystemClock.uptimeMillis()
            value.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 5f, 5f, 0))
        }
        val map = AppStarter.follow(branch, ShowLocationInMapActivity::class.java)
        // The extra joins latitude and longitude with "--zc--"; the third dash is the minus sign
        // of -3.7074.
        assertEquals("40.4153--zc---3.7074", map.intent.getStringExtra("ADDRESS_LAT_LNG"))
        assertEquals(address, map.intent.getStringExtra("DISPLAY_ADDRESS"))
    }
}
