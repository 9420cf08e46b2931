/*
 * Turns a raw JSON reply into a success flag, a ResponseStatus and a data object. The init block
 * parses rawResponse once. A result of "success" keeps the data object, and "failure" maps
 * error_code to a status. Null input, unparsable text or any other result becomes UNKNOWN_FAILURE.
 * The companion factories build responses without a body and then set status and success directly,
 * which HttpRequester uses when no reply was read.
 */
package network

import org.json.JSONObject

internal class ApiResponse(
    private val rawResponse: String? = null
) {
    /**
     * Stays an empty object unless a successful reply carried a data object, so callers never see
     * null here.
     */
    var data: JSONObject = JSONObject()
        private set
    var status: ResponseStatus = ResponseStatus.NONE
    var success: Boolean = false

    init {
        try {
            if (rawResponse != null) {
                val jsonObject = JSONObject(rawResponse)
                // optString yields an empty string when the key is absent, so such a reply falls
                // through to the final else branch.
                val result = jsonObject.optString("result")

                if (result == "success") {
                    success = true
                    status = ResponseStatus.SUCCESS
                    data = jsonObject.optJSONObject("data") ?: JSONObject()
                } else if (result == "failure") {
                    success = false

                    // For example {"result":"failure","error_code":"INVALID_TOKEN"} yields
                    // REFRESH_TOKEN_EXPIRED, while an absent or unlisted code gives
                    // UNKNOWN_FAILURE.
                    status = when (jsonObject.optString("error_code")) {
                        "INVALID_DATA" -> ResponseStatus.INVALID_DATA
                        "INVALID_UUID" -> ResponseStatus.INVALID_UUID
                        "INVALID_ATTEMPT" -> ResponseStatus.INVALID_ATTEMPT
                        "INVALID_TOKEN" -> ResponseStatus.REFRESH_TOKEN_EXPIRED
                        "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED" -> ResponseStatus.URL_THROTTLING_ERROR
                        "SESSION_TOKEN_EXPIRED" -> ResponseStatus.SESSION_TOKEN_EXPIRED
                        else -> ResponseStatus.UNKNOWN_FAILURE
                    }
                } else {
                    success = false
                    status = ResponseStatus.UNKNOWN_FAILURE
                }
            } else {
                success = false
                status = ResponseStatus.UNKNOWN_FAILURE
            }
        } catch (t: Exception) {
            success = false
            status = ResponseStatus.UNKNOWN_FAILURE
        }
    }

    companion object ApiResponseFactory {

        fun failure(): ApiResponse {
            // ApiResponse() runs init with null, which first sets UNKNOWN_FAILURE; apply then
            // overwrites status and success.
            return ApiResponse().apply {
                status = ResponseStatus.UNKNOWN_FAILURE
                success = false
            }
        }

        fun success(): ApiResponse {
            return ApiResponse().apply {
                status = ResponseStatus.SUCCESS
                success = true
            }
        }

        fun unknownHost(): ApiResponse {
            return ApiResponse().apply {
                status = ResponseStatus.UNKNOWN_HOST
                success = false
            }
        }

    }

    /**
     * NONE is only the initial value, because init assigns a status on every path.
     */
    enum class ResponseStatus {
        NONE,
        SUCCESS,
        UNKNOWN_HOST,
        UNKNOWN_FAILURE,
        URL_THROTTLING_ERROR,
        SESSION_TOKEN_EXPIRED,
        REFRESH_TOKEN_EXPIRED,
        INVALID_UUID,
        INVALID_DATA,
        INVALID_ATTEMPT
    }
}
