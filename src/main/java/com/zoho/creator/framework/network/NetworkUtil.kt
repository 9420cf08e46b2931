/*
 * Every public entry funnels into execute, which opens the connection through openConnection and
 * writes an optional body. It then reads the status, streams or reads the answer, and always
 * disconnects. request layers the error-status check and error mapping on top of execute.
 * uploadFile and downloadFile call execute directly, so their error statuses come back in the
 * PostURLResponse instead of as exceptions. No state is kept between calls, and authorization is
 * looked up from ZOHOCreator for each request.
 */
package com.zoho.creator.framework.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZOHOCreator
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.w3c.dom.Document

/**
 * The HTTP client of the framework. Every call goes through HttpURLConnection to the URL of the
 * given URLPair, with its parameters in the query string (or, for the form posts, in the body),
 * the app's user agent, the signed-in user's authorization and the pair's own headers. A response
 * status of 400 or more is raised as a ZCException carrying the status; an I/O failure is raised
 * as a ZCException whose cause is the I/O error.
 */
object NetworkUtil {

    /**
     * Every request body except the form posts and the multipart upload is labelled as UTF-8 JSON.
     */
    private const val JSON_CONTENT_TYPE = "application/json; charset=UTF-8"
    private const val FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8"

    /**
     * Sends no body, and a status of 400 or more is raised.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun postURLUsingGETMethod(urlPair: URLPair, apiTag: String?): String {
        return postUrlHttpMethod(urlPair, apiTag, "GET", null, false).response
    }

    @JvmStatic
    @JvmOverloads
    @Throws(ZCException::class)
    fun postURLUsingPostMethod(urlPair: URLPair, apiTag: String?, body: String? = null, isFeedbackForm: Boolean = false): String {
        // With isFeedbackForm the request goes without authorization; an error status is always
        // raised.
        return request(urlPair, "POST", body, JSON_CONTENT_TYPE, !isFeedbackForm, true).response
    }

    @JvmStatic
    @JvmOverloads
    @Throws(ZCException::class)
    fun postURLUsingPatchMethod(urlPair: URLPair, apiTag: String?, body: String? = null): String {
        return postUrlHttpMethod(urlPair, apiTag, "PATCH", body, false).response
    }

    @JvmStatic
    @JvmOverloads
    @Throws(ZCException::class)
    fun postURLUsingDeleteMethod(urlPair: URLPair, apiTag: String?, body: String? = null): String {
        return postUrlHttpMethod(urlPair, apiTag, "DELETE", body, false).response
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun postURLUsingOPTIONSMethod(urlPair: URLPair, apiTag: String?): String {
        return postUrlHttpMethod(urlPair, apiTag, "OPTIONS", null, false).response
    }

    /**
     * Sends the request with any HTTP method. With returnErrorResponse the response is handed back
     * whatever its status; otherwise a status of 400 or more is raised as a ZCException.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun postUrlHttpMethod(
        urlPair: URLPair,
        apiTag: String?,
        method: String,
        body: String?,
        returnErrorResponse: Boolean
    ): PostURLResponse {
        // returnErrorResponse is inverted into the raise flag, and the request always carries
        // authorization.
        return request(urlPair, method, body, JSON_CONTENT_TYPE, true, !returnErrorResponse)
    }

    /**
     * Posts the parameters as a form body.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(ZCException::class)
    fun postURL(url: String, nvPairs: List<BasicNameValuePair>?, headers: Map<String, String>? = null): String {
        val buffer = Ref.ObjectRef<StringBuilder>()
        buffer.element = StringBuilder()
        // The parameters go in the body, not the query string, since the URLPair carries none; the
        // given headers are set after the standard ones.
        val response = request(URLPair(url, null, null, headers), "POST", encodeParams(nvPairs), FORM_CONTENT_TYPE, true, true)
        PostUrlBufferAppender(buffer).invoke(response.response)
        return buffer.element.toString()
    }

    /**
     * Posts the parameters as a form body and parses the XML answer.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(ZCException::class)
    fun postURLXML(url: String, nvPairs: List<BasicNameValuePair>?, isFeedbackForm: Boolean = false): Document? {
        val builder = StringBuilder()
        // The same form post as postURL but with no extra headers, and without authorization for a
        // feedback form.
        val response = request(URLPair(url, null, null), "POST", encodeParams(nvPairs), FORM_CONTENT_TYPE, !isFeedbackForm, true)
        PostUrlXmlBufferAppender(builder).invoke(response.response)
        // A body that does not parse as XML gives null here, which becomes a ZCException of type 2
        // naming the URL.
        return ZOHOCreator.convertXMLStringToDocument(builder.toString())
            ?: throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Invalid XML response from $url")
    }

    /**
     * Sends the stream as the "file" part of a multipart/form-data POST.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun uploadFile(urlPair: URLPair, inputStream: InputStream, fileName: String?): PostURLResponse {
        // The current time in milliseconds makes the boundary differ per call, and the same string
        // appears in the Content-Type header and around the part.
        val boundary = "----ZCBoundary" + System.currentTimeMillis()
        val builder = StringBuilder()
        // execute is called directly, so a status of 400 or more is not raised. It comes back in
        // the result's status code, with the error body as the response, and the result built
        // below carries no headers.
        val response = execute(urlPair, "POST", "multipart/form-data; boundary=$boundary", true, null, null) { output ->
            val name = fileName ?: "file"
            output.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
            // The input stream is closed once copied, even when the copy fails.
            inputStream.use { it.copyTo(output) }
            // The closing boundary carries the trailing double dash that ends the multipart body.
            output.write("\r\n--$boundary--\r\n".toByteArray())
        }
        UploadFileBufferAppender(builder).invoke(response.response)
        return PostURLResponse(builder.toString(), response.statusCode, null)
    }

    /**
     * Writes the body of a successful GET to the output stream and closes it. The listener sees the
     * connection after it has answered and before the body is copied.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun downloadFile(urlPair: URLPair, outputStream: OutputStream, listener: URLConnectionListener?): PostURLResponse {
        // As with uploadFile, an error status is returned, not raised. The error body then becomes
        // the response text, and the output stream is neither written nor closed.
        return execute(urlPair, "GET", null, true, outputStream, listener, null)
    }

    /**
     * Null when the image cannot be fetched or decoded.
     */
    @JvmStatic
    fun getImageFromUrl(url: String, isAuthRequired: Boolean): Bitmap? {
        return try {
            val output = java.io.ByteArrayOutputStream()
            // isAuthRequired decides whether the Authorization header is sent.
            val response = execute(URLPair(url, null, null), "GET", null, isAuthRequired, output, null, null)
            // Any status other than 200, even another success, gives null.
            if (response.statusCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                // A body that is not an image makes decodeStream return null, which is passed on.
                BitmapFactory.decodeStream(ByteArrayInputStream(output.toByteArray()))
            }
        } catch (e: ZCException) {
            // Only ZCException is caught, which is what execute raises for I/O failures.
            e.printStackTrace()
            null
        }
    }

