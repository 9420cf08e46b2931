/*
 * Robolectric tests that open pages of the Orders application against a local server. They check
 * an HTML page's data, its script bridge and its iframes, and a ZML page's text, its embedded
 * report and a button that runs a server function. openPage fetches the section list, sets the
 * current application, sections and component, and then builds PageActivity. Server answers come
 * on other threads, so waitFor drives the main looper until a probe returns non-null or 15 seconds
 * pass. The SanitizingWebView shadow answers the sanitizer page in place of script. @After waits
 * for the Dashboard's embedded report before it restores the server setting.
 */
package com.zoho.creator.ui.page

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.JsEvaluatorInterface
import com.zoho.creator.ui.base.LoadWebViewActivityTest.Companion.inertHelper
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.PageModuleUIHelper
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper
import com.zoho.creator.ui.report.ReportScreens
import com.zoho.creator.ui.report.base.ZCReportUIDelegate
import com.zoho.creator.ui.report.base.interfaces.ListReportInterface
import com.zoho.creator.ui.report.listreport.ListReportFragment
import com.zoho.creator.ui.report.listreport.ListReportHelperImpl
import com.zoho.creator.zml.android.util.CustomButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Pages of the Orders application, opened as the section list opens them (current application,
 * sections and component set, then PageActivity), against the local server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageActivityTest.SanitizingWebView::class])
class PageActivityTest {

    /** The server setting before LocalServerRule points it at the local server, put back after. */
    private val serverSetting = Triple(ZOHOCreator.prefix, ZOHOCreator.defaultCreatorDomain, ZOHOCreator.defaultAccountsDomain)

    @get:Rule
    val local = LocalServerRule()

