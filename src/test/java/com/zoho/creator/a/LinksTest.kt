/*
 * Drives SplashScreen with VIEW intents built from the rule's server domain, then follows the
 * activities it starts. The tests check that each link shape lands on the right screen: the
 * sections screen, the app list, a record's detail list or the browser. openLink is the common
 * entry point, and with signedOut it clears the user first so the splash has to start a sign-in.
 * Each test then passes the started activity to AppStarter.follow and polls with
 * AppStarter.waitFor until texts served by the server appear.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.zoho.bookings.a.R
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.user.ZOHOUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Links that open the app (each shape the deep-link parser tells apart, and a link that waits for the
 * sign-in) and launcher shortcuts, against the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class LinksTest {

    /**
     * Every URL in these tests is built from this rule's server domain, so links always point at
     * the server the rule runs for the test.
     */
    @get:Rule
    val rule = LocalServerRule()

    /**
     * A getter, so each use reads the application Robolectric provides for the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The splash started with the link as Android starts it for a VIEW intent, for the server rule's user;
     * [signedOut]: for no user, the splash the link then waits in, once it has started the sign-in.
     */
    private fun openLink(path: String, signedOut: Boolean = false): Activity {
        // The app is pointed at the server before the credential is cleared, so it keeps the right
        // domain but has no user, and the splash must start a sign-in.
        if (signedOut) {
            AppStarter.pointAtServer(app, rule.server.domain)
            ZOHOUser.setUserCredentialNull()
        }
        // Only the path differs between tests; the host is always the server's domain over plain
        // http.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://" + rule.server.domain + path))
        // setup() runs create, start and resume, so the splash has already handled the link when
        // this returns.
        val splash = Robolectric.buildActivity(SplashScreen::class.java, link).setup().get()
        // When signed in, the caller follows the splash to whatever screen it opens.
        if (!signedOut) return splash
        // the new splash signs in by itself (a rooted device is warned first)
        val waiting = AppStarter.follow(splash, SplashScreen::class.java)
        // This is a lambda, not a value, so each poll looks again for the latest dialog that is
        // still showing.
        val warning = { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        // Polls until either the warning dialog shows or the waiting splash starts an activity;
        // peek leaves that activity queued for the caller's follow.
        AppStarter.waitFor { warning() != null || shadowOf(waiting).peekNextStartedActivity() != null }
        // If a warning is showing, accepting it lets the sign-in continue; if there is none, the
        // safe calls do nothing.
        warning()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        return waiting
    }

    @Test
    fun linkToAnApplicationOpensItsSections() {
        // Both section names come from the server's application, so seeing them shows the linked
        // application was loaded.
        val splash = openLink("/demo/orders")
        val sections = AppStarter.follow(splash, ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(sections).containsAll(listOf("Sales", "All Orders")) }
    }

    /**
     * The app's private scheme string is prefixed directly to domain and path, and setPackage
     * limits resolution to this app.
     */
    @Test
    fun aShortcutLinkInTheAppsSchemeOpensItsApplication() {
        // as AppShortcutsUtil builds a pinned shortcut's intent
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deeplinking_private_url_scheme) + rule.server.domain + "/demo/orders"))
            .setPackage(app.packageName)
        // The manifest must route this scheme to SplashScreen; otherwise resolveActivity returns
        // null and the !! fails the test.
        assertEquals(SplashScreen::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, link).setup().get()
        val sections = AppStarter.follow(splash, ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(sections).containsAll(listOf("Sales", "All Orders")) }
    }

    @Test
    fun linkToTheUsersHomeOpensTheAppListAfterTheSignIn() {
        // Signed out, the link waits through the sign-in, then the list shows the server's
        // application.
        val list = AppStarter.follow(openLink("/userhome/dashboard", true), ZohoCreatorDashBoardActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(list).contains("Orders") }
    }

    @Test
    fun linkToTheUsersHomeOpenedSignedInOpensTheAppList() {
        AppStarter.pointAtServer(app, rule.server.domain)
        AppStarter.signIn(app)
        // the app starts again for the link: the signed-in user is not loaded yet
        ZOHOUser.setUserCredentialNull()
        // Here the first splash starts a second SplashScreen rather than the list, so two follows
        // are needed to reach the list.
        val waiting = AppStarter.follow(openLink("/userhome/dashboard"), SplashScreen::class.java)
        val list = AppStarter.follow(waiting, ZohoCreatorDashBoardActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(list).contains("Orders") }
    }

    @Test
    fun linkToConfirmTheUserOpensTheApplicationItRedirectsTo() {
        // The redirect URL is encoded so that its own colon and slashes stay inside the
        // redirectUrl query value.
        val splash = openLink("/confirmuser.do?redirectUrl=" + Uri.encode("http://" + rule.server.domain + "/demo/orders"))
        val sections = AppStarter.follow(splash, ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(sections).containsAll(listOf("Sales", "All Orders")) }
    }

    @Test
    fun linkOpenedSignedOutOpensItsComponentAfterTheSignIn() {
        // The query names both the application (appurl) and a component, and the component's link
        // name must still reach the sections screen after the sign-in.
        val sections = AppStarter.follow(openLink("/jsp/showapp.jsp?appurl=demo/orders&zc_component=All_Orders", true),
            ApplicationDashboardActivityKt::class.java)
        assertEquals("All_Orders", sections.intent.getStringExtra("DEEPLINKING_COMPONENT_LINK_NAME"))
    }

    @Test
    fun linkToARecordSummaryOpensTheRecord() {
        // The path carries report All_Orders and record 201.
        val splash = openLink("/demo/orders/record-summary/All_Orders/201")
        var open: Intent? = null
        // The detail screen starts asynchronously, so this polls and keeps the first started
        // intent, which nextStartedActivity removes from the queue.
        AppStarter.waitFor { shadowOf(splash).nextStartedActivity?.also { open = it } != null }
        assertEquals(com.zoho.creator.ui.report.base.detailview.DetailViewListActivity::class.java.name, open!!.component!!.className)
    }

    @Test
    fun linkToAPageTheAppDoesNotShowOpensInTheBrowser() {
        // The splash hands a path it does not show back out as a VIEW intent for the same URL,
        // then finishes itself.
        val splash = openLink("/appbuilder/demo/orders")
        val open = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("http://" + rule.server.domain + "/appbuilder/demo/orders", open.dataString)
        assertTrue(splash.isFinishing)
    }
}
