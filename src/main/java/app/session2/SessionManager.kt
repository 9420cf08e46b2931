package app.session2

import android.content.Context
import android.content.SharedPreferences
import app.zennonix.user.UserData
import app.migration.MigrationHelper
import app.session.JwtManager
import app.storage.ZennonixDBWrapper
import com.zoho.zennonix.core.*
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import network.ApiCaller
import network.ApiRequestFactory
import network.ApiResponse
import network.ApiResponse.ResponseStatus
import java.util.UUID

class SessionManager(
    private val context: Context,
    private val zennonixNetwork: ApiCaller,
    private val zennonixDb: ZennonixDBWrapper,
    private val zennonixJwtManager: JwtManager,
    private val trackingState: DeviceTrackingState,
    private val migration: MigrationHelper,
    private val preferences: SharedPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : DeviceManager {

    /**
     * Holds the current device session ID.
     * Initialized to -1, which signifies that the device session has not yet been created.
     * This value is updated once the session is successfully created and persisted.
     */
    private var status: Int = -1

    /**
     * [syncMutex] serializes [checkSessionExpiry] calls.
     * [fetchMutex] guards [fetchSessionInfo], [fetchSessionById] and [startMigration],
     * so that only one of them accesses the stored session at a time.
     */
    private val syncMutex = Mutex()
    private val fetchMutex = Mutex()

    /**
     * Collects device metadata.
     */
    private fun collectDeviceInfo(context: Context): DeviceInfo {
        val randomId = getOrCreateRandomId()
        val deviceName = getDeviceName()
        val deviceType = getDeviceType(context).value
        val appVersionCode = getVersionCode(context)
        val appVersionName = getVersionName(context)
        val netWorkOperator = getNetworkOperator(context)
        val timeZone = getTimeZoneId(context)
        val ram = getTotalMemory(context)
        val storage = getTotalStorage()
        val height = getDisplayMetrics2(context).heightPixels.toString()
        val width = getDisplayMetrics2(context).widthPixels.toString()
        val orgId = getOrgId(context)
        val appId = getAppId(context)
        val authKey = getAuthKey(context)
        val userKey = getUserKey(context)
        val ecProcessorPK = getPublicKey(context)
        val ec = getEcKey(context)
        val deviceKey = getDeviceKey(context)
        val processorC = getApiKey(context)
        val sdkVersion = getSdkVersion()

        return DeviceInfo(
            randomId,
            deviceName,
            deviceType,
            appVersionName,
            appVersionCode,
            netWorkOperator,
            timeZone,
            ram,
            storage,
            sdkVersion,
            width,
            height,
            orgId,
            appId,
            deviceKey,
            processorC,
            authKey,
            userKey,
            ecProcessorPK,
            ec
        )
    }

    /**
     * Registers a device with the backend service using the provided device information.
     * The device data is serialized to JSON, wrapped in a JWT and sent in a device add request.
     * On a successful API response, tracking is disabled and the response is applied to the device.
     *
     * @param deviceInfo The device metadata to be sent to the backend.
     * @param token The bearer token for authorizing the device registration.
     * @return The API response, or a failure response when the request could not be made.
     */
    private suspend fun registerDevice(
        deviceInfo: DeviceInfo,
        token: String,
        isAnon: Boolean = false,
        updateEmail: Boolean = false
    ): ApiResponse = withContext(Dispatchers.IO) {
        // Any exception while building or sending the request is turned into a generic failure
        // response instead of being thrown.
        val response = runCatching {
            val data = deviceInfo.getDeviceRegistrationBodyJson().toString()
            val jwt = createJwt(context, data)
            val request = ApiRequestFactory.instance.buildDeviceAddRequest(
                bearerToken = "Bearer $token",
                deviceId = deviceInfo.getDeviceId(),
                deviceKey = deviceInfo.getDeviceKey(),
                signature = buildSignature(context, deviceInfo.getPublicKey()),
                isForced = updateEmail && !isAnon,
                sessionCount = trackingState.getSessionCount().toString(),
                email = if (!isAnon && !updateEmail) null else deviceInfo.getToken(),
                jwt = jwt,
                sessionId = getSessionId(),
                processorC = getProcessorC(),
                ecProcessorKey = getApiKey(context),
                authKey = getOrgId(context)
            )
            zennonixNetwork.send(requestJson = request)
        }.getOrNull()
            ?: return@withContext ApiResponse.failure()
        if (response.isSuccess) {
            // After a successful registration tracking is switched off and the response fields are
            // copied into deviceInfo. The last argument tells applyResponse whether the call was
            // not anonymous.
            trackingState.setTrackingEnabled(false)
            deviceInfo.applyResponse(response.data, !isAnon)
        }
        return@withContext response
    }

    /**
     * This builds the same record as collectDeviceInfo, but the given token takes the randomId
     * slot and an explicit device id is set.
     */
    private fun buildDeviceRecord(
        context: Context,
        token: String,
        deviceId: String
    ): DeviceInfo {
        val deviceName = getDeviceName()
        val deviceType = getDeviceType(context).value
        val appVersionCode = getVersionCode(context)
        val appVersionName = getVersionName(context)
        val netWorkOperator = getNetworkOperator(context)
        val timeZone = getTimeZoneId(context)
        val ram = getTotalMemory(context)
        val storage = getTotalStorage()
        val height = getDisplayMetrics2(context).heightPixels.toString()
        val width = getDisplayMetrics2(context).widthPixels.toString()
        val orgId = getOrgId(context)
        val appId = getAppId(context)
        val authKey = getAuthKey(context)
        val userKey = getUserKey(context)
        val ecProcessorPK = getPublicKey(context)
        val ec = getEcKey(context)
        val deviceKey = getDeviceKey(context)
        val processorC = getApiKey(context)
        val sdkVersion = getSdkVersion()

        val deviceInfo = DeviceInfo(
            token,
            deviceName,
            deviceType,
            appVersionName,
            appVersionCode,
            netWorkOperator,
            timeZone,
            ram,
            storage,
            sdkVersion,
            width,
            height,
            orgId,
            appId,
            deviceKey,
            processorC,
            authKey,
            userKey,
            ecProcessorPK,
            ec
        )
        deviceInfo.setDeviceId(deviceId)
        return deviceInfo
    }

    private suspend fun updateDevice(
        deviceInfo: DeviceInfo,
        token: String
    ): ApiResponse = withContext(Dispatchers.IO) {
        // Exceptions are turned into a failure response. Unlike registerDevice, a success here
        // changes no state.
        val response = runCatching {
            val data = deviceInfo.getDeviceRegistrationBodyJson().toString()
            val jwt = createJwt(context, data)
            val request = ApiRequestFactory.instance.buildAnonDeviceUpdateRequest(
                bearerToken = "Bearer $token",
                deviceId = deviceInfo.getDeviceId(),
                deviceKey = deviceInfo.getDeviceKey(),
                anonToken = deviceInfo.getAnonToken(),
                jwt = jwt,
                sessionId = getSessionId(),
                processorC = getProcessorC(),
                ecProcessorKey = getApiKey(context),
                authKey = getOrgId(context)
            )
            zennonixNetwork.send(requestJson = request)
        }.getOrNull()
            ?: return@withContext ApiResponse.failure()
        return@withContext response
    }

    /**
     * Saves the given [deviceInfo] to the local database.
     *
     * @param deviceInfo The device information object to be saved.
     * @return The row ID of the inserted item, or `null`.
     */
    private suspend fun saveDeviceInfo(deviceInfo: DeviceInfo) = withContext(dispatcher) {
        zennonixDb.runWithRetry { db ->
            db.deviceInfoDao().insert(deviceInfo)
        }
    }

    private suspend fun queryDatabase() = zennonixDb.runWithRetry { db -> db.deviceInfoDao().getDeviceInfo() }

    /**
     * Retrieves or creates a unique random identifier for the app installation.
     * The ID is stored in SharedPreferences under the key `"randomId"`. If it does not exist,
     * a new UUID is generated and saved for future use.
     *
     * @return A unique identifier string used to distinguish this app instance.
     */
    private fun getOrCreateRandomId(): String {
        // The id is created once and then reused, so collected device info stays equal across
        // launches unless other fields change.
        return preferences.getString("randomId", null) ?: run {
            val newId = UUID.randomUUID().toString()
            // apply writes asynchronously, but the new id is returned at once, so the caller does
            // not wait for the write.
            preferences.edit().putString("randomId", newId).apply()
            newId
        }
    }

    /**
     * Attempts to migrate data from old SDK into the new SDK.
     */
    private suspend fun migrateLegacyData() = withContext(Dispatchers.IO) {
        // getLegacyDeviceData returns null when there is no legacy data, and nothing is inserted.
        // completeMigration still runs in either case.
        migration.getLegacyDeviceData()?.let { data ->
            val deviceInfo = buildDeviceRecord(
                context,
                data.first, data.second
            )
            deviceInfo.setRegistered(true)
            deviceInfo.setVerified(true)
            deviceInfo.setSessionToken(true)
            // The legacy device is registered with an empty token and time 0, which leaves only
            // the key stored for later fetches.
            zennonixJwtManager.refreshToken(data.second, "", 0)
            zennonixDb.runWithRetry { db ->
                db.deviceInfoDao().insert(deviceInfo)
            }
            migration.getLegacyUserData()?.let { user ->
                trackingState.setTrackingStatus(user.third.toInt())
                // A user row is written only when both the id and the token exist. The name is set
                // to empty.
                if (user.first != null && user.second != null) {
                    val userData = UserData(user.first!!, getOrgId(context), true).apply {
                        setName("")
                        setToken(user.second!!)
                        setVerified(true)
                    }
                    zennonixJwtManager.linkUser(data.second, user.second!!, "")
                    // Inserting userData
                    zennonixDb.runWithRetry { db ->
                        db.userDao().insert(userData)
                    }
                }
            }
        }
        migration.completeMigration()
    }

    /**
     * Fetches the current session information from the database.
     * This function acquires a lock using [fetchMutex] to ensure that
     * only one fetch operation occurs at a time, preventing race conditions.
     */
    override suspend fun fetchSessionInfo(): DeviceInfo? = withContext(dispatcher) {
        // Two reads under fetchMutex cannot overlap with startMigration rewriting the record.
        fetchMutex.withLock {
            zennonixDb.runWithRetry { it.deviceInfoDao().getDeviceInfo() }
        }
    }

    /**
     * A sessionType of 0 means the stored session is used. Any other value is treated as a session
     * row id. A SESSION_TOKEN_EXPIRED response leads to one more attempt with the token fetch
     * forced.
     */
    override suspend fun checkSessionExpiry(sessionType: Int): ApiResponse = withContext(dispatcher) {
        syncMutex.withLock {
            var retryId = sessionType
            if (sessionType == 0) {
                val deviceInfo: DeviceInfo
                // This takes fetchMutex inside syncMutex. startMigration holds fetchMutex without
                // syncMutex, so the lock order stays one way.
                fetchSessionInfo().also {
                    // With no stored session there is nothing to refresh, and no network call is
                    // made.
                    if (it == null) return@withLock ApiResponse.failure()
                    deviceInfo = it
                }
                retryId = deviceInfo.getSessionId()
                val response = refreshSession(retryId, false)
                if (response.status != ResponseStatus.SESSION_TOKEN_EXPIRED) {
                    return@withLock response
                }
            } else {
                val response = refreshSession(sessionType, false)
                if (response.status != ResponseStatus.SESSION_TOKEN_EXPIRED) {
                    return@withLock response
                }
            }
            //Try for new session token
            return@withLock refreshSession(retryId, true)
        }
    }

    override suspend fun fetchSessionById(sessionId: Int): DeviceInfo? = withContext(dispatcher) {
        fetchMutex.withLock {
            zennonixDb.runWithRetry { db -> db.deviceInfoDao().getDeviceInfoById(sessionId) }
        }
    }

    private suspend fun refreshSession(sessionId: Int, force: Boolean = false): ApiResponse = withContext(dispatcher) {
        // This reads the database directly rather than through fetchSessionById, because the
        // caller already holds syncMutex and fetchSessionById would take fetchMutex as well.
        val deviceInfo = zennonixDb.runWithRetry { it.deviceInfoDao().getDeviceInfoById(sessionId) }
            ?: return@withContext ApiResponse.failure()
        // Either token being empty means the device has not been fully registered yet, so a fresh
        // device add request is sent before anything else.
        if (deviceInfo.getToken().isEmpty() || deviceInfo.getAnonToken().isEmpty()) {
            if (!isNetworkConnected(context)) return@withContext ApiResponse.failure()
            // This is captured before registerDevice runs, because applyResponse may replace the
            // token on the same deviceInfo object.
            val previousToken = deviceInfo.getToken()
            val token = zennonixJwtManager.fetchToken(deviceInfo.getToken(), forceApiCall = force)
                ?: return@withContext ApiResponse.failure()
            val currentTime = getCurrentTime()
            // The updateEmail flag is true when a device token already exists. That makes isForced
            // true and attaches the token as the email field. A first registration sends neither.
            val response = registerDevice(
                deviceInfo,
                token,
                false,
                deviceInfo.getToken() != ""
            )
            if (!response.isSuccess) return@withContext response
            val jsonResponse = response.data
            val tokenWithDevicePrivilege: String = jsonResponse.optString("token")
            val anonToken: String = jsonResponse.optString("anon_token")
            val anonTokenExpiryTime: Long = jsonResponse.optLong("time")
            val deviceidAfterUpdate: String = jsonResponse.optString("deviceid")

            if (tokenWithDevicePrivilege.isNotEmpty()) {
                // deviceInfo.getToken() is read after registerDevice, so it can already hold the
                // value applied from the response.
                zennonixJwtManager.refreshToken(deviceInfo.getToken(), tokenWithDevicePrivilege, currentTime)
            } else if (deviceidAfterUpdate.isNotEmpty() && previousToken.isNotEmpty()) {
                // Reuse the token stored for the previous device id
                zennonixJwtManager.findJwt(previousToken)?.let { jwt ->
                    zennonixJwtManager.refreshToken(deviceInfo.getToken(), jwt.getToken(), currentTime)
                }
            }
            // A zero expiry is treated like a missing anon token, and no anon verification is
            // done.
            if (anonToken.isNotEmpty() && anonTokenExpiryTime != 0L) {
                zennonixJwtManager.verifyAnon(
                    deviceInfo.getAnonToken(),
                    anonToken,
                    currentTime,
                    deviceInfo.getToken(),
                    anonTokenExpiryTime
                )
            }
            // Both flags are cleared only after a successful registration, so the stored record no
            // longer asks to be registered or verified again.
            deviceInfo.setVerified(false)
            deviceInfo.setRegistered(false)
            zennonixDb.runWithRetry { it.deviceInfoDao().update(deviceInfo) }
            return@withContext response
        } else if (deviceInfo.isRegistered()) {
            val token = zennonixJwtManager.fetchToken(deviceInfo.getToken(), forceApiCall = force)
                ?: return@withContext ApiResponse.failure()
            val response = registerDevice(
                deviceInfo,
                token,
                true,
                false
            )
            if (!response.isSuccess) return@withContext response
            deviceInfo.setVerified(false)
            zennonixDb.runWithRetry { it.deviceInfoDao().update(deviceInfo) }
        }
        // Every path that did not return early ends here. A record that is not logged in gets
        // unauthorized, and the anon update is never sent.
        if (!deviceInfo.isLoggedIn()) return@withContext ApiResponse.unauthorized()
        val token = zennonixJwtManager.fetchToken(deviceInfo.getAnonToken(), forceApiCall = force)
            ?: return@withContext ApiResponse.failure()
        val response = updateDevice(deviceInfo, token)
        if (response.isSuccess) {
            // Registered is cleared only after the anon update succeeds. On failure the stored
            // record is left untouched.
            deviceInfo.setRegistered(false)
            zennonixDb.runWithRetry { it.deviceInfoDao().update(deviceInfo) }
        }
        return@withContext response
    }

    /**
     * This is fire and forget on a new scope, so callers cannot await it, and getStatus may return
     * -1 until it finishes.
     */
    override fun startMigration() {
        CoroutineScope(dispatcher).launch {
            fetchMutex.withLock {
                // Legacy migration runs at most once per install. The flag is written with commit
                // so it is persisted before the database comparison below.
                if (!preferences.getBoolean("isMigratedFromOldSDK", false)) {
                    migrateLegacyData()
                    preferences.edit().putBoolean("isMigratedFromOldSDK", true).commit()
                }
                val collectedInfo: DeviceInfo
                collectDeviceInfo(context).also { collectedInfo = it }

                // Check for changes in collected data and the data from DB
                val persistedData = queryDatabase()
                // This depends on DeviceInfo equality. An unchanged record only restores the
                // session id, while any difference writes a new row.
                if (persistedData != null && collectedInfo == persistedData) {
                    setStatus(persistedData.getSessionId())
                } else {
                    // some data has been changed and we have to save it in db
                    collectedInfo.apply {
                        setRegistered(true)
                        setVerified(true)
                    }
                    // The session restarts when the session token or session device id differs
                    // from the stored record.
                    if (persistedData != null &&
                        (persistedData.getSessionToken() != collectedInfo.getSessionToken() ||
                                persistedData.getSessionDeviceId() != collectedInfo.getSessionDeviceId())
                    ) {
                        ZennonixModule.ZennonixSettings.setSessionStarted(false)
                    }
                    // The stored token is carried into the device id and the anon token is carried
                    // over, so a data change does not lose the registration identity. With no
                    // stored record both become empty, which makes refreshSession register again.
                    collectedInfo.setDeviceId(persistedData?.getToken() ?: "")
                    collectedInfo.setAnonToken(persistedData?.getAnonToken() ?: "")
                    // The row id returned by insert becomes the session id. A null result leaves
                    // status unchanged.
                    saveDeviceInfo(collectedInfo)?.let { saveStatus -> setStatus(saveStatus.toInt()) }
                }
            }
        }
    }

    /**
     * Gets the current device session ID.
     *
     * @return The current session ID, or -1 if no session has been stored yet.
     */
    override fun getStatus(): Int {
        return status
    }

    /**
     * Sets the current session ID.
     *
     * @param sessionID The session ID to set.
     */
    fun setStatus(sessionID: Int) {
        status = sessionID
    }
}
