/*
 * Sends an ApiRequest as an HTTP POST on the IO dispatcher and wraps the reply in an ApiResponse.
 * It logs the request, opens the connection, sets timeouts from the health flag and copies the
 * headers. It then writes the text body and/or one multipart section containing the file bytes.
 * The reply is read from the input or error stream depending on the status code and handed to
 * ApiResponse for parsing. Connection-level exceptions become an unknown-host response, other
 * exceptions are logged and become a generic failure, and the connection is disconnected in
 * finally.
 */
package network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppticsLogger
import java.io.FileInputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

internal class HttpRequester(private val context: Context) : ApiCaller {

    /**
     * health switches both timeouts to 500 ms instead of 10000 ms, so a health check fails fast.
     */
    override suspend fun send(health: Boolean, request: ApiRequest): ApiResponse {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null

            try {
                AppticsLogger.d(request.url.toString())
                AppticsLogger.d("------ HEADERS ------")
                request.headers?.forEach { entry ->
                    AppticsLogger.d("${entry.key} - ${entry.value}")
                }

                request.body?.let { body ->
                    AppticsLogger.d("------ BODY ------")
                    AppticsLogger.d(body)
                }

                request.multipart?.let {
                    AppticsLogger.d("${it.name} - ${it.contentType}")
                }

                // Opening the connection does not contact the server yet, so the method, timeouts
                // and properties can still be set.
                connection = request.url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                if (health) {
                    connection.readTimeout = 500
                    connection.connectTimeout = 500
                } else {
                    connection.readTimeout = 10000
                    connection.connectTimeout = 10000
                }

                // Headers must be set before any output stream is opened, because
                // HttpURLConnection rejects property changes once it is connected.
                request.headers?.let {
                    it.forEach { entry ->
                        connection.setRequestProperty(entry.key, entry.value)
                    }
                }

                request.body?.let {
                    connection.doOutput = true
                    // use closes the writer and with it the output stream, and the text is encoded
                    // as UTF-8.
                    connection.outputStream.bufferedWriter(Charsets.UTF_8).use { stream ->
                        stream.write(it)
                    }
                }

                request.multipart?.let {
                    connection.doOutput = true

                    // setRequestProperty replaces any Content-Type copied from the request headers
                    // above.
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=******")

                    // The part is written as the boundary line, a Content-Disposition line, a
                    // blank line, the raw file bytes and a CRLF, then the closing boundary ending
                    // in "--".
                    connection.outputStream.use { stream ->
                        stream.write("--******".toByteArray(Charsets.UTF_8))
                        stream.write("\r\n".toByteArray(Charsets.UTF_8))
                        stream.write("Content-Disposition: form-data; name=\"${it.name}\";filename=\"${it.fileName}\"\r\n".toByteArray(Charsets.UTF_8))
                        stream.write("\r\n".toByteArray(Charsets.UTF_8))
                        // The whole file is read into memory before it is written.
                        stream.write(FileInputStream(it.file).readBytes())
                        stream.write("\r\n".toByteArray(Charsets.UTF_8))
                        stream.write("--******--\r\n".toByteArray(Charsets.UTF_8))
                    }
                }

                // If a stream was already opened the connection is established and this call does
                // nothing more; reading responseCode also sends the request.
                connection.connect()

                val responseCode = connection.responseCode
                // Any code outside the 2xx range is read from errorStream,
                // which is the stream holding the body on error responses.
                val responseBody = when (responseCode) {
                    in HttpURLConnection.HTTP_OK..299 -> {
                        connection.inputStream.readBytes().toString(Charsets.UTF_8)
                    }
                    else -> {
                        connection.errorStream.readBytes().toString(Charsets.UTF_8)
                    }
                }

                AppticsLogger.d("response code - $responseCode")
                AppticsLogger.d(responseBody)
                // A non-JSON error page still yields a response, with status UNKNOWN_FAILURE.
                ApiResponse(responseBody)
            } catch (t: Exception) {
                AppticsLogger.e("ZennonixNetwork", t)
                // Connection-level failures are reported as an unknown host
                when (t) {
                    is SSLHandshakeException,
                    is UnknownHostException,
                    is SocketTimeoutException,
                    is ConnectException -> {
                        ApiResponse.unknownHost()
                    }
                    else -> {
                        // Only exceptions that are not connection-level are passed to logException
                        // in addition to the error log above.
                        AppticsLogger.logException(null, t)
                        ApiResponse.failure()
                    }
                }
            } finally {
                // Runs on both success and failure; connection is still null if the failure
                // happened before openConnection.
                connection?.disconnect()
            }
        }
    }
}
