/*
 * Launches the application under Robolectric against the local server that LocalServerRule starts,
 * then prints each screen's class name and visible texts. The rule runs before start(), so the
 * server's domain is known when the app is pointed at it. The app is then launched, signed in, and
 * printed once its next screen shows text.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.LocalServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the program as Android would, under Robolectric, against the local stand-in server:
 * ZCreatorApplication (the manifest's application), then the launcher activity the manifest names;
 * prints the texts each screen shows, signs in with the sign-in button and prints the next screen.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @get:Rule
    val rule = LocalServerRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AppStarter.pointAtServer(app, rule.server.domain)
        println("application: " + app.javaClass.name + ", server: http://" + rule.server.domain)
        val launcher = AppStarter.launch(app)
        print(launcher)
        val next = AppStarter.signIn(app)
        // The condition handed to waitFor is that the next screen shows more than five texts, so
        // it is printed only once it has filled in.
        AppStarter.waitFor { AppStarter.visibleTexts(next).size > 5 }
        print(next)
    }

    private fun print(activity: android.app.Activity) {
        println("== " + activity.javaClass.name)
        AppStarter.visibleTexts(activity).forEach { println("  " + it) }
    }
}
