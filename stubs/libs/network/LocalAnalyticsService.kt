/*
 * Stand-in for the analytics service (the library's /sdk and /hsdk endpoints). It receives each
 * request in-process instead of over HTTP and keeps it in memory. It issues bearer tokens and
 * refuses requests that carry none of its tokens, stores what it receives, and answers
 * getupdates from the updates it holds (set through publishUpdates, for example the app update
 * and remote config entries).
 */
package network

import org.json.JSONObject
import java.util.UUID

internal class LocalAnalyticsService : ApiCaller {

    /**
     * One received request: its path below the service address, query, headers and body.
     */
    class Received(val path: String, val query: String?, val headers: Map<String, String>, val body: String?)

    private val tokens = HashSet<String>()
    private var updates = JSONObject()
    val received = ArrayList<Received>()

    fun publishUpdates(updates: JSONObject) {
        this.updates = updates
    }

    override suspend fun send(health: Boolean, request: ApiRequest): ApiResponse = receive(request)

    @Synchronized
    private fun receive(request: ApiRequest): ApiResponse {
        val headers = request.headers.orEmpty()
        received.add(Received(request.url.path, request.url.query, HashMap(headers), request.body))
        val path = request.url.path
        if (path.endsWith("/app/bearertoken")) {
            val token = UUID.randomUUID().toString()
            tokens.add(token)
            return ApiResponse(success(JSONObject().put("token", token)))
        }
        val token = headers["Authorization"]?.removePrefix("Bearer ")
        if (token == null || token !in tokens) {
            return ApiResponse(JSONObject().put("result", "failure").put("error_code", "INVALID_TOKEN").toString())
        }
        return when {
            path.endsWith("/getupdates") -> ApiResponse(success(updates))
            path.endsWith("/feedback/add") -> ApiResponse(success(JSONObject().put("feedid", received.size)))
            else -> ApiResponse(success(JSONObject()))
        }
    }

    private fun success(data: JSONObject) = JSONObject().put("result", "success").put("data", data).toString()
}