    @Before
    fun registerModules() {
        // The report module's helpers as the application registers them, with what its start sets.
        ReportScreens.registerHelpers()
        ZCReportUIDelegate.setReportHelper(ListReportInterface::class.java, ListReportHelperImpl())
        ZCBaseDelegate.setUIModuleHelper<ApplicationUIHelper>(ApplicationUIHelper::class.java, inertHelper(ApplicationUIHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<FormModuleUIHelper>(FormModuleUIHelper::class.java, inertHelper(FormModuleUIHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<PageModuleUIHelper>(PageModuleUIHelper::class.java, PageModuleUIHelperImpl())
    }

    private var dashboard: PageActivity? = null

    @After
    fun restoreServerSetting() {
        // The Dashboard's embedded report is added from the page's own load; waiting for it keeps
        // that commit from reaching the next test.
        dashboard?.let { page -> waitFor { ReportScreens.findChild<ListReportFragment>(page.supportFragmentManager) } }
        // Written back in the order they were captured: prefix, creator domain, then accounts
        // domain.
        ZOHOCreator.prefix = serverSetting.first
        ZOHOCreator.defaultCreatorDomain = serverSetting.second
        ZOHOCreator.defaultAccountsDomain = serverSetting.third
    }

    @Test
    fun htmlPageShowsItsContentAndDataAndItsLinksGoThroughTheScriptBridge() {
        val activity = openPage("Welcome")
        // The web view can exist before its page is loaded, so the probe returns it only after
        // loadDataWithBaseURL has been called on it.
        val webView = waitFor { activity.findViewById<WebView>(R.id.webview)?.takeIf { shadowOf(it).lastLoadDataWithBaseURL != null } }
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        // Passing the page as the message makes a failed assertion print the whole HTML.
        assertTrue(page, page.contains("2 orders from 2 customers"))
        // The link is handed to the app through the ZCAndroid bridge, which opens the mail app.
        assertTrue(page, page.contains("ZCAndroid.handleClickToOptions(&quot;mailto:orders@example.com&quot;)"))
        // The object registered as "ZCAndroid" is called directly, since no script runs in a
        // Robolectric web view.
        val bridge = shadowOf(webView).getJavascriptInterface("ZCAndroid") as HTMLPageFragment.JavaScriptInterface
        bridge.handleClickToOptions("mailto:orders@example.com")
        // One idle step lets the main thread run what the call left queued before the started
        // activity is read.
        idle()
        val sent = shadowOf(activity).nextStartedActivity
        // The link is opened with an ACTION_VIEW intent whose data is the mailto address,
        // unchanged.
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("mailto:orders@example.com", sent.dataString)
    }

    @Test
    fun anIframeFromOutsideThePlatformGetsNoScriptBridge() {
        val activity = openPage("Welcome")
        val webView = waitFor { activity.findViewById<WebView>(R.id.webview)?.takeIf { shadowOf(it).lastLoadDataWithBaseURL != null } }
        val bridge = shadowOf(webView).getJavascriptInterface("ZCAndroid") as HTMLPageFragment.JavaScriptInterface
        // the container the page builds for <iframe name="news">, where the page loads a link targeting it
        val frame = FrameLayout(activity).apply { tag = "news" }
        activity.findViewById<ViewGroup>(R.id.inline_linearlayout).addView(frame)
        // The call is given the frame's tag as its name, so it can reach the container that was
        // just added.
        bridge.loadComponentInInlineIframe("https://example.com/news", "news")
        idle()
        val framed = frame.getChildAt(0) as WebView
        // The outside address ends up as an iframe src inside HTML loaded into a new child web
        // view, and that child has no ZCAndroid interface.
        assertTrue(shadowOf(framed).lastLoadDataWithBaseURL.data.contains("src=\"https://example.com/news\""))
        assertNull(shadowOf(framed).getJavascriptInterface("ZCAndroid"))
    }

    @Test
    fun zmlPageShowsItsTextWithTheServersData() {
        val activity = openPage("Dashboard")
        // Text filled in from server data appears after the layout, so it is waited for; the
        // button on the same page is then checked once.
        waitFor { findView<TextView>(activity.window.decorView) { it.text.toString() == "Open orders: 1" } }
        assertNotNull(findView<CustomButton>(activity.window.decorView) { it.text.toString() == "Close shipped orders" })
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun zmlPageShowsTheRecordsOfItsEmbeddedReport() {
        val activity = openPage("Dashboard")
        // It waits for one record's email, then checks the other record's email without waiting
        // again.
        waitFor { findView<TextView>(activity.window.decorView) { it.text.toString() == "ben@example.com" } }
        assertNotNull(findView<TextView>(activity.window.decorView) { it.text.toString() == "ann@example.com" })
    }

    @Test
    fun pageButtonRunsItsFunctionOnTheServersRecords() {
        val activity = openPage("Dashboard")
        val button = waitFor { findView<CustomButton>(activity.window.decorView) { it.text.toString() == "Close shipped orders" } }
        button.performClick()
        // Order 202 is the one shipped order; the function closes it, so a second run finds none.
        assertEquals("1 shipped orders closed", waitForDialogMessage())
        // Dismissing makes the old dialog fail the isShowing check, so the next wait can't read "1
        // shipped orders closed" again and holds out for the second run's dialog.
        ShadowDialog.getLatestDialog().dismiss()
        button.performClick()
        assertEquals("0 shipped orders closed", waitForDialogMessage())
    }

    private fun openPage(linkName: String): PageActivity {
        val app = ZCApplication("demo", "Orders", "orders", false, null)
        // runBlocking keeps the test thread here until the local server has answered with the
        // section list.
        val sections = runBlocking { ZOHOCreator.getSectionList(app, true) }
        ZOHOCreator.currentApplication = app
        ZOHOCreator.currentSectionList = sections
        // single() fails the test unless exactly one component across all sections has this link
        // name.
        ZOHOCreator.currentComponent = sections.flatMap { it.getComponents() }.single { it.componentLinkName == linkName }
        return Robolectric.buildActivity(PageActivity::class.java).setup().get().also { if (linkName == "Dashboard") dashboard = it }
    }

    /**
     * The message is looked for on an AppCompat dialog first, then on a platform AlertDialog, and
     * each only while it is showing. Null from both keeps waitFor polling.
     */
    private fun waitForDialogMessage(): String = waitFor {
        (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
            ?: (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Runs the main thread until the answer is there; the server answers on its own threads. */
    private fun <T> waitFor(answer: () -> T?): T {
        // The deadline is on the wall clock because the server threads run in real time, while
        // idle() only moves the looper's clock.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            // Each round idles 100 ms of looper time and then asks. A non-null answer returns at
            // once; otherwise the round fails with "no answer in time" once the deadline has
            // passed, or sleeps 20 ms so the server threads can progress.
            answer()?.let { return it }
            check(System.currentTimeMillis() < end) { "no answer in time" }
            Thread.sleep(20)
        }
    }

    /**
     * reified lets callers write findView<TextView> { ... }; the class is passed on to findIn.
     */
    private inline fun <reified T : View> findView(view: View, noinline match: (T) -> Boolean): T? = findIn(view, T::class.java, match)

    /**
     * A depth-first search that tests each view before its children and returns the first match,
     * so a matching parent wins over any matching descendant.
     */
    private fun <T : View> findIn(view: View, type: Class<T>, match: (T) -> Boolean): T? {
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findIn(view.getChildAt(i), type, match)?.let { return it }
            }
        }
        return null
    }

    /**
     * No script runs in a Robolectric web view, so the sanitizer's page (HtmlSanitizer) gets its
     * answer here: the HTML it was given, handed back unchanged through its JsEvaluator object.
     */
    @Implements(WebView::class)
    class SanitizingWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            // Only loads made after a JsEvaluator interface is registered get an answer; any other
            // load stays as the plain shadow leaves it.
            val evaluator = getJavascriptInterface("JsEvaluator") as? JsEvaluatorInterface ?: return
            // The HTML is what lies between the opening pageSanitizer.sanitize(" and the next
            // "));</script>. For example, pageSanitizer.sanitize("<p>Hi<\/p>"));</script> yields
            // <p>Hi<\/p>, which unescape turns into <p>Hi</p>.
            val start = data!!.indexOf("pageSanitizer.sanitize(\"") + "pageSanitizer.sanitize(\"".length
            evaluator.returnResultToCallback(unescape(data.substring(start, data.indexOf("\"));</script>", start))))
        }

        /**
         * Undoes backslash escapes. \n, \r, \t and \b become their control characters, and any
         * other escaped character is kept as itself, so \" gives " and \\ gives \.
         */
        private fun unescape(text: String): String {
            val out = StringBuilder()
            var i = 0
            while (i < text.length) {
                val c = text[i++]
                if (c != '\\') {
                    out.append(c)
                    continue
                }
                when (val escaped = text[i++]) {
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    't' -> out.append('\t')
                    'b' -> out.append('\b')
                    else -> out.append(escaped)
                }
            }
            return out.toString()
        }
    }
}
