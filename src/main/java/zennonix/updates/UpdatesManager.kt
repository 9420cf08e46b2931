/*
 * Keeps module data in sync with the server. refreshUpdates throttles, resets a stored flag time
 * when a full fetch is needed, builds an UpdatesFetchRequest and hands the response to
 * publishResults. publishResults applies server settings, merges per-module JSON into a cached
 * copy in SharedPreferences, and pushes each module's object, a cached fallback or null to its
 * flow. A mutex serialises refreshes, lastCheckTime drives the throttle, and the initialized flag
 * limits the offline and failure fallbacks to the time before the first publish.
 */
package zennonix.updates

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import app.zennonix.user.UpdateListener
import app.zennonix.user.UserData
import app.zennonix.user.UserSyncService
import app.logging.ZennonixLogger
import app.recording.ScreenRecordingEvents
import app.recording.ZaqData
import app.session2.DeviceManager
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.core.getCurrentTimeMillis
import com.zoho.zennonix.core.getDeviceLocale
import com.zoho.zennonix.core.getVersionName
import com.zoho.zennonix.core.isNetworkConnected
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import network.ApiResponse
import network.AuthProtocol
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class UpdatesManager(
    internal val context: Context,
    private val preferences: SharedPreferences,
    private val zennonixDeviceManager: DeviceManager,
    private val zennonixAuthProtocol: AuthProtocol,
    private val zennonixUserManager: UserSyncService,
    private val screenRecordingEventBus: ScreenRecordingEvents,
    private val workerDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ZennonixModuleUpdates, UpdateListener {

    /**
     * Held for the whole check-build-send-publish sequence. A concurrent refresh waits here and
     * then meets the throttle if the first one succeeded.
     */
    private val mutex = Mutex()
    /**
     * False until publishResults first runs. While it is false, the offline, missing-device and
     * failed-response paths still publish, so the flows get an initial value.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * replay = 1 lets a collector that subscribes later still receive the latest rating JSON or
     * null.
     */
    val rateUsEvents = MutableSharedFlow<JSONObject?>(replay = 1)
    /**
     * Fed with postValue because publishing runs on the worker dispatcher; several posts before
     * the main thread runs deliver only the last one.
     */
    val updatesFlow = MutableLiveData<JSONObject?>()
    val remoteConfigFlow = MutableLiveData<JSONObject?>()
    val crossPromoFlow = MutableLiveData<JSONObject?>()

    private var lastCheckTime: Long = 0

    init {
        // Registers this manager so the user service can call onComplete, which starts a forced
        // refresh.
        zennonixUserManager.addListener(this)
    }

    /**
     * When offline, no request is made. The first such call still publishes an empty response,
     * which also sets initialized; later offline calls publish nothing.
     */
    override suspend fun refreshUpdates(force: Boolean) {
        if (!context.isNetworkConnected()) {
            if (!initialized.get()) {
                publishResults(ApiResponse.factory.empty(), emptyList(), "", 0L, zennonixUserManager.getCurrentUser())
            }
            return
        }
        withContext(workerDispatcher) {
            mutex.withLock {
                // Throttle: skip when the last successful fetch was less than 15 seconds ago.
                if (lastCheckTime != 0L && getCurrentTimeMillis() - lastCheckTime < 15_000L) return@withLock
                // The throttle is checked before force. For example, a success at 100000 ms and a
                // forced call at 110000 ms differ by 10000 < 15000, so the call returns without
                // resetting anything.
                if (force) saveFlagTime(0L)

                // Id 4 is always sent first. Then, in this fixed order, each of the four module
                // types that has a configured id adds it.
                val moduleIds = mutableListOf<Int>()
                moduleIds.add(4)
                ZennonixModule.ZennonixSettings.getModuleId(ZennonixModule.ModuleType.IN_APP_RATING)
                    ?.toInt()?.let { moduleIds.add(it) }
                ZennonixModule.ZennonixSettings.getModuleId(ZennonixModule.ModuleType.REMOTE_CONFIG)
                    ?.toInt()?.let { moduleIds.add(it) }
                ZennonixModule.ZennonixSettings.getModuleId(ZennonixModule.ModuleType.IN_APP_UPDATE)
                    ?.toInt()?.let { moduleIds.add(it) }
                ZennonixModule.ZennonixSettings.getModuleId(ZennonixModule.ModuleType.CROSS_PROMOTION)
                    ?.toInt()?.let { moduleIds.add(it) }

                // A zero flag time requests a full response when modules, version or language changed.
                val previouslyFetchedIds = preferences.getString(PREF_UPDATES_FETCHED_FOR, "").orEmpty().split(",")
                // The stored comma-joined list is split, so each id is matched whole against the
                // stored ids.
                moduleIds.forEach { id ->
                    if (!previouslyFetchedIds.contains(id.toString())) saveFlagTime(0L)
                }
                // The id check above only catches additions: stored "4,7" with ids [4,7,9] resets
                // the flag time, while stored "4,7,9" with ids [4,7] does not. An app version
                // change also resets it.
                if (preferences.getString(PREF_UPDATES_FETCHED_VERSION, "") != context.getVersionName()) {
                    saveFlagTime(0L)
                }
                // The module locale wins over the device locale when it is set. The same string is
                // sent and later stored for the next comparison.
                val language = ZennonixModule.locale?.toString() ?: context.getDeviceLocale()
                if ((preferences.getString(PREF_UPDATES_LANG, "") ?: "") != language) saveFlagTime(0L)

                val userData = zennonixUserManager.getCurrentUser()
                // Without device info no request is built; before initialization an empty response
                // is still published.
                val deviceInfo = zennonixDeviceManager.getDeviceInfo() ?: run {
                    if (!initialized.get()) {
                        publishResults(ApiResponse.factory.empty(), emptyList(), "", 0L, userData)
                    }
                    return@withLock
                }
                // Taken before the call; on success publishResults saves it as the next flag time.
                val requestStartTime = getCurrentTimeMillis()
                // Every flag-time reset above must happen first, because the request reads the
                // flag time when it is built. apply() updates the in-memory preferences at once,
                // so the zero is visible.
                val request = UpdatesFetchRequest(this@UpdatesManager, userData, language, moduleIds)
                // The token and app info are supplied by the auth protocol for this app id; the
                // fourth lambda argument is ignored.
                val response = zennonixAuthProtocol.withAccessToken(deviceInfo.getAppId()) { caller, accessToken, appInfo, _ ->
                    request.buildRequest(caller, accessToken, appInfo)
                }
                // Only a success starts the throttle window, so after a failed fetch the next call
                // can retry at once.
                if (response.isSuccess()) lastCheckTime = getCurrentTimeMillis()

                publishResults(response, moduleIds, language, requestStartTime, userData)
            }
        }
    }

    override fun onComplete() {
        // Starts a new scope on the worker dispatcher because this callback cannot suspend. The
        // forced refresh still obeys the throttle.
        CoroutineScope(workerDispatcher).launch {
            refreshUpdates(true)
        }
    }

    internal fun readFlagTime(): Long = preferences.getLong(PREF_GET_UPDATES_FLAG_TIME, 0L)

    private fun saveFlagTime(flagTime: Long) {
        preferences.edit().putLong(PREF_GET_UPDATES_FLAG_TIME, flagTime).apply()
    }

    /**
     * Applies one fetch result and always sets initialized at the end. A non-success publishes
     * only before the first publish. In that case it emits nulls and restarts recording from
     * stored data; after that, failures leave every flow at its last value.
     */
    private fun publishResults(
        response: ApiResponse,
        moduleIds: List<Int>,
        language: String,
        flagTime: Long,
        userData: UserData?,
    ) {
        ZennonixLogger.log("ZennonixModuleUpdate: publishing results")
        if (response.isSuccess()) {
            ZennonixLogger.log("ZennonixModuleUpdate: publishing success response from network")
            // When no cache exists yet, the whole response becomes the cache. cachedInfo then
            // stays null for the rest of this call, so the per-module merges and the final write
            // are skipped.
            val cachedInfo = preferences.getString(PREF_UPDATES_INFO, null)?.let(::JSONObject)
            if (cachedInfo == null) {
                preferences.edit().putString(PREF_UPDATES_INFO, response.dataJson.toString()).apply()
            }

            // Records the request start time, the ids, the language and the app version this fetch
            // was made for; the next refresh compares against them.
            saveFlagTime(flagTime)
            preferences.edit()
                .putString(PREF_UPDATES_FETCHED_FOR, moduleIds.joinToString(","))
                .putString(PREF_UPDATES_LANG, language)
                .putString(PREF_UPDATES_FETCHED_VERSION, context.getVersionName())
                .apply()

            val dataJson = response.dataJson
            if (dataJson.has("timezone")) {
                ZennonixModule.ZennonixSettings.setTimeZone(dataJson.getString("timezone"))
            }
            if (dataJson.has("versionarchivestatus")) {
                ZennonixModule.ZennonixSettings.setVersionArchiveStatus(dataJson.getBoolean("versionarchivestatus"))
            }
            if (dataJson.has("errortracking")) {
                ZennonixModule.ZennonixSettings.setErrorTracking(dataJson.getBoolean("errortracking"))
            }
            // Runs in a separate coroutine on Dispatchers.Default, so it may finish after this
            // method returns.
            if (dataJson.has("customergrouptracking")) {
                val groupTracking = dataJson.getBoolean("customergrouptracking")
                CoroutineScope(Dispatchers.Default).launch {
                    zennonixUserManager.setCurrentUser(groupTracking, userData)
                }
            }
            if (dataJson.has("engagementtracking")) {
                ZennonixModule.ZennonixSettings.setEngagementTracking(dataJson.getBoolean("engagementtracking"))
            }
            // Only an explicit true builds a ZaqData from the three strings, stores it and hands
            // it to the recording bus. runCatching drops any failure, such as a missing string. A
            // missing or false flag removes the stored data.
            if (dataJson.has("quartzenabled") && dataJson.getBoolean("quartzenabled")) {
                runCatching {
                    val zaqData = ZaqData(
                        dataJson.getString("quartzworkspace"),
                        dataJson.getString("quartzdepartment"),
                        dataJson.getString("quartzdomain")
                    )
                    zaqData.setEnabled(ZennonixModule.ZennonixSettings.isTrackingEnabled())
                    preferences.edit().putString(PREF_ZAQ_DATA, zaqData.toJson()).apply()
                    screenRecordingEventBus.initRecording(zaqData)
                }
            } else {
                preferences.edit().remove(PREF_ZAQ_DATA).apply()
            }

            // Each module follows the same order: a fresh object is emitted and merged into the
            // cache; otherwise the cached object is emitted; otherwise null.
            if (dataJson.has(ZennonixModule.ModuleType.IN_APP_RATING.key)) {
                ZennonixLogger.log("ZennonixModuleUpdate: rateus key available in response")
                val rateUsJson = dataJson.getJSONObject(ZennonixModule.ModuleType.IN_APP_RATING.key)
                ZennonixLogger.log("ZennonixModuleUpdate: $rateUsJson")
                // tryEmit never suspends; its Boolean result is only logged.
                ZennonixLogger.log("ZennonixModuleUpdate: Tried emitting rateus json with result, ${rateUsEvents.tryEmit(rateUsJson)}")
                cachedInfo?.updateCachedEntry(ZennonixModule.ModuleType.IN_APP_RATING, rateUsJson)
            } else {
                ZennonixLogger.log("ZennonixModuleUpdate: rateus key not found in response")
                if (cachedInfo?.has(ZennonixModule.ModuleType.IN_APP_RATING.key) == true) {
                    ZennonixLogger.log("ZennonixModuleUpdate: rateus key is available in cached response")
                    ZennonixLogger.log("ZennonixModuleUpdate: Tried emitting rateus json with result, ${rateUsEvents.tryEmit(cachedInfo.getJSONObject(ZennonixModule.ModuleType.IN_APP_RATING.key))}")
                } else {
                    ZennonixLogger.log("ZennonixModuleUpdate: Emitting null")
                    ZennonixLogger.log("ZennonixModuleUpdate: Tried emitting rateus json with result, ${rateUsEvents.tryEmit(null)}")
                }
            }

            if (dataJson.has(ZennonixModule.ModuleType.IN_APP_UPDATE.key)) {
                val updatesJson = dataJson.getJSONObject(ZennonixModule.ModuleType.IN_APP_UPDATE.key)
                updatesFlow.postValue(updatesJson)
                cachedInfo?.updateCachedEntry(ZennonixModule.ModuleType.IN_APP_UPDATE, updatesJson)
            } else if (cachedInfo?.has(ZennonixModule.ModuleType.IN_APP_UPDATE.key) == true) {
                updatesFlow.postValue(cachedInfo.getJSONObject(ZennonixModule.ModuleType.IN_APP_UPDATE.key))
            } else {
                updatesFlow.postValue(null)
            }

            if (dataJson.has(ZennonixModule.ModuleType.REMOTE_CONFIG.key)) {
                val rcJson = dataJson.getJSONObject(ZennonixModule.ModuleType.REMOTE_CONFIG.key)
                remoteConfigFlow.postValue(rcJson)
                cachedInfo?.updateCachedEntry(ZennonixModule.ModuleType.REMOTE_CONFIG, rcJson)
            } else if (cachedInfo?.has(ZennonixModule.ModuleType.REMOTE_CONFIG.key) == true) {
                remoteConfigFlow.postValue(cachedInfo.getJSONObject(ZennonixModule.ModuleType.REMOTE_CONFIG.key))
            } else {
                remoteConfigFlow.postValue(null)
            }

            if (dataJson.has(ZennonixModule.ModuleType.CROSS_PROMOTION.key)) {
                val crossPromoJson = dataJson.getJSONObject(ZennonixModule.ModuleType.CROSS_PROMOTION.key)
                crossPromoFlow.postValue(crossPromoJson)
                cachedInfo?.updateCachedEntry(ZennonixModule.ModuleType.CROSS_PROMOTION, crossPromoJson)
            } else if (cachedInfo?.has("crosspromo") == true) {
                crossPromoFlow.postValue(cachedInfo.getJSONObject("crosspromo"))
            } else {
                crossPromoFlow.postValue(null)
            }

            // Writes back the cache after the merges above; this is skipped when the cache was
            // just created from this response.
            if (cachedInfo != null) {
                preferences.edit().putString(PREF_UPDATES_INFO, cachedInfo.toString()).apply()
            }
        } else if (!initialized.get()) {
            ZennonixLogger.log("ZennonixModuleUpdate: Emitting null")
            rateUsEvents.tryEmit(null)
            updatesFlow.postValue(null)
            remoteConfigFlow.postValue(null)
            crossPromoFlow.postValue(null)

            // Restarts recording from the last stored ZaqData even though this fetch failed; parse
            // failures are dropped.
            runCatching {
                preferences.getString(PREF_ZAQ_DATA, null)?.let { json ->
                    ZaqData.fromJson(json)?.let { zaqData ->
                        zaqData.setEnabled(ZennonixModule.ZennonixSettings.isTrackingEnabled())
                        screenRecordingEventBus.initRecording(zaqData)
                    }
                }
            }
        }
        initialized.set(true)
    }

    /**
     * Replaces one module's entry in the cached object; the caller writes the cache to preferences
     * afterwards.
     */
    private fun JSONObject.updateCachedEntry(
        moduleType: ZennonixModule.ModuleType,
        value: JSONObject,
    ) {
        remove(moduleType.key)
        put(moduleType.key, value)
    }

    /**
     * SharedPreferences keys. updatesFetchedFor holds the module ids joined with commas.
     */
    companion object {
        private const val PREF_UPDATES_INFO = "updatesInfo"
        private const val PREF_GET_UPDATES_FLAG_TIME = "getUpdatesFlagTime"
        private const val PREF_UPDATES_FETCHED_FOR = "updatesFetchedFor"
        private const val PREF_UPDATES_LANG = "updatesLang"
        private const val PREF_UPDATES_FETCHED_VERSION = "updatesFetchedVersion"
        private const val PREF_ZAQ_DATA = "zaqData"
    }
}
