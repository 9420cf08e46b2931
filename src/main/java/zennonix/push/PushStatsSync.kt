/*
 * Keeps the server in step with this device's push token and uploads locally stored notification
 * delivery stats. On app foreground or background, a previously saved token status is re-sent
 * through syncNotificationStatus, which registers the token unless the server already accepted it
 * for the same tracking type. syncPushStats prunes old stats, groups the rest by device row and
 * anonymity, and posts each group through sendStatsBatch, which then deletes or flags the rows.
 * The token status is kept as JSON in SharedPreferences under "nf_status", and each sync path has
 * its own mutex.
 */
package zennonix.push

import android.content.Context
import android.content.SharedPreferences
import app.session2.AppLifecycleListener
import app.session2.DeviceManager
import app.session2.DeviceTrackingState
import app.storage.ZennonixDBWrapper
import com.zoho.zennonix.core.createCompressedJwt
import com.zoho.zennonix.core.getProcessorId
import com.zoho.zennonix.core.getSessionId
import com.zoho.zennonix.core.isNetworkConnected
import com.zoho.zennonix.core.runWithRetry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import logging.AppticsLogger
import network.ApiRequestFactory
import network.ApiResponse
import network.AuthProtocol
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

class PushStatsSync(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val zennonixDBWrapper: ZennonixDBWrapper,
    private val zennonixDeviceManager: DeviceManager,
    private val zennonixDeviceTrackingState: DeviceTrackingState,
    private val zennonixAuthProtocol: AuthProtocol,
    private var workerDispatcher: CoroutineDispatcher = Dispatchers.IO
) : NotificationRegistrar, AppLifecycleListener {
    /**
     * Passed to deleteExceedingLimit after the seven-day age pruning.
     */
    private val retentionLimit = 3
    /**
     * Caps how many device and anonymity groups one syncPushStats call uploads; the rest wait for
     * a later call.
     */
    private val batchLimit = 3
    private val nfStatusMutex = Mutex()
    private val statsMutex = Mutex()

    init {
        // Registering here is what makes onAppForeground and onAppBackground fire.
        zennonixDeviceTrackingState.addListener(this)
    }

    override fun onAppForeground() {
        // Only a status saved earlier starts a sync, so nothing happens until a token status has
        // been stored; the launched job belongs to a fresh scope and is not cancelled with any
        // lifecycle.
        loadNfStatus()?.let { state ->
            CoroutineScope(Dispatchers.IO).launch {
                syncNotificationStatus(state.nfId)
            }
        }
    }

    override fun onAppBackground() {
        loadNfStatus()?.let { state ->
            CoroutineScope(Dispatchers.IO).launch {
                syncNotificationStatus(state.nfId)
            }
        }
    }

    override suspend fun syncPushStats() = withContext(workerDispatcher) {
        // A second caller returns at once instead of waiting for the lock, so uploads are not
        // queued twice.
        if (statsMutex.isLocked) {
            AppticsLogger.log("Zennonix Push: Push stats sync is running already")
            return@withContext
        }
        statsMutex.withLock {
            // Clean up stats older than seven days before syncing
            val retentionThreshold = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }.timeInMillis
            zennonixDBWrapper.runWithRetry { db ->
                db.pushStatsDao().deleteOlderThan(retentionThreshold)
                db.pushStatsDao().deleteExceedingLimit(retentionLimit)
            }

            // runWithRetry can yield null, which orEmpty turns into an empty list so the early
            // return below covers it.
            val stats = zennonixDBWrapper.runWithRetry { db ->
                db.pushStatsDao().getStats(0)
            }.orEmpty()

            if (stats.isEmpty()) return@withContext

            // Each request authenticates for one device row and carries either a userId or an
            // anonId, so stats must be split. For keys (5,false), (5,true), (7,false) and
            // (8,true), groupBy keeps first-seen order and take(3) sends only the first three.
            val groupedStats = stats.groupBy { stat -> Pair(stat.deviceRowId, stat.isAnon) }
            groupedStats.entries.take(batchLimit).forEach { (key, value) ->
                val (deviceRowId, isAnon) = key
                val statsArray = JSONArray()
                val statIds = mutableListOf<Int>()
                value.forEach { stat ->
                    statsArray.put(stat.statToJson())
                    statIds.add(stat.id)
                }
                if (statsArray.length() > 0) {
                    val statsJson = JSONObject().apply {
                        put("pnstats", statsArray)
                    }
                    // The response is ignored here because sendStatsBatch records the outcome in
                    // the database.
                    sendStatsBatch(statIds, deviceRowId, isAnon, statsJson)
                }
            }
        }
    }

    private suspend fun syncNotificationStatus(nfId: String) = withContext(workerDispatcher) {
        nfStatusMutex.withLock {
            // Read again inside the lock, since the caller's snapshot may be stale by now.
            val currentNfStatus = loadNfStatus()

            val nftype = if (zennonixDeviceTrackingState.isAnonymous()) NfType.ANON else NfType.WITH_ID
            // Skips only a clean status with the same token and type, so switching between
            // anonymous and identified tracking forces a new registration.
            if (currentNfStatus != null && !currentNfStatus.isDirty && currentNfStatus.nfId == nfId && currentNfStatus.type == nftype) return@withContext

            // Stays dirty until the server accepts the registration
            saveNfStatus(NfStatus(nfId, nftype, true))

            // Returning here or on no network leaves the status dirty, so the next foreground or
            // background event retries.
            val deviceInfo = zennonixDeviceManager.getCurrentDeviceInfo() ?: return@withContext

            if (!context.isNetworkConnected()) return@withContext

            // The lambda's deviceInfo shadows the outer one and is what the request is built from.
            val response = zennonixAuthProtocol.withAuthentication(deviceInfo.rowId) { client, authToken, deviceInfo, _ ->
                val calculatedAuthToken = "Bearer $authToken"
                client.execute(
                    request = ApiRequestFactory.buildPushDeviceRegistrationRequest(
                        calculatedAuthToken,
                        portalId = deviceInfo.portalId,
                        orgId = deviceInfo.orgId,
                        deviceToken = nfId,
                        userId = if (nftype == NfType.WITH_ID) deviceInfo.userId else null,
                        anonId = if (nftype == NfType.ANON) deviceInfo.anonId else null,
                        sessionId = getSessionId(),
                        processorId = getProcessorId(),
                        bundleId = deviceInfo.bundleId,
                        bundleVersion = deviceInfo.bundleVersion
                    )
                )
            }

            // Only a successful response clears the dirty flag; a failure leaves it for retry.
            if (response.isSuccess())
                saveNfStatus(NfStatus(nfId, nftype, false))
        }

    }

    /**
     * Yields null when the key is absent or the stored JSON cannot be parsed.
     */
    private fun loadNfStatus() = NfStatus.parse(preferences.getString("nf_status", null))

    private suspend fun sendStatsBatch(statIds: List<Int>, deviceRowId: Int, isAnon: Boolean, statsJson: JSONObject): ApiResponse {
        // The offline path returns before the database update, so these stats are neither deleted
        // nor marked failed.
        if (!context.isNetworkConnected()) return ApiResponse.factory.failure()

        val response = try {
            zennonixAuthProtocol.withAuthentication(deviceRowId) { client, authToken, deviceInfo, _ ->
                statsJson.put("meta", deviceInfo.meta!!)
                val payload = createCompressedJwt(context, statsJson.toString())

                val calculatedAuthToken = "Bearer $authToken"
                client.execute(
                    request = ApiRequestFactory.buildSendStatsRequest(
                        authToken = calculatedAuthToken,
                        portalId = deviceInfo.portalId,
                        orgId = deviceInfo.orgId,
                        payload = payload,
                        userId = if (!isAnon) deviceInfo.userId else null,
                        anonId = if (isAnon) deviceInfo.anonId else null,
                        sessionId = getSessionId(),
                        processorId = getProcessorId(),
                        bundleId = deviceInfo.bundleId,
                        bundleVersion = deviceInfo.bundleVersion
                    )
                )
            }
        } catch (e: Throwable) {
            // Any throwable, including one from the non-null assertion on meta, becomes a failure
            // response so the rows still get marked below.
            AppticsLogger.error("Error while syncing push stats", e)
            ApiResponse.factory.failure()
        }

        // Sent rows are removed on success; on failure the same ids are flagged through
        // markSyncFailed.
        zennonixDBWrapper.runWithRetry { db ->
            if (response.isSuccess())
                db.pushStatsDao().deleteStats(statIds)
            else
                db.pushStatsDao().markSyncFailed(statIds)
        }
        return response
    }

    /**
     * A null status writes nothing; apply persists asynchronously.
     */
    private fun saveNfStatus(status: NfStatus?) = status?.let {
        preferences.edit().putString("nf_status", status.toString()).apply()
    }

    /**
     * Keys here are the field names the stats payload uses under "pnstats".
     */
    private fun NotificationStat.statToJson(): JSONObject {
        return JSONObject().apply {
            put("notificationid", notificationId)
            put("timestamp", timestamp)
            put("status", status)
        }
    }

    enum class NfType { WITH_ID, ANON }

    /**
     * isDirty true means the server has not yet confirmed a registration for this token and type.
     */
    class NfStatus(val nfId: String, val type: NfType, val isDirty: Boolean) {
        companion object {
            fun parse(json: String?): NfStatus? {
                if (json == null) return null
                return try {
                    // A missing key, wrong value type or unknown enum name throws and is mapped to
                    // null.
                    val obj = JSONObject(json)
                    NfStatus(
                        obj.getString("nfId"),
                        NfType.valueOf(obj.getString("type")),
                        obj.getBoolean("isDirty")
                    )
                } catch (e: Exception) {
                    null
                }
            }
        }

        /**
         * Value equality over all three fields, matching hashCode below.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NfStatus) return false

            if (nfId != other.nfId) return false
            if (type != other.type) return false
            if (isDirty != other.isDirty) return false

            return true
        }

        override fun hashCode(): Int {
            var result = nfId.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + (if (isDirty) 1 else 0)
            return result
        }

        /**
         * Produces the same keys parse reads, so saved statuses round-trip through preferences.
         */
        override fun toString(): String {
            return JSONObject().apply {
                put("type", type.name)
                put("isDirty", isDirty)
                put("nfId", nfId)
            }.toString()
        }

    }
}
