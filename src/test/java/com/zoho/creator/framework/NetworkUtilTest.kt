/*
 * Starts a JDK HttpServer on a free loopback port before each test and points the framework's
 * server settings at it, with an auth helper that always returns the same token. After each test
 * the server stops and the auth settings are reset. The server records every request as a Seen and
 * answers with the current status and answer fields, which a test sets before it calls
 * NetworkUtil. The tests then compare what the server recorded (method, raw query, lower-cased
 * headers and body) with what NetworkUtil returned or threw.
 */
package com.zoho.creator.framework

import com.sun.net.httpserver.HttpServer
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZOHOCreator
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The framework's HTTP client against a small server started by the test: what a request carries,
 * and how answers with an error status and unreachable servers come back.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkUtilTest {

    /**
     * One request as received; each header keeps only its first value, under a lower-case name.
     */
    private class Seen(val method: String, val query: String?, val headers: Map<String, String>, val body: String)

    private lateinit var server: HttpServer
    /**
     * Filled in arrival order; the body-method test relies on POST being at index 0 and PATCH at
     * index 1.
     */
    private val seen = ArrayList<Seen>()
    private var status = 200
    /**
     * The default answer is code 3000 with status 200, which NetworkUtil treats as success.
     */
    private var answer = "{\"code\":3000}"

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            // The request body is read in full even for GET, where it is empty.
            seen.add(Seen(exchange.requestMethod, exchange.requestURI.rawQuery, headers, exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            val bytes = answer.toByteArray()
            // Sending the exact length up front gives a fixed-length response rather than a
            // chunked one.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        ZOHOCreator.prefix = "http"
        // The tests build their URLs through ZCURL.getCreatorServerURL(), which they expect to
        // pick up this host and port.
        ZOHOCreator.defaultCreatorDomain = "127.0.0.1:" + server.address.port
        ZOHOCreator.oAuthImplementationEnabled = true
        ZOHOCreator.zcoAuthHelper = object : ZCOauthHelper {
            // The fixed token that shows up in the authorization header checked in the GET test.
            override suspend fun getAccessToken(): String = "token-1"
            override fun checkAndLogout() = false
            // Returns every URL unchanged, so requests reach the configured server as built.
            override fun getTransformedUrl(originalUrl: String?) = originalUrl
            override fun isUserSignedIn() = true
        }
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Shared ZOHOCreator settings are reset so later tests in the same JVM run without the
        // token.
        ZOHOCreator.oAuthImplementationEnabled = false
        ZOHOCreator.zcoAuthHelper = null
    }

    /**
     * Each pair carries a mutable parameter list and the extra header environment: stage.
     */
    private fun pair(path: String, vararg params: Pair<String, String>) = URLPair(
        ZCURL.getCreatorServerURL() + path, params.map { BasicNameValuePair(it.first, it.second) }.toMutableList(),
        null, mapOf("environment" to "stage")
    )

    @Test
    fun getSendsEncodedParametersTokenAndPairHeadersToTheConfiguredServer() {
        answer = "{\"code\":3000,\"count\":2}"
        val response = NetworkUtil.postURLUsingGETMethod(pair("/mobileapi/v2/notifications/count", "q" to "a b&c"), "test")

        assertEquals(answer, response)
        val request = seen.single()
        assertEquals("GET", request.method)
        // Form encoding turns the space into + and & into %26, so "a b&c" stays a single value.
        assertEquals("q=a+b%26c", request.query)
        assertEquals("Zoho-oauthtoken token-1", request.headers["authorization"])
        assertEquals("stage", request.headers["environment"])
        assertEquals(ZOHOCreator.userAgentString, request.headers["user-agent"])
    }

    @Test
    fun paramsAddedToAPairWithAReadOnlyListAreLeftOut() {
        // The parameters are a read-only list, and the added c=3 is expected to be left out of the
        // query.
        val pair = URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/user", listOf(BasicNameValuePair("a", "1"), BasicNameValuePair("b", "2")))
        pair.addParamsToParamList(listOf(BasicNameValuePair("c", "3")))
        NetworkUtil.postURLUsingGETMethod(pair, "test")

        assertEquals("a=1&b=2", seen.single().query)
    }

    @Test
    fun anAnswerOverSeveralLinesKeepsItsLineBreaks() {
        // The answer has inner line breaks and a trailing one, and all of them must come back.
        answer = "<response>\n<text>First line\nSecond line</text>\n</response>\n"
        val response = NetworkUtil.postURLUsingGETMethod(pair("/api/xml/ann/orders/view/All_Orders"), "test")

        assertEquals(answer, response)
    }

    @Test
    fun bodyMethodsSendTheJsonBodyAndPatchReachesTheServerAsPatch() {
        NetworkUtil.postURLUsingPostMethod(pair("/api/v2/ann/orders/form/Order"), "add", "{\"data\":{\"Name\":\"Ann\"}}")
        NetworkUtil.postURLUsingPatchMethod(pair("/api/v2/ann/orders/report/All_Orders/1"), "update", "{\"data\":{}}")

        val post = seen[0]
        assertEquals("POST", post.method)
        assertEquals("{\"data\":{\"Name\":\"Ann\"}}", post.body)
        assertTrue(post.headers["content-type"]!!.startsWith("application/json"))
        val patch = seen[1]
        // Accepts either a real PATCH or a POST carrying the method-override header.
        assertTrue(patch.method == "PATCH" || patch.headers["x-http-method-override"] == "PATCH")
        assertEquals("{\"data\":{}}", patch.body)
    }

    @Test
    fun errorStatusesAndUnreachableServersBecomeZCExceptions() {
        status = 404
        answer = "{\"code\":2930,\"message\":\"No such report\"}"
        try {
            NetworkUtil.postURLUsingGETMethod(pair("/mobileapi/v2/ann/orders/view/Missing/viewrecords"), "report")
            fail("An error status must raise")
        } catch (e: ZCException) {
            // The message comes from the answer's JSON, and the HTTP status is kept as
            // apiStatusCode.
            assertEquals("No such report", e.message)
            assertEquals(404, e.apiStatusCode)
        }
        // Asked for, the answer comes back whatever its status.
        val raw = NetworkUtil.postUrlHttpMethod(pair("/x"), null, "GET", null, true)
        assertEquals(404, raw.statusCode)
        assertEquals(answer, raw.response)

        // Opens a socket on a free port and closes it at once, leaving a port that nothing listens
        // on.
        val closedPort = ServerSocket(0).use { it.localPort }
        ZOHOCreator.defaultCreatorDomain = "127.0.0.1:$closedPort"
        try {
            NetworkUtil.postURLUsingGETMethod(pair("/mobileapi/v2/user"), "user")
            fail("An unreachable server must raise")
        } catch (e: ZCException) {
            assertTrue(e.isNetworkUnAvailableException)
            assertTrue(e.isIOException)
            // The refused connection's IOException is kept as the cause.
            assertTrue(e.cause is java.io.IOException)
        }
    }
}
