/*
 * Starts a LocalCreatorServer on a free port and signs in against its token endpoint to get a real
 * access token, which the OAuth helper then hands to the framework. The test opens
 * SheetLoaderActivity on a file URL from that server, drives the main looper until the screen
 * finishes, and checks the saved file and the viewer intent it started. stopServer shuts the
 * server down and clears the OAuth settings.
 */
package com.zoho.creator.ui.base

import android.content.Intent
import android.os.Looper
import android.webkit.MimeTypeMap
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator
import localserver.LocalCreatorServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SheetLoaderActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalCreatorServer

    @Before
    fun signIn() {
        // Port 0 lets the system choose a free port, and server.domain is then used to build every
        // URL.
        server = LocalCreatorServer(0).start()
        // A form-encoded POST with a local sign-in grant returns JSON whose "access_token" the
        // server accepts on later requests.
        val connection = URL("http://${server.domain}/oauth/v2/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write("grant_type=local_signin&username=demo".toByteArray()) }
        val token = JSONObject(connection.inputStream.bufferedReader().readText()).getString("access_token")
        ZOHOCreator.oAuthImplementationEnabled = true
        ZOHOCreator.zcoAuthHelper = object : ZCOauthHelper {
            override suspend fun getAccessToken(): String = token
            override fun checkAndLogout(): Boolean = false
            override fun getTransformedUrl(originalUrl: String?): String? = originalUrl
            override fun isUserSignedIn(): Boolean = true
        }
    }

    @After
    fun stopServer() {
        server.stop()
        ZOHOCreator.oAuthImplementationEnabled = false
        ZOHOCreator.zcoAuthHelper = null
    }

    @Test
    fun downloadsTheFileFromTheServerAndOpensIt() {
        // The "filepath" parameter picks the file on the server, whose contents are checked once
        // it has been saved.
        val fileUrl = URLPair("http://${server.domain}/api/v2/temp/demo/orders/view/all_orders/downloadFile",
            listOf(BasicNameValuePair("filepath", "/f1")))
        val intent = Intent(app, SheetLoaderActivity::class.java)
            .putExtra("FD_URL", fileUrl)
            .putExtra("FD_FILENAME", "invoice-201.txt")
            .putExtra("FD_CACHE_DIR_PATH", app.cacheDir.absolutePath)
        // Robolectric's MIME map starts out empty. Mapping "txt" lets the screen give the viewer
        // intent the type text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        val activity = Robolectric.buildActivity(SheetLoaderActivity::class.java, intent).setup().get()

        // The download starts two seconds after the screen opens and ends on other threads.
        val deadline = System.currentTimeMillis() + 15_000
        // Each pass moves the main looper's clock on by 200 ms, so the delayed start fires, and
        // sleeps 20 ms to give the download threads time to work. The loop gives up after 15
        // seconds.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }

        assertTrue(activity.isFinishing)
        // The file is saved in the given cache directory under the name passed in FD_FILENAME.
        assertEquals("Invoice for order 201: 2 x 9.50 = 19.00", File(app.cacheDir, "invoice-201.txt").readText())
        // The viewer intent is the next activity the application was asked to start.
        val preview = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, preview.action)
        assertEquals("text/plain", preview.type)
        // The file is shared through a content URI whose authority is the app's file provider, not
        // as a plain file path.
        assertEquals("com.zoho.bookings.a.provider", preview.data!!.authority)
    }
}
