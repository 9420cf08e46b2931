/*
 * Opens the Orders_Pivot report and checks that its web view loads the server's pivot page. It
 * then fetches that same address directly with the access token to check the table the page holds.
 */
package com.zoho.creator.ui.report.pivot

import android.webkit.WebView
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.ReportScreens
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The pivot report is the server's page of the pivot table, shown in a web view.
 */
@RunWith(RobolectricTestRunner::class)
class PivotReportTest {

    @get:Rule
    val local = LocalServerRule()

    @Before
    fun helpers() = ReportScreens.registerHelpers()

    @Test
    fun showsThePageOfItsPivotTable() {
        val activity = ReportScreens.open(ReportScreens.component("Orders_Pivot")).get()
        val pivot = ReportScreens.waitFor("the pivot report") { ReportScreens.findChild<PivotReportFragment>(activity.supportFragmentManager) }
        val webView = pivot.requireView().findViewById<WebView>(R.id.pivot_webview)
        // lastLoadedUrl stays null until the fragment calls loadUrl, so the wait ends at the first
        // loaded address.
        val url = ReportScreens.waitFor("the page") { shadowOf(webView).lastLoadedUrl }
        // Only the address's prefix is fixed, so anything may follow it; the address itself is the
        // failure message.
        assertTrue(url, url.startsWith("http://" + local.server.domain + "/mobileapi/v2/demo/orders/pivot/Orders_Pivot"))

        // What the web view gets at that address (signed in): the orders counted by status.
        val connection = URL(url).openConnection() as HttpURLConnection
        // A fetch made outside the web view must carry the access token itself to be answered as
        // signed in.
        connection.setRequestProperty("Authorization", "Bearer " + local.accessToken)
        val page = connection.inputStream.bufferedReader().readText()
        // Open and Shipped each count one order; the whole page is the failure message.
        assertTrue(page, page.contains("<tr><td>Open</td><td>1</td></tr>") && page.contains("<tr><td>Shipped</td><td>1</td></tr>"))
    }
}