    /**
     * Re-encodes the values of the query string; with decodeFirst, values already percent-encoded
     * are decoded first so that they are not encoded twice.
     */
    @JvmStatic
    fun getURLWithEncodedQuery(urlString: String, decodeFirst: Boolean): String {
        val queryIndex = urlString.indexOf('?')
        // A URL without a query is returned as it is.
        if (queryIndex < 0) {
            return urlString
        }
        val params = ZOHOCreator.getQueryStringParams(urlString.substring(queryIndex + 1), decodeFirst)
        // Everything after the first '?' is rebuilt from the parsed pairs; a value "a b", for
        // example, comes back as "a+b".
        return urlString.substring(0, queryIndex + 1) + encodeParams(params)
    }

    internal fun encodeParams(nvPairs: List<BasicNameValuePair>?): String {
        // Null gives an empty string, which openConnection treats as no query.
        if (nvPairs == null) {
            return ""
        }
        return nvPairs.joinToString("&") {
            // A null value is encoded as empty: the pairs ("q","a b") and ("x",null) give
            // "q=a+b&x=".
            URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
        }
    }

    private fun request(
        urlPair: URLPair,
        method: String,
        body: String?,
        contentType: String,
        withAuthorization: Boolean,
        raiseErrorStatus: Boolean
    ): PostURLResponse {
        val responseBuffer = java.lang.StringBuilder()
        // Without a body no writer is made, so execute neither enables output nor sets the content
        // type.
        val writer: ((OutputStream) -> Unit)? = if (body != null) {
            { output -> output.write(body.toByteArray(Charsets.UTF_8)) }
        } else null
        val response = execute(urlPair, method, contentType, withAuthorization, null, null, writer)
        PostUrlHttpMethodBufferAppender(responseBuffer).invoke(response.response)
        val result = PostURLResponse(responseBuffer.toString(), response.statusCode, null)
        // Error statuses are raised only here; execute itself hands every status back.
        if (raiseErrorStatus && result.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // An unauthorized answer is an invalid session (type 10, which signs out), as XMLParser
            // reads INVALID_OAUTHTOKEN: under OAuth only when the helper agrees to log out. A link
            // name that the server knows no component by is a link name error (type 7).
            val isInvalidSession = result.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED &&
                (!ZOHOCreator.oAuthImplementationEnabled || ZOHOCreator.zcoAuthHelper?.checkAndLogout() != false)
            // Any other status of 400 or more is type 2.
            val type = if (isInvalidSession) 10 else if (result.statusCode == HttpURLConnection.HTTP_NOT_FOUND) 7 else 2
            // The message comes from the JSON body when it has one, and the API name falls back to
            // the HTTP method.
            throw ZCException(getErrorMessage(result.response), type, result.statusCode, result.response)
                .setApiDetails(urlPair.zcApi?.apiName ?: method, urlPair.zcApi)
        }
        return result
    }

