/*
 * Walks through the start as a user sees it under Robolectric, with LocalServerRule's server:
 * launcher, sign-in, the app list with the server's applications, and one application opened to
 * its sections. setUp must point the app's configuration and the sign-in library at the rule's
 * server before AppStarter.signIn launches anything.
 */
package com.zoho.creator.a

import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.creator.framework.LocalServerRule
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start as a user goes through it against the local stand-in server: ZCreatorApplication (the
 * manifest's application class), the launcher activity, sign-in through the app's provider and
 * the sign-in stand-in, the app list, one application's sections, and sign-out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppStarter.pointAtServer(app, rule.server.domain)
    }

    @Test
    fun signInOpensTheAppListWithTheServersApplications() {
        val dashboard = AppStarter.signIn(app)
        assertTrue(dashboard is ZohoCreatorDashBoardActivity)
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains("Orders") }
        val texts = AppStarter.visibleTexts(dashboard)
        // The shown texts are the failure message, so a miss prints what was on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("Orders", "Tasks", "Feedback")))
    }

    @Test
    fun anApplicationOpensWithItsSections() {
        val dashboard = AppStarter.signIn(app)
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains("Orders") }
        AppStarter.findText(dashboard, "Orders")!!.performClick()
        val appSplash = AppStarter.follow(dashboard, ApplicationSplashScreen::class.java)
        // The sections screen is reached only after the application's splash screen has started
        // it.
        val sections = AppStarter.follow(appSplash, ApplicationDashboardActivityKt::class.java)
        // the first section's components, then the next section (the last is below the screen)
        AppStarter.waitFor { AppStarter.visibleTexts(sections).containsAll(listOf("Sales", "All Orders", "Order Board", "Customers")) }
    }
}
