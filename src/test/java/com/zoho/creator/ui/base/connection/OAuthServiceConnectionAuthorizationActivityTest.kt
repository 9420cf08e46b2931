/*
 * Robolectric tests for OAuthServiceConnectionAuthorizationActivity's WebView. launch() sets the
 * server domain, packs an application and an interception-type authorization task into the intent,
 * and builds the activity, which loads the task's URL. The tests then call the WebView client's
 * shouldOverrideUrlLoading directly. When the URL is the accessToken callback on the creator
 * server domain, the activity takes it, finishes with RESULT_OK and returns the query parameters
 * as JSON. Any other URL is left for the WebView to load.
 */
package com.zoho.creator.ui.base.connection

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.connection.OAuthConnectionAuthorizationTask
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuthServiceConnectionAuthorizationActivityTest {

    private fun launch(): OAuthServiceConnectionAuthorizationActivity {
        // a server domain without a port, as the callback host is compared with it (the app's
        // start sets the local server's host:port from res/raw/zc)
        ZOHOCreator.defaultCreatorDomain = "creator.example"
        val application = ZCApplication("demo", "Orders", "orders", false, null)
        // TYPE_INTERCEPTION is the handling type under which the callback URL is caught inside the
        // WebView.
        val task = OAuthConnectionAuthorizationTask("https://accounts.example/oauth/authorize?client_id=c1",
            OAuthConnectionAuthorizationTask.HandlingType.TYPE_INTERCEPTION)
        val intent = Intent(RuntimeEnvironment.getApplication(), OAuthServiceConnectionAuthorizationActivity::class.java)
            .putExtra("ZC_APPLICATION", application)
            .putExtra("OAuthUrlInfoForConnection", OAuthAuthorizationTaskInfo(task, "Sheets"))
        return Robolectric.buildActivity(OAuthServiceConnectionAuthorizationActivity::class.java, intent).setup().get()
    }

    @Test
    fun returnsTheServiceAnswerWhenTheCallbackUrlIsReached() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://accounts.example/oauth/authorize?client_id=c1", shadowOf(webView).lastLoadedUrl)

        // The callback is built from creatorServerDomain, which is read after defaultCreatorDomain
        // has been set in launch(). Its code and state query parameters are the values expected
        // back as JSON fields.
        val callback = "https://" + ZOHOCreator.creatorServerDomain + "/userhome/integration/accessToken.jsp?code=abc&state=s1"
        // A return of true means the activity took the URL and the WebView does not load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, callback))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result is a serializable OAuthAuthorizationResult, and its JSON string is parsed
        // back to check each parameter.
        val result = shadowOf(activity).resultIntent.getSerializableExtra("OAuthConnectionResultParams") as OAuthAuthorizationResult
        val params = JSONObject(result.getResultJsonString())
        assertEquals("abc", params.getString("code"))
        assertEquals("s1", params.getString("state"))
    }

    @Test
    fun otherPagesLoadInTheScreen() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // A return of false lets the WebView load the page itself, and the activity stays open.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://accounts.example/consent"))
        assertFalse(activity.isFinishing)
    }
}
