package com.zoho.creator.ui.report

import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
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
        assertFalse(AppStarter.visibleTexts(books).contains("701"))
        AppStarter.findText(books, "Don Quixote")!!.performClick()
        val book = AppStarter.follow(books, DetailViewListActivity::class.java)
        assertShows(book, "Miguel de Cervantes", "Centro")

        // a branch's summary gives its address a line each
        val branches = AppStarter.openComponent(sections, "All Branches")
        assertShows(branches, "Centro")
        AppStarter.findText(branches, "Centro")!!.performClick()
        val branch = AppStarter.follow(branches, DetailViewListActivity::class.java)
        assertShows(branch, "Calle Mayor 1\nMadrid 28013\nSpain")
    }
}