    /**
     * Takes the first non-empty value under "message", "description" then "error", so
     * {"description":"Invalid"} gives "Invalid". A body that is not a JSON object falls back to
     * the generic message.
     */
    private fun getErrorMessage(body: String): String {
        try {
            val json = JSONObject(body)
            for (key in arrayOf("message", "description", "error")) {
                val message = json.optString(key)
                if (message.isNotEmpty()) {
                    return message
                }
            }
        } catch (e: Exception) {
            // Not JSON: the generic message below is used.
        }
        return ZOHOCreator.resourceString.getString("an_error_has_occured")
    }

    private fun execute(
        urlPair: URLPair,
        method: String,
        contentType: String?,
        withAuthorization: Boolean,
        outputStream: OutputStream?,
        listener: URLConnectionListener?,
        bodyWriter: ((OutputStream) -> Unit)?
    ): PostURLResponse {
        // Declared outside the try so that finally can disconnect it; it stays null if
        // openConnection throws.
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection(urlPair, method, withAuthorization)
            if (bodyWriter != null) {
                // Output is enabled only when there is a body to write, and the body stream is
                // closed before the status is read.
                connection.doOutput = true
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType)
                }
                connection.outputStream.use { bodyWriter(it) }
            }
            // Reading the status sends the request and waits for the answer.
            val statusCode = connection.responseCode
            // The listener runs only after the server has answered, and before the body is read.
            listener?.onURLConnectionCreated(connection)
            val isError = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST
            // On an error status the error stream is read; it can be null, which leaves the
            // response empty.
            val stream: InputStream? = if (isError) connection.errorStream else connection.inputStream
            var response = ""
            // A caller's output stream receives only a successful body and is closed afterwards.
            // In every other case the body is read as UTF-8 text into the response.
            if (outputStream != null && !isError) {
                outputStream.use { out -> stream?.use { it.copyTo(out) } }
            } else if (stream != null) {
                val builder = StringBuilder()
                stream.bufferedReader(Charsets.UTF_8).use { reader -> builder.append(reader.readText()) }
                response = builder.toString()
            }
            // Recorded after every completed exchange, whatever the status.
            urlPair.zcApi?.writeToUserAccessedInformations()
            return PostURLResponse(response, statusCode, connection.headerFields)
        } catch (e: IOException) {
            throw toZCException(e, urlPair)
        } finally {
            connection?.disconnect()
        }
    }

    private fun openConnection(urlPair: URLPair, method: String, withAuthorization: Boolean): HttpURLConnection {
        var urlString = urlPair.url
        // Example: a URL "path?a=1" with the pair b=2 becomes "path?a=1&b=2". When the URL has no
        // '?', the query is joined with '?'.
        val query = encodeParams(urlPair.nvPair)
        if (query.isNotEmpty()) {
            urlString += (if (urlString.contains("?")) "&" else "?") + query
        }
        val oAuthHelper = ZOHOCreator.zcoAuthHelper
        if (withAuthorization && ZOHOCreator.oAuthImplementationEnabled && oAuthHelper != null) {
            // The OAuth helper may rewrite the whole URL; a null answer keeps the URL as it was.
            urlString = oAuthHelper.getTransformedUrl(urlString) ?: urlString
        }
        val connection = URL(urlString).openConnection() as HttpURLConnection
        ZOHOCreator.interceptHttpConnectionObject(connection)
        setRequestMethod(connection, method)
        connection.setRequestProperty("User-Agent", ZOHOCreator.userAgentString)
        connection.setRequestProperty("AGENT-TYPE", ZOHOCreator.buildConfiguration.agentType)
        // Under OAuth the header carries the helper's access token, fetched synchronously.
        // Otherwise the stored user's auth token is sent, but only when portalID is not 0 and a
        // user with a token exists. With neither, no Authorization header is set.
        if (withAuthorization) {
            if (ZOHOCreator.oAuthImplementationEnabled && oAuthHelper != null) {
                connection.setRequestProperty("Authorization", "Zoho-oauthtoken " + oAuthHelper.getAccessTokenSync())
            } else if (ZOHOCreator.portalID != 0L) {
                val authToken = ZOHOUser.getUserObject(true)?.authToken
                if (authToken != null) {
                    connection.setRequestProperty("Authorization", authToken)
                }
            }
        }
        // The pair's own headers are set last, so one with the same name as a header above
        // replaces it.
        urlPair.headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        return connection
    }

    /**
     * Where the connection does not accept PATCH (the JDK's), it is sent as a POST carrying the
     * method in the X-HTTP-Method-Override header.
     */
    private fun setRequestMethod(connection: HttpURLConnection, method: String) {
        try {
            connection.requestMethod = method
        } catch (e: ProtocolException) {
            connection.requestMethod = "POST"
            connection.setRequestProperty("X-HTTP-Method-Override", method)
        }
    }

    private fun toZCException(e: IOException, urlPair: URLPair): ZCException {
        // These four failures mean the server could not be reached, and they get type 1 with the
        // no-network message; any other I/O error is type 2.
        val exception = if (e is UnknownHostException || e is ConnectException || e is NoRouteToHostException || e is SocketTimeoutException) {
            // The URL in the details is masked with ZCURL.maskURL.
            ZCException(ZOHOCreator.resourceString.getString("no_network_connection"), 1, ZCURL.maskURL(urlPair.url) + "\n" + e)
        } else {
            ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZCURL.maskURL(urlPair.url) + "\n" + e)
        }
        // The flag and the cause let callers tell I/O failures apart from error statuses.
        exception.isIOException = true
        exception.initCause(e)
        exception.setApiDetails(urlPair.zcApi?.apiName ?: "", urlPair.zcApi)
        return exception
    }
}
