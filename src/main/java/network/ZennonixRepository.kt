package network

import app.zennonix.user.UserData
import app.zennonix.user.UserSyncService
import app.session.JwtManager
import app.session2.DeviceInfo
import app.session2.DeviceManager
import app.storage.ZennonixResetter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class for accessing network functionalities
 */
internal class ZennonixRepository(
    private val network: NetworkHandler,
    private val jwtManager: JwtManager,
    private val deviceManager: DeviceManager,
    private val userManager: UserSyncService,
    private val resetManager: ZennonixResetter
) : AuthProtocol {

    /**
     * -1 marks an unset timestamp; all four timestamps and the user identifier must be set.
     */
    private fun hasRequiredFields(info: DeviceInfo): Boolean {
        return info.createdAt != -1L &&
               info.updatedAt != -1L &&
               info.getUserIdentifier().isNotEmpty() &&
               info.lastSessionAt != -1L &&
               info.sessionStartAt != -1L
    }

    /**
     * Single attempt with no device or user sync; every missing or incomplete input gives a
     * failure response.
     */
    override suspend fun sendSession(
        deviceRowId: Int,
        userRowId: Int,
        apiCall: suspend NetworkHandler.(deviceToken: String, deviceInfo: DeviceInfo, userData: UserData?) -> ApiResponse
    ): ApiResponse = withContext(Dispatchers.IO) {
        // Get the requested device info
        val deviceInfo = deviceManager.fetchDeviceInfo(deviceRowId) ?: return@withContext ApiResponse.getFailure()

        // Ensure device info is complete
        if (!hasRequiredFields(deviceInfo)) return@withContext ApiResponse.getFailure()

        // Get the requested user data
        val userData = if (userRowId == -1) null else {
            // A userRowId of -1 means no user, and the device identifier is used for the token.
            userManager.fetchUserByRowId(userRowId)
        }

        // If ID is present but emailId is empty, return failure
        if (userData != null && userData.emailId?.isEmpty() == true) return@withContext ApiResponse.getFailure()

        // If ID is present (not null or blank) but jpId is blank, return failure
        if (userData?.userId != null && userData.userId?.isNotBlank() == true && userData.jpId.isBlank()) return@withContext ApiResponse.getFailure()

        // Get device token using jwtManager
        val deviceId = if (userRowId == -1) deviceInfo.getDeviceIdentifier() else deviceInfo.getUserIdentifier()
        // forceRefresh is true here, unlike the first token request in sendSessionWithRetry.
        val deviceToken = jwtManager.getToken(deviceId, forceRefresh = true) ?: return@withContext ApiResponse.getFailure()

        apiCall(network, deviceToken, deviceInfo, userData)
    }

    /**
     * Order matters: the device is synced before the user, and the current device info is read
     * only after both syncs.
     */
    override suspend fun sendSessionWithRetry(
        deviceRowId: Int,
        userRowId: Int,
        apiCall: suspend NetworkHandler.(deviceToken: String, deviceInfo: DeviceInfo, userData: UserData?) -> ApiResponse
    ): ApiResponse = withContext(Dispatchers.IO) {
        // Get the requested device info
        val deviceInfo = deviceManager.fetchDeviceInfo(deviceRowId) ?: return@withContext ApiResponse.getFailure()

        // Sync device
        val deviceResponse = deviceManager.syncDevice()
        // A failed device sync is returned unchanged, and the user is not synced.
        if (!deviceResponse.isSuccess) return@withContext deviceResponse

        // If we have user data to sync, make sure it's synced
        val userData = if (userRowId != -1) {
            val response = userManager.syncUserWithRetry(userRowId)
            // A failed user sync is returned unchanged.
            if (!response.isSuccess) return@withContext response
            userManager.fetchUserByRowId(userRowId)
        } else null

        // Get the current (updated) device info
        val currentDeviceInfo = deviceManager.fetchCurrentDeviceInfo() ?: throw IllegalStateException("Zennonix current device info is null.")

        // Use the requested deviceInfo if it is complete, otherwise fall back to currentDeviceInfo
        val useDeviceInfo = if (hasRequiredFields(deviceInfo)) deviceInfo else currentDeviceInfo

        // Make sure we have the token in the updated device info
        if (useDeviceInfo.token == null) return@withContext ApiResponse.getFailure()

        // Get device token using jwtManager
        val deviceId = if (userRowId == -1) useDeviceInfo.getDeviceIdentifier() else useDeviceInfo.getUserIdentifier()
        // Requested without forceRefresh; an expired token is handled by the single retry below.
        val deviceToken = jwtManager.getToken(deviceId) ?: return@withContext ApiResponse.getFailure()

        // Make the API call
        val response = apiCall(network, deviceToken, useDeviceInfo, userData)

        if (!response.isSuccess) {
            // if response is INVALID_DATA or INVALID_ATTEMPT reset the stored data
            if (
                response.status == ApiResponse.ResponseStatus.INVALID_DATA ||
                response.status == ApiResponse.ResponseStatus.INVALID_ATTEMPT
            ) {
                // Stored data is reset, but the failed response is still returned without a retry.
                resetManager.reset()
            }
        }

        // If the API call succeeds or the error is not SESSION_TOKEN_EXPIRED, return as is
        if (response.isSuccess || response.status != ApiResponse.ResponseStatus.SESSION_TOKEN_EXPIRED) {
            // Only SESSION_TOKEN_EXPIRED leads to a retry, and only one.
            return@withContext response
        }

        // If we got SESSION_TOKEN_EXPIRED, retry with a new token
        val retryDeviceId = if (userRowId == -1) useDeviceInfo.getDeviceIdentifier() else useDeviceInfo.getUserIdentifier()
        // The retry passes userId = true. Its response is returned as is, with no reset and no
        // further retry.
        val newDeviceToken = jwtManager.getToken(retryDeviceId, userId = true) ?: return@withContext ApiResponse.getFailure()

        apiCall(network, newDeviceToken, useDeviceInfo, userData)
    }
}
