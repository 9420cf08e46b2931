/*
 * Robolectric tests that start LoadWebViewActivity from an intent and check what its web view
 * loads, the title it shows and its options menu. Each test builds the activity through its whole
 * start-up with setup() and reads the outcome from Robolectric's shadows. The companion's
 * inertHelper stands in for module helpers that a screen needs but a test doesn't exercise, and
 * tests of other screens use it too.
 */
package com.zoho.creator.ui.base

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LoadWebViewActivityTest {

    /**
     * A getter, so each use asks Robolectric for the application of the test now running instead
     * of keeping one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun registerModules() {
        // The application registers its module helpers at start; screens of this test need two.
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, inertHelper(UIProjectHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<ReportModuleUIHelper>(ReportModuleUIHelper::class.java, inertHelper(ReportModuleUIHelper::class.java))
    }

    @Test
    fun opensThePageOverHttpsUnderItsTitle() {
        val intent = Intent(app, LoadWebViewActivity::class.java)
            .putExtra("URL_STRING", "http://127.0.0.1:8080/help/start.html")
            .putExtra("INTENT_CUSTOM_TITLE", "Help")
        val activity = Robolectric.buildActivity(LoadWebViewActivity::class.java, intent).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webview)
        // The extra gave an http address, and the assertion expects the same host, port and path
        // loaded over https: only the scheme differs.
        assertEquals("https://127.0.0.1:8080/help/start.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("Help", activity.findViewById<TextView>(R.id.actionBarTitle).text.toString())
    }

    @Test
    fun opensAnAddressGivenWithoutSchemeOverHttps() {
        val intent = Intent(app, LoadWebViewActivity::class.java).putExtra("URL_STRING", "www.example.com/help/start.html")
        val activity = Robolectric.buildActivity(LoadWebViewActivity::class.java, intent).setup().get()

        assertEquals("https://www.example.com/help/start.html", shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun showsTheOpenInBrowserItemWhenTheCallerAsksForIt() {
        val intent = Intent(app, LoadWebViewActivity::class.java)
            .putExtra("URL_STRING", "http://127.0.0.1:8080/help/start.html")
            .putExtra("INTENT_SHOW_OPEN_IN_MENU", true)
        val activity = Robolectric.buildActivity(LoadWebViewActivity::class.java, intent).setup().get()

        val menu = MenuBuilder(activity)
        // onCreateOptionsMenu is called by hand on a fresh MenuBuilder so the menu the activity
        // fills can be inspected directly; the check needs the item to be both present and
        // visible.
        activity.onCreateOptionsMenu(menu)
        val openInBrowser = menu.findItem(R.id.navigation_menu_action)
        assertTrue(openInBrowser != null && openInBrowser.isVisible)
    }

    companion object {
        /** A module helper that answers false, 0 or null to everything. */
        fun <T> inertHelper(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when (method.returnType) {
                // Boolean and int returns get false and 0 because a null returned from a proxy for
                // a primitive return type is unboxed and throws NullPointerException; every other
                // return type gets null.
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                else -> null
            }
        })
    }
}
