/*
 * One suspend call per request; the boolean selects health mode.
 */
package network

/**
 * Sends one request to the analytics service; health requests use short timeouts.
 */
internal interface ApiCaller {
    suspend fun send(health: Boolean, request: ApiRequest): ApiResponse
}
