/*
 * A JUnit rule that, before each test, starts a LocalCreatorServer on a free port and points the
 * framework's prefix and domains at it. It writes the URL settings file, initializes the
 * framework, signs in over HTTP to get a token and a user, and installs an auth helper that
 * returns that token. After the test it waits for the app's background refresh to end, clears the
 * user and the helper, restores the three settings it saved, and stops the server. The order of
 * these steps matters, as the comments in after() explain.
 */
package com.zoho.creator.framework

import com.zoho.creator.a.AppBackgroundRefreshThread
import com.zoho.creator.a.AppStarter
import com.zoho.creator.a.CreatorDashboardFragment
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZCFileUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import localserver.LocalCreatorServer
import org.json.JSONObject
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the local stand-in server (stubs/server) on a free port and points the framework at it
 * through the app's setting: prefix http and domains 127.0.0.1:PORT, set on ZOHOCreator and
 * written to filesDir/urlRequirements.txt (prefix, server domain, accounts domain, service name,
 * scope, production). The user of the data file is signed in with the sign-in stand-in's call,
 * and requests carry the access token the server gave.
 */
class LocalServerRule : ExternalResource() {

    /**
     * Set in before(). Tests read its domain, which carries the host and the chosen port.
     */
    lateinit var server: LocalCreatorServer
    /**
     * The access_token from the sign-in answer. The auth helper returns it for every request.
     */
    lateinit var accessToken: String
    /**
     * Captured when the rule is built, before before() changes them, so after() can put them back.
     */
    private val settings = arrayOf(ZOHOCreator.prefix, ZOHOCreator.defaultCreatorDomain, ZOHOCreator.defaultAccountsDomain)

    override fun before() {
        // Port 0 lets the server take any free port.
        server = LocalCreatorServer(0).start()
        val context = RuntimeEnvironment.getApplication()
        File(context.filesDir, "urlRequirements.txt").writeText(
            listOf("http", server.domain, server.domain, ZOHOCreator.serviceName, "", "true", "").joinToString("\n")
        )
        ZOHOCreator.prefix = "http"
        ZOHOCreator.defaultCreatorDomain = server.domain
        ZOHOCreator.defaultAccountsDomain = server.domain
        // as the app's start does (ZCAppConfiguration)
        ZCFileUtil.userPrivateDirectory = context.filesDir
        // Called after the private directory and the three settings have been set.
        ZOHOCreator.initialize(context)
        // Signs in by a direct POST, because no auth helper is installed yet.
        val answer = signIn("demo")
        accessToken = answer.getString("access_token")
        // the app's user after sign-in, as OAuthWithSSOImpl.setZohoUserFromUserData makes it
        val user = answer.getJSONObject("user")
        // Builds the user from the answer's Display_Name, Email and ZUID, with empty strings for
        // the other two arguments.
        ZOHOUser.setZOHOUser(ZOHOUser(user.getString("Display_Name"), "", arrayListOf(user.getString("Email")), "", user.getString("ZUID")))
        // Returns the rule's token, never asks for a logout, leaves URLs unchanged and always
        // reports a signed-in user.
        ZOHOCreator.zcoAuthHelper = object : ZCOauthHelper {
            override suspend fun getAccessToken() = accessToken
            override fun checkAndLogout() = false
            override fun getTransformedUrl(originalUrl: String?) = originalUrl
            override fun isUserSignedIn() = true
        }
        ZOHOCreator.oAuthImplementationEnabled = true
    }

    override fun after() {
        // The app list of this test's start is dropped, as its onDestroy would, and its background
        // refresh is waited for: one still running then ends without a fetch onto that list, one past
        // that delivers its fetch. Either way before the user that the fetch needs goes.
        CreatorDashboardFragment.fragmentInstance = null
        // Waits until no refresh is flagged as running and no AppBackgroundRefreshThread is still
        // alive.
        AppStarter.waitFor {
            !CreatorDashboardFragment.isBackgroundAppRefreshRunning && Thread.getAllStackTraces().keys.none { it is AppBackgroundRefreshThread }
        }
        ZOHOCreator.zcoAuthHelper = null
        ZOHOUser.setUserCredentialNull()
        ZOHOCreator.oAuthImplementationEnabled = false
        // the settings that tests without the server read
        ZOHOCreator.prefix = settings[0]
        ZOHOCreator.defaultCreatorDomain = settings[1]
        ZOHOCreator.defaultAccountsDomain = settings[2]
        // the app's crash handler wraps the one it found: the next test's app must not reach this one's
        Thread.setDefaultUncaughtExceptionHandler(null)
        // The server is stopped last, so any fetch the wait allowed to finish had the server while
        // it ran.
        server.stop()
    }

    /** The sign-in call of the sign-in stand-in (SIGNIN.md): grant local_signin for the user name. */
    private fun signIn(userName: String): JSONObject {
        // A form-encoded POST to the token endpoint. The answer is read as JSON carrying
        // access_token and a user object.
        val connection = URL("http://" + server.domain + "/oauth/v2/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The user name goes into the body as given, without URL encoding.
        connection.outputStream.use { it.write("grant_type=local_signin&username=$userName&scope=all".toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    companion object {
        /** The app goes to the server only while the active network reaches the internet. */
        fun goOnline() {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            // New capabilities holding only NET_CAPABILITY_INTERNET, set on the currently active
            // network.
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }

        /** The active network reaches no internet: the app's calls are refused as with no network. */
        fun goOffline() {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            // Empty capabilities on the active network, so it lacks NET_CAPABILITY_INTERNET.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        }
    }
}
