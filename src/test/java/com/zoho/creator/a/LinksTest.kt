package com.zoho.creator.a

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zoho.bookings.a.R
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.framework.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Links that open the app (each shape the deep-link parser tells apart), launcher shortcuts, and the
 * notification list with its filters, against the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class LinksTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The splash started with the link as Android starts it for a VIEW intent, for the server rule's user. */
    private fun openLink(path: String): Activity {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://" + rule.server.domain + path))
        return Robolectric.buildActivity(SplashScreen::class.java, link).setup().get()
    }

    @Test
    fun linkToAnApplicationOpensItsSections() {
        val splash = openLink("/demo/orders")
        val sections = AppStarter.follow(splash, ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(sections).containsAll(listOf("Sales", "All Orders")) }
    }

    @Test
    fun aShortcutLinkInTheAppsSchemeOpensItsApplication() {
        // as AppShortcutsUtil builds a pinned shortcut's intent
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deeplinking_private_url_scheme) + rule.server.domain + "/demo/orders"))
            .setPackage(app.packageName)
        assertEquals(SplashScreen::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, link).setup().get()
        val sections = AppStarter.follow(splash, ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(sections).containsAll(listOf("Sales", "All Orders")) }
    }

    @Test
    fun linkToARecordSummaryOpensTheRecord() {
        val splash = openLink("/demo/orders/record-summary/All_Orders/201")
        var open: Intent? = null
        AppStarter.waitFor { shadowOf(splash).nextStartedActivity?.also { open = it } != null }
        assertEquals(com.zoho.creator.ui.report.base.detailview.DetailViewListActivity::class.java.name, open!!.component!!.className)
    }

    @Test
    fun linkToAPageTheAppDoesNotShowOpensInTheBrowser() {
        val splash = openLink("/appbuilder/demo/orders")
        val open = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("http://" + rule.server.domain + "/appbuilder/demo/orders", open.dataString)
        assertTrue(splash.isFinishing)
    }
}
