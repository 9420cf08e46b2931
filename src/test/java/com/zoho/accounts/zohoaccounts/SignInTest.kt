/*
 * Runs the sign-in library under Robolectric against an HttpServer on a loopback port that answers
 * every request under the OAuth token path. A local_signin grant gets tokens and a user, a refresh
 * with rt-1 gets refreshAnswer, a revoke gets success, and anything else gets an error. Each
 * request's parameters and its path are kept in requests, so tests can count round trips and read
 * what was sent. The library's static singletons must be cleared before init, and a test clears
 * them again to act as a new process that reads its state back from storage.
 */
package com.zoho.accounts.zohoaccounts

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zoho.accounts.zohoaccounts.networking.NetworkingUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Sign-in through the stand-in core against a local accounts server, with the library's own token
 * storage, expiry and refresh rules (AccountsHandler, DBHelper).
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var server: HttpServer
    /**
     * The server's handler thread writes this list while the test thread reads it, which is why it
     * is a copy-on-write list. Each entry holds the decoded form or query values plus the request
     * path under "path".
     */
    private val requests = CopyOnWriteArrayList<Map<String, String>>()
    /**
     * The expires_in that the sign-in answer carries. A test sets it before signing in: 30_000
     * leaves the stored token under a minute from expiry, and 0 leaves it already expired.
     */
    private var signInExpiresIn = 3_600_000L
    /**
     * The answer to a refresh that sends rt-1. A test may replace it with an error answer to see
     * the user removed.
     */
    private var refreshAnswer = JSONObject().put("access_token", "at-2").put("expires_in", 3_600_000L)
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clears singletons left by an earlier test in this JVM, so that init builds new ones
        // against this test's server.
        resetLibrary()
        // Port 0 lets the system pick a free port, which init reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/oauth/v2/token") { exchange ->
            val params = parse(if (exchange.requestMethod == "GET") exchange.requestURI.rawQuery
                else exchange.requestBody.readBytes().decodeToString())
            // Adding a pair makes a new map, so the parsed parameters gain the path without being
            // changed.
            requests.add(params + ("path" to exchange.requestURI.path))
            // Revoke is matched on its path first, before any grant_type is looked at.
            val answer = when {
                exchange.requestURI.path.endsWith("/revoke") -> JSONObject().put("status", "success")
                params["grant_type"] == "local_signin" -> JSONObject().put("access_token", "at-1")
                    .put("refresh_token", "rt-1").put("client_secret", "cs-1").put("expires_in", signInExpiresIn)
                    .put("user", JSONObject().put("ZUID", "1001").put("Email", "demo@example.com")
                        .put("Display_Name", "Demo User"))
                params["grant_type"] == "refresh_token" && params["refresh_token"] == "rt-1" -> refreshAnswer
                else -> JSONObject().put("error", "invalid_mobile_code")
            }
            reply(exchange, answer)
        }
        server.start()
        IAMOAuth2SDK.getInstance(context).init("cid", "http://127.0.0.1:" + server.address.port, "app://redirect", "a.read", false)
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun signInKeepsUserAndTokenUntilSignOut() {
        val sdk = IAMOAuth2SDK.getInstance(context)
        val token = AtomicReference<Any?>()
        sdk.presentAccountChooser(null, callback(token))
        assertEquals("at-1", (awaitValue(token) as IAMToken).token)
        // The first request is the sign-in, so index 0 shows the user name it sent.
        assertEquals("demo", requests[0]["username"])

        // A new process finds the user and the stored token without asking the server again.
        IAMOAuth2SDKImpl.currentUserData = null
        resetLibrary()
        assertTrue(sdk.isUserSignedIn)
        val user = sdk.currentUser
        assertEquals("demo@example.com", user.email)
        assertEquals("Demo User", user.displayName)
        assertEquals("at-1", sdk.getToken(user).token)
        // There is still one request: the stored user and token answered everything after the
        // reset without calling the server.
        assertEquals(1, requests.size)

        val loggedOut = AtomicReference<Any?>()
        sdk.logoutAndRemoveCurrentUser(object : IAMOAuth2SDK.OnLogoutListener {
            override fun onLogoutSuccess() = loggedOut.set(true)
            override fun onLogoutFailed() = loggedOut.set(false)
        })
        // Logout is asynchronous and is awaited like the token. The value is true only through
        // onLogoutSuccess.
        assertEquals(true, awaitValue(loggedOut))
        // The last request is the revoke, which sends the refresh token under the key token.
        assertEquals("rt-1", requests.last()["token"])
        assertFalse(sdk.isUserSignedIn)
        assertNull(sdk.getUser("1001"))
    }

    @Test
    fun tokenUnderAMinuteFromExpiryIsRefreshedOnce() {
        signInExpiresIn = 30_000L
        val sdk = signIn()
        assertEquals("at-2", sdk.getToken(sdk.currentUser).token)
        assertEquals("refresh_token", requests.last()["grant_type"])
        assertEquals("cs-1", requests.last()["client_secret"])
        // The second call gets at-2 with no new request, because the refreshed token's 3_600_000
        // expiry was stored. That leaves exactly two requests: the sign-in and one refresh.
        assertEquals("at-2", sdk.getToken(sdk.currentUser).token)
        assertEquals(2, requests.size)
    }

    @Test
    fun refusedRefreshTokenRemovesTheUser() {
        signInExpiresIn = 0L
        // With expiry 0 the first getToken must refresh, and this answer refuses the refresh.
        refreshAnswer = JSONObject().put("error", "invalid_mobile_code")
        val sdk = signIn()
        // The refusal's error code comes back as the token's status, and the user is deleted from
        // storage.
        assertEquals(IAMErrorCodes.invalid_mobile_code, sdk.getToken(sdk.currentUser).status)
        assertFalse(sdk.isUserSignedIn)
        assertNull(sdk.getUser("1001"))
    }

    private fun signIn(): IAMOAuth2SDKImpl {
        val sdk = IAMOAuth2SDK.getInstance(context)
        val token = AtomicReference<Any?>()
        sdk.presentAccountChooser(null, callback(token))
        awaitValue(token)
        return sdk
    }

    /**
     * Both outcomes are stored in the same reference, an IAMToken or an IAMErrorCodes, so
     * awaitValue returns whichever arrives. Initiation leaves the reference null.
     */
    private fun callback(result: AtomicReference<Any?>) = object : IAMTokenCallback() {
        override fun onTokenFetchInitiated() {}
        override fun onTokenFetchComplete(iamToken: IAMToken) = result.set(iamToken)
        override fun onTokenFetchFailed(iamErrorCodes: IAMErrorCodes) = result.set(iamErrorCodes)
    }

    /**
     * Polls for up to 10 s, idling the main looper so that callbacks posted there run. It returns
     * null on timeout, which then fails the caller's assertions.
     */
    private fun awaitValue(ref: AtomicReference<Any?>): Any? {
        val end = System.currentTimeMillis() + 10_000
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return ref.get()
    }

    /**
     * The library keeps process-wide singletons; a new test (or a restarted process) starts
     * without them, reading everything back from the database and preferences.
     */
    private fun resetLibrary() {
        // The fields are private statics, so reflection opens them and sets them to null; a null
        // receiver is passed because the fields are static.
        for ((owner, field) in listOf(IAMOAuth2SDKImpl::class.java to "instance", DBHelper::class.java to "instance",
            AccountsHandler::class.java to "oauthAccessTokenCache")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AccountsHandler.accountsHandler = null
        NetworkingUtil.networkingUtil = null
        IAMOAuth2SDKImpl.currentUserData = null
    }

    /**
     * A null query gives an empty map, and pieces without "=" are dropped. Only values are
     * URL-decoded, and a repeated key keeps its last value. For example,
     * "grant_type=refresh_token&refresh_token=rt-1" gives two entries.
     */
    private fun parse(query: String?): Map<String, String> = query.orEmpty().split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(exchange: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        // The length sent is the byte count, not the character count. Headers must be sent before
        // the body is written, and closing the stream through use ends the exchange.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
