/*
 * Sends stored crash and non-fatal records to the server and updates their database rows according
 * to each reply. There are two send paths. In the first, sendLatestCrash and sendNonFatalRows
 * launch on the scope, pick rows whose lastAttemptTimestamp has passed, mark them and hand them to
 * SendRequestJob; an INVALID_AUTH reply gets one retry that uses pre-fetched values. In the
 * second, the CrashCleanupQueries overrides walk stat groups under a mutex, pack each group's rows
 * into a JSON batch of at most maxBodyLength characters, and apply the reply. On both paths,
 * SendRequestJob asks the auth protocol to run a callback that bumps occurrence counts through
 * getLatestDetails, builds and sends the request, and records the attempt time. The shared
 * preferences keys lastExceptionsSyncedTime and isExceptionSyncBlocked throttle both batch loops.
 */
package app.crash

import android.content.Context
import app.zennonix.user.UserData
import app.logger.ZennonixLogger
import app.session2.DeviceInfo
import com.zoho.zennonix.core.ZennonixDB
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.core.getCurrentTimeMillis
import com.zoho.zennonix.core.getProcessorC
import com.zoho.zennonix.core.getSessionId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiCaller
import network.ApiRequestFactory
import network.ApiResponse
import org.json.JSONArray
import android.content.SharedPreferences
import app.zennonix.user.UserSyncService
import app.session2.DeviceManager
import app.session2.DeviceTrackingState
import app.storage.ZennonixDBWrapper
import com.zoho.zennonix.core.createCompressedJwt
import com.zoho.zennonix.core.runWithRetry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.AuthProtocol
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * Collaborators are held as constructor fields. workerDispatcher, which defaults to
 * Dispatchers.IO, is used only by the two CrashCleanupQueries sync entry points; every other
 * suspend step here switches to Dispatchers.IO directly.
 */
internal class CrashTracker(
    private val context: Context,
    private val db: DbProvider,
    private val scope: CoroutineScope,
    private val network: ApiCaller,
    private val payload: PayloadBuilder,
    private val authprotocol: AuthProtocolType,
    private val deviceInfo: DeviceProvider,
    private val user: UserProfileProvider,
    private val zennonixDB: ZennonixDBWrapper,
    private val zennonixAuthProtocol: AuthProtocol,
    private val zennonixDeviceManager: DeviceManager,
    private val zennonixUserManager: UserSyncService,
    private val zennonixDeviceTrackingState: DeviceTrackingState,
    private val preferences: SharedPreferences,
    private var workerDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CrashCleanupQueries {

    /**
     * Fire-and-forget: launches on the scope and returns at once. Device info is loaded before any
     * row is picked. The count from FetchCrashRowsJob is only logged and does not gate the send,
     * unlike in sendNonFatalRows.
     */
    fun sendLatestCrash() {
        scope.launch {
            try {
                ZennonixLogger.d("ZennonixCrashTracker - Send latest crash called.")
                ensureDeviceInfoLoaded()
                // The count comes from crashDao.countCrashStats inside a write transaction. It is
                // typed Any, so the Long check guards the log line.
                val crashCount = db.writeTransaction { zennonixDB -> FetchCrashRowsJob().runWithDatabase(zennonixDB) }
                if (crashCount is Long) {
                    ZennonixLogger.v("ZennonixCrashTracker - Saved Crashes Count: $crashCount")
                }
                // usePreFetchedVal false starts with makeNetworkRequestWithAuth. Both limits are
                // 1, so at most one CRASH row goes out per call.
                sendWithAuth(false, SEND_LATEST_CRASH_LIMIT, SEND_LATEST_CRASH_LIMIT, CrashType.CRASH)
            } catch (e: Exception) {
                ZennonixLogger.d("ZennonixCrashTracker - Exception at sendLatestCrash ${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Applies an existing reply to rows that were already sent. SyncNonFatalJob deletes them on
     * success; otherwise it bumps their failure counter and, for UNKNOWN_HOST, schedules
     * ResetAttemptsJob. This runs in its own launched coroutine, so the caller does not wait for
     * it.
     */
    fun sendNonFatal(
        status: ApiResponse,
        processedRowsIds: ArrayList<Any>
    ) {
        scope.launch {
            try {
                db.writeTransaction { zennonixDB ->
                    SyncNonFatalJob(status, processedRowsIds, this@CrashTracker).runWithDatabase(zennonixDB)
                }
            } catch (e: Exception) {
                ZennonixLogger.d("ZennonixCrashTracker - Exception at sendNonFatal ${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Although marked suspend, it only launches a new coroutine on the scope and returns. The
     * reset therefore runs in its own writeTransaction call, separate from the caller's
     * transaction.
     */
    private suspend fun retryNonFatalRows(processedRowsIds: ArrayList<Any>) {
        scope.launch {
            try {
                db.writeTransaction { zennonixDB ->
                    ResetAttemptsJob(processedRowsIds, this@CrashTracker).runWithDatabase(zennonixDB)
                }
            } catch (e: Exception) {
                ZennonixLogger.d("ZennonixCrashTracker - Exception at sendNonFatal_orUnknown ${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Reads the same countCrashStats value as sendLatestCrash, but here a Long above zero is
     * required before sending; zero or a non-Long result sends nothing. Device info is not loaded
     * first. One row is picked, and the auth protocol gets a batch size of 3.
     */
    fun sendNonFatalRows() {
        scope.launch {
            try {
                val nonFatalCount = db.writeTransaction { zennonixDB -> FetchCrashRowsJob().runWithDatabase(zennonixDB) }
                if (nonFatalCount is Long) {
                    ZennonixLogger.v("ZennonixCrashTracker - Saved NonFataCount: $nonFatalCount")
                }

                if (nonFatalCount is Long) {
                    if (nonFatalCount > 0) {
                        sendWithAuth(false, SEND_NONFATAL_LATEST_ROW_LIMIT, SEND_NONFATAL_COUNT_LIMIT, CrashType.NONFATAL)
                    }
                }
            } catch (e: Exception) {
                ZennonixLogger.d("ZennonixCrashTracker - Exception at sendNonFatalRows ${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Returns early without either step while isDeviceInfoFetched is true. Otherwise it
     * initializes the provider only when isInitialized reports false, then fetches data.
     */
    private suspend fun ensureDeviceInfoLoaded() {
        if (deviceInfo.isDeviceInfoFetched) return
        if (!deviceInfo.isInitialized()) {
            deviceInfo.initializeDeviceInfoProvider()
        }
        deviceInfo.fetchData()
    }

    /**
     * Picks rows, sends them, and on INVALID_AUTH from a first attempt calls itself once with
     * usePreFetchedVal true. That second call cannot recurse again because its flag is already
     * true. Each call re-runs fetchRowsNeedingAttempt, so the retry sends whatever rows qualify at
     * that moment.
     */
    private suspend fun sendWithAuth(
        usePreFetchedVal: Boolean,
        rowLimit: Int,
        batchSize: Int,
        crashType: CrashType
    ) {
        withContext(Dispatchers.IO) {
            try {
                val rows = fetchRowsNeedingAttempt(rowLimit, crashType)
                ZennonixLogger.d("ZennonixCrashTracker - Row count: ${rows.size}")
                // With no eligible rows no request is built, so no auth round trip happens.
                if (rows.isEmpty()) return@withContext

                val status = sendRequest(usePreFetchedVal, rowLimit, batchSize, crashType, rows)
                if (status.status == ApiResponse.ResponseStatus.INVALID_AUTH && usePreFetchedVal.not()) {
                    ZennonixLogger.d("ZennonixCrashTracker - Called \"sendWithAuth\" again due to Invalid auth status from \"sendWithAuth\"")
                    sendWithAuth(true, rowLimit, batchSize, crashType)
                }
            } catch (e: Exception) {
                ZennonixLogger.d("ZennonixCrashTracker - Exception at sendWithAuth ${e.stackTraceToString()}")
            }
        }
    }

    private suspend fun fetchRowsNeedingAttempt(
        rowLimit: Int,
        crashType: CrashType
    ): ArrayList<Any> = withContext(Dispatchers.IO) {
        // The list holds the oldest rows of the type whose attempt time has passed, up to rowLimit,
        // which UpdateRowCountJob then marks. If the transaction throws, whatever the list holds at
        // that point is returned.
        val rowsList = arrayListOf<Any>()

        try {
            db.writeTransaction { zennonixDB: ZennonixDB ->
                val table = if (crashType == CrashType.CRASH) ZennonixDB.Table.CRASH else ZennonixDB.Table.NON_FATAL
                // Any type other than CRASH, ANR included, reads the NON_FATAL table. Rows are
                // ordered by rowId with LIMIT rowLimit, so for rowLimit 1 this is the single
                // lowest due rowId. Only column 0 is read, as an Int.
                zennonixDB.readableDatabase.query(table.tableName, arrayOf("rowId"), "lastAttemptTimestamp <= ?",
                    arrayOf(getCurrentTimeMillis().toString()), null, null, "rowId", rowLimit.toString()
                ).use { while (it.moveToNext()) rowsList.add(it.getInt(0)) }
                // UpdateRowCountJob marks the selected ids with attemptTime(), fifteen days ahead,
                // inside the same writeTransaction block. It is still called when the list is
                // empty.
                UpdateRowCountJob(rowsList, this@CrashTracker).runWithDatabase(zennonixDB)
            }
        } catch (e: Exception) {
            ZennonixLogger.d("ZennonixCrashTracker - Exception at fetchRowsNeedingAttempt  ${e.stackTraceToString()}")
        }
        return@withContext rowsList
    }

    /**
     * Fifteen days before now: NONFATAL_REQ_TIMEOUT is 15 * DAY_INTERVAL = 1,296,000,000 ms.
     * ResetAttemptsJob passes this value as upToTime to retryCrashStats.
     */
    private fun nonFatalAttemptTime(): Long {
        return getCurrentTimeMillis() - NONFATAL_REQ_TIMEOUT
    }

    // Fifteen days ahead of now.
    private fun attemptTime(): Long {
        // The L on 60 makes the arithmetic Long. The added 1,296,000,000 ms equals
        // NONFATAL_REQ_TIMEOUT, which nonFatalAttemptTime subtracts instead.
        return getCurrentTimeMillis() + (1000 * 60L * 60 * 24 * 15)
    }

    /**
     * Returns the constructor's authprotocol; SendRequestJob reaches the protocol through this
     * name.
     */
    private val authProtocol: AuthProtocolType
        get() = authprotocol

    /**
     * The payload array is built from the row ids and the current time before any network call.
     * Any exception from building or sending becomes a FAILED ApiResponse, so sendWithAuth retries
     * only on a real INVALID_AUTH reply.
     */
    private suspend fun sendRequest(
        usePreFetchedVal: Boolean,
        rowLimit: Int,
        batchSize: Int,
        crashType: CrashType,
        processedRowsIds: ArrayList<Any>
    ): ApiResponse {
        return try {
            ZennonixLogger.d("ZennonixCrashTracker - Crash & Non Fatal deviceInfo is $deviceInfo")
            val payloadarray = payload.createPacketsArrayForCrash(
                processedRowsIds,
                getCurrentTimeMillis(),
                crashType
            )

            withContext(Dispatchers.IO) {
                SendRequestJob(
                    usePreFetchedVal,
                    this@CrashTracker,
                    rowLimit,
                    batchSize,
                    crashType,
                    processedRowsIds,
                    payloadarray
                ).runWithScope(this)
            }
        } catch (e: Exception) {
            ZennonixLogger.d("ZennonixCrashTracker - Exception at sendRequest ${e.stackTraceToString()}")
            ApiResponse(ApiResponse.ResponseStatus.FAILED)
        }
    }

    /**
     * Applies one reply to a set of rows. Success deletes them through
     * crashStatsQueries.deleteByIds. Any other status increments their sync-failed counter, and
     * UNKNOWN_HOST also asks the tracker to reset their attempts. Used by sendNonFatal and,
     * through runWithRetry, by applyNonFatalResponse.
     */
    private class SyncNonFatalJob(
        private val status: ApiResponse,
        private val processedRowsIds: ArrayList<Any>,
        private val tracker: CrashTracker
    ) {
        suspend fun runWithDatabase(
            db: ZennonixDB
        ) {
            if (status.isSuccess) {
                db.crashStatsQueries.deleteByIds(ids = processedRowsIds)
                ZennonixLogger.d("ZennonixCrashTracker - Sent Non fatal have been cleared.")
            } else {
                db.crashStatsQueries.incrementSyncFailedCounter(processedRowsIds)
                ZennonixLogger.d("ZennonixCrashTracker - Sync failed counter called. Non fatal process rows: $processedRowsIds")

                // Only UNKNOWN_HOST schedules the reset; other failures leave the rows with just
                // the incremented counter.
                if (status.status == ApiResponse.ResponseStatus.UNKNOWN_HOST) {
                    tracker.retryNonFatalRows(processedRowsIds)
                }
            }
        }
    }

    /**
     * Records sentTime as the last attempt for the given ids: CRASH rows through crashDao,
     * NONFATAL rows through crashStatsQueries. Any other type, which is ANR, returns before the
     * log line and writes nothing.
     */
    private class UpdateAttemptTimeJob(
        private val crashType: CrashType,
        private val processedRowsIds: ArrayList<Any>,
        private val sentTime: Long
    ) {
        suspend fun runWithDatabase(
            db: ZennonixDB
        ) {
            when (crashType) {
                CrashType.CRASH -> {
                    db.crashDao.updateLastAttemptTimestamp(
                        processedRowsIds = processedRowsIds,
                        sentTime = sentTime
                    )
                }

                CrashType.NONFATAL -> {
                    db.crashStatsQueries.updateLastAttemptTimestamp(
                        processedRowsIds = processedRowsIds,
                        sentTime = sentTime
                    )
                }

                else -> return
            }
            ZennonixLogger.d("ZennonixCrashTracker - Updated the last attempt time for rows: $processedRowsIds")
        }
    }

    /**
     * Returns crashDao.countCrashStats() typed as Any; the callers check the result for Long.
     */
    private class FetchCrashRowsJob {
        suspend fun runWithDatabase(db: ZennonixDB): Any {
            return db.crashDao.countCrashStats()
        }
    }

    /**
     * Calls crashDao.retryCrashStats for the ids with upToTime fifteen days in the past, taken
     * from nonFatalAttemptTime. Because of also, it returns the dao itself rather than any query
     * result. Used by retryNonFatalRows and deleteSyncedCrashes.
     */
    private class ResetAttemptsJob(
        private val processedRowsIds: ArrayList<Any>,
        private val tracker: CrashTracker
    ) {
        suspend fun runWithDatabase(db: ZennonixDB): Any {
            return db.crashDao.also {
                it.retryCrashStats(
                    processedRowsIds = processedRowsIds,
                    upToTime = tracker.nonFatalAttemptTime()
                )
                ZennonixLogger.d("ZennonixCrashTracker - Reset attempts for rows: $processedRowsIds")
            }
        }
    }

    /**
     * Marks the ids through crashStatsQueries.markAttempted with sentTime fifteen days ahead,
     * taken from attemptTime. Runs inside fetchRowsNeedingAttempt's transaction and from
     * deleteSyncedNonFatals after a throttling reply.
     */
    private class UpdateRowCountJob(
        private val rowsList: ArrayList<Any>,
        private val tracker: CrashTracker
    ) {
        fun runWithDatabase(db: ZennonixDB): Any {
            return db.crashStatsQueries.also {
                it.markAttempted(
                    ids = rowsList,
                    sentTime = tracker.attemptTime()
                )
                ZennonixLogger.d("ZennonixCrashTracker - Reset attempts for rows: $rowsList")
            }
        }
    }

    /**
     * Runs one authenticated send. The two branches differ only in which auth-protocol method
     * wraps the callback and in the first argument to apiHandler.send: true with pre-fetched
     * values, false otherwise. In both branches the callback bumps occurrence counts, builds the
     * exception request from the device info and user data that the protocol supplies, sends it,
     * then stores the send time on the rows.
     */
    private class SendRequestJob(
        private val usePreFetchedVal: Boolean,
        private val tracker: CrashTracker,
        private val rowLimit: Int,
        private val batchSize: Int,
        private val crashType: CrashType,
        private val processedRowsIds: ArrayList<Any>,
        private val payloadarray: JSONArray
    ) {
        suspend fun runWithScope(scope: CoroutineScope): ApiResponse {
            return if (usePreFetchedVal) {
                ZennonixLogger.d("ZennonixCrashTracker - Called \"makeRequestWithAuthUsingPreFetchedValues\" method.")
                // The (it as Number) cast needs every id to be numeric. Ids from
                // fetchRowsNeedingAttempt are Int, and those from the batch sendRequest are copied
                // from an ArrayList<Int>.
                tracker.authProtocol.makeRequestWithAuthUsingPreFetchedValues(rowLimit, batchSize) {
                        apiHandler: ApiCaller,
                        token: String?,
                        deviceInfo: DeviceInfo,
                        userData: UserData? ->
                    val latest =
                        tracker.getLatestDetails(
                        type = crashType,
                        rowIds = processedRowsIds.mapTo(ArrayList<Int>()) { (it as Number).toInt() }
                    )
                    // sentTime is taken after getLatestDetails, just before the request, and
                    // updateAttemptTime stores it once send returns.
                    val sentTime = getCurrentTimeMillis()
                    val settings = ZennonixModule.settingsProvider
                    // Identity fields depend on userData. With a user, deviceId, the userName
                    // (unless blank) and the email are sent and sdkVersion is null. Without one,
                    // deviceId, userName and userMail are null and sdkVersion is sent.
                    val response =
                        apiHandler.send(
                        true,
                        ApiRequestFactory.buildExceptionRequest(
                            settingsProvider = settings,
                            crashType = crashType.getLabel(),
                            auth = "Bearer $token",
                            deviceModel = deviceInfo.model,
                            deviceVersion = deviceInfo.osVersion,
                            apppackage = tracker.context.packageName,
                            deviceId = if (userData == null) null else deviceInfo.deviceId,
                            userName = if (userData == null || userData.userName.isBlank()) null else userData.userName,
                            userMail = userData?.userEmail,
                            stackTrace = tracker.buildRequestBody(payloadarray, deviceInfo),
                            sessionId = getSessionId(),
                            processorC = getProcessorC(),
                            screenSize = deviceInfo.screenSize,
                            deviceType = deviceInfo.deviceType,
                            sdkVersion = if (userData != null) null else deviceInfo.sdkVersion,
                            count = latest?.count,
                            firstTimestamp = latest?.firstTimestamp,
                            lastTimestamp = latest?.lastTimestamp
                        )
                    )
                    // Runs after send returns whatever the response status, so rows get a fresh
                    // attempt time even when the send failed. An exception thrown by send skips
                    // this step.
                    tracker.updateAttemptTime(processedRowsIds, sentTime, crashType)
                    response
                }
            } else {
                ZennonixLogger.d("ZennonixCrashTracker - Called \"makeNetworkRequestWithAuth\" method.")
                // Same callback as the branch above, except that send gets false as its first
                // argument.
                tracker.authProtocol.makeNetworkRequestWithAuth(rowLimit, batchSize)  { apiHandler: ApiCaller,
                                                                                                 token: String?,
                                                                                                 deviceInfo: DeviceInfo,
                                                                                                 userData: UserData? ->
                    val latest =
                        tracker.getLatestDetails(
                        type = crashType,
                        rowIds = processedRowsIds.mapTo(ArrayList<Int>()) { (it as Number).toInt() }
                    )
                    val sentTime = getCurrentTimeMillis()
                    val settings = ZennonixModule.settingsProvider
                    val response =
                        apiHandler.send(
                        false,
                        ApiRequestFactory.buildExceptionRequest(
                            settingsProvider = settings,
                            crashType = crashType.getLabel(),
                            auth = "Bearer $token",
                            deviceModel = deviceInfo.model,
                            deviceVersion = deviceInfo.osVersion,
                            apppackage = tracker.context.packageName,
                            deviceId = if (userData == null) null else deviceInfo.deviceId,
                            userName = if (userData == null || userData.userName.isBlank()) null else userData.userName,
                            userMail = userData?.userEmail,
                            stackTrace = tracker.buildRequestBody(payloadarray, deviceInfo),
                            sessionId = getSessionId(),
                            processorC = getProcessorC(),
                            screenSize = deviceInfo.screenSize,
                            deviceType = deviceInfo.deviceType,
                            sdkVersion = if (userData != null) null else deviceInfo.sdkVersion,
                            count = latest?.count,
                            firstTimestamp = latest?.firstTimestamp,
                            lastTimestamp = latest?.lastTimestamp
                        )
                    )
                    tracker.updateAttemptTime(processedRowsIds, sentTime, crashType)
                    response
                }
            }
        }
    }

    /**
     * Limits for the launch-based path: one row per pick, with a batch size of 1 for crashes and 3
     * for non-fatals passed to the auth protocol. DAY_INTERVAL is 86,400,000 ms.
     */
    companion object {
        private  val SEND_LATEST_CRASH_LIMIT = 1
        private val SEND_NONFATAL_LATEST_ROW_LIMIT = 1
        private val SEND_NONFATAL_COUNT_LIMIT = 3
        private const val DAY_INTERVAL = 1000 * 60L * 60 * 24
        private const val NONFATAL_REQ_TIMEOUT: Long = (15 * DAY_INTERVAL)
    }

    // Sync of stored crashes and non-fatals in batches (formerly CrashTracker.2.kt)


    enum class CrashType(private val label: String) {
        /**
         * buildExceptionRequest receives the label string as crashType, not the enum name.
         */
        CRASH("fatal"),
        NONFATAL("nonfatal"),
        /**
         * ANR has no separate handling here: fetchRowsNeedingAttempt reads the NON_FATAL table for
         * it, UpdateAttemptTimeJob skips it, and getLatestDetails returns null for it.
         */
        ANR("anr")
        ;

        fun getLabel(): String {
            return label
        }
    }

    private val syncMutex = Mutex()
    /**
     * Upper bound, in characters of the serialized JSONArray, on one batch in syncCrashes and
     * syncNonFatals.
     */
    private val maxBodyLength = 500000
    private val maxCrashBatchSize = 3
    private val maxNonFatalBatchSize = 3
    // Last happened times of the most recently updated crash and non-fatal records
    private val lastCrashTime = AtomicLong(0)
    private val lastNonFatalTime = AtomicLong(0)
    // Mutex for non-fatal error sync operations
    private val nonFatalSyncMutex = Mutex()
    // Mutex for crash sync operations
    private val crashSyncMutex = Mutex()

    /**
     * Runs syncNonFatals on workerDispatcher, but only when the pricing tag is enabled. If a
     * non-fatal sync already holds nonFatalSyncMutex, the call returns at once instead of waiting
     * its turn.
     */
    override suspend fun deleteRetriedCrashStatsAll() {
        withContext(workerDispatcher) {
            if (!ZennonixModule.isPricingTagEnabled()) {
                ZennonixLogger.log("ZennonixCrashTracker - The pricing tag is: ${ZennonixModule.isPricingTagEnabled()}.")
                return@withContext
            }

            if (nonFatalSyncMutex.isLocked) {
                ZennonixLogger.log("ZennonixCrashTracker - The non fatal sync mutex was locked.")
                return@withContext
            }

            nonFatalSyncMutex.withLock {
                syncNonFatals()
            }
        }
    }

    /**
     * Crash counterpart of deleteRetriedCrashStatsAll, with the same pricing-tag gate and its own
     * crashSyncMutex. A crash sync and a non-fatal sync can therefore run at the same time, but
     * two crash syncs started here never overlap.
     */
    override suspend fun countCrashStatsAll() {
        withContext(workerDispatcher) {
            if (!ZennonixModule.isPricingTagEnabled()) {
                ZennonixLogger.log("ZennonixCrashTracker - The pricing tag is: ${ZennonixModule.isPricingTagEnabled()}.")
                return@withContext
            }

            if (crashSyncMutex.isLocked) {
                ZennonixLogger.log("ZennonixCrashTracker - The crash sync mutex was locked.")
                return@withContext
            }

            crashSyncMutex.withLock {
                syncCrashes()
            }
        }
    }

    override suspend fun deleteAllCrashStats(): Boolean {
        val count = runWithRetry(zennonixDB, FetchCrashRowsJob())
        return count ?: 0 > 0
    }

    /**
     * Order of steps: load the crash stat groups, check throttling, trim old records, then build
     * one request per group and apply its reply. The stats are loaded before the throttle check,
     * so even a throttled call reads them.
     */
    private suspend fun syncCrashes() {
        //check crash list
        val crashStats = runWithRetry(zennonixDB, ClearCrashes())

        val currTime = getCurrentTimeMillis()
        val timeElapsedAfterExSyncedMillis =
            abs(preferences.getLong("lastExceptionsSyncedTime", 0) - currTime)
        // Example: last sync at 100,000 and now 110,000 gives 10,000 ms, which lies inside
        // 1..15,000, so the call returns. An elapsed value of 0 falls outside that range and
        // passes. When isExceptionSyncBlocked is set, anything under 60,000 ms also returns. A
        // missing key defaults to 0, making the elapsed time equal to now, so the call passes.
        // Because of abs, a stored time in the future counts the same as one in the past.
        if (1 <= timeElapsedAfterExSyncedMillis && timeElapsedAfterExSyncedMillis <= 15000) {
            ZennonixLogger.log("Crashes cannot be flushed within 15seconds interval.")
            return
        } else if (preferences.getBoolean("isExceptionSyncBlocked", false) &&
            timeElapsedAfterExSyncedMillis < 60000) {
            ZennonixLogger.log("Crashes cannot be synced at this moment, Throttling Error")
            return
        }

        // Trimming runs once, before the loop, and only when at least one group exists. The cutoff
        // is seven days before now by the device calendar.
        if (crashStats != null && crashStats.isNotEmpty()) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -7)

            //delete records older than seven days.
            runWithRetry(zennonixDB, TrimOldCrashes(this, calendar))
        }

        crashStats?.forEach { crashStat ->
            val jsonArray = JSONArray()
            val rowIds = ArrayList<Int>()

            // The group's first row comes from DeleteCrashRow and later rows from LoadCrashRow,
            // which is given the previous row. A null from either ends the batch.
            var currRowId = runWithRetry(zennonixDB, DeleteCrashRow(crashStat))
            var counter = 0

            while (currRowId != null && counter < maxBodyLength) {
                // counter holds the length of the whole serialized array so far, so each new row's
                // raw length is added to that total. Example: counter 499,000 and a
                // 2,000-character row give 501,000 > 500,000, so the loop logs and breaks without
                // that row. A first row longer than 500,000 leaves the array empty, and the group
                // is only logged.
                if (currRowId.json.length + counter <= maxBodyLength) {
                    jsonArray.put(JSONObject(currRowId.json))
                    rowIds.add(currRowId.rowId)
                    counter = jsonArray.toString().length
                } else {
                    ZennonixLogger.log("ZennonixCrashTracker - The crash body length has exceeded ${counter + currRowId.json.length}.")
                    break
                }
                currRowId = runWithRetry(zennonixDB, LoadCrashRow(currRowId, crashStat))
            }

            if (jsonArray.length() > 0) {
                val authFailCount = crashStat.attempts
                val requestId = crashStat.requestId
                val normalizedJsonArray = normalizeCrashJson(jsonArray)

                // authFailCount and requestId come from the stat and reach SendRequestJob as its
                // two Int arguments.
                val response =
                    sendRequest(CrashType.CRASH,
                        rowIds,
                        authFailCount,
                        requestId,
                        normalizedJsonArray)

                // The sync time is stored for every reply except UNKNOWN_HOST, so an attempt that
                // could not reach the host does not start the 15-second window.
                if (response.status != ApiResponse.ResponseStatus.UNKNOWN_HOST) {
                    //updating last crash event synced timestamp
                    preferences.edit().putLong("lastExceptionsSyncedTime", getCurrentTimeMillis()).apply()
                }

                // On a throttling reply, the block flag holds off calls for 60 seconds from the
                // time just stored, and the batch's ids go through ResetAttemptsJob. The remaining
                // groups are not sent in this call.
                if (response.status == ApiResponse.ResponseStatus.URL_THROTTLING_ERROR) {
                    // Response throttled, block the exception sync and return
                    preferences.edit().putBoolean("isExceptionSyncBlocked", true).apply()
                    deleteSyncedCrashes(rowIds)
                    return
                }

                // Unblock the exception sync
                preferences.edit().putBoolean("isExceptionSyncBlocked", false).apply()
                // SyncCrashes, run through runWithRetry, applies the reply to this batch; the loop
                // then moves on to the next group.
                applyCrashResponse(response, rowIds)
            } else ZennonixLogger.log("ZennonixCrashTracker - Crash Stats Array is Empty.")
        }
    }

    /**
     * Same flow as syncCrashes, using the non-fatal jobs. Here the throttle check comes first, so
     * a throttled call reads no stats and returns without logging.
     */
    private suspend fun syncNonFatals() {
        // throttling restrictions
        val currTime = getCurrentTimeMillis()
        val timeElapsedAfterExSyncedMillis =
            abs(preferences.getLong("lastExceptionsSyncedTime", 0) - currTime)

        if (1 <= timeElapsedAfterExSyncedMillis && timeElapsedAfterExSyncedMillis <= 15000) {
            return
        } else if (preferences.getBoolean("isExceptionSyncBlocked", false) &&
            timeElapsedAfterExSyncedMillis < 60000) {
            return
        }

        //check non fatal list
        val nonFatalStats = runWithRetry(zennonixDB, ClearNonFatals())

        if (nonFatalStats != null && nonFatalStats.isNotEmpty()) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -7)

            //delete records older than seven days.
            runWithRetry(zennonixDB, TrimOldNonFatals(this, calendar))
        }

        nonFatalStats?.forEach { nonFatalStat ->
            val jsonArray = JSONArray()
            val rowIds = ArrayList<Int>()

            var currRowId = runWithRetry(zennonixDB, DeleteNonFatalRow(nonFatalStat))
            var counter = 0

            while (currRowId != null && counter < maxBodyLength) {
                if (currRowId.json.length + counter <= maxBodyLength) {
                    jsonArray.put(JSONObject(currRowId.json))
                    rowIds.add(currRowId.rowId)
                    counter = jsonArray.toString().length
                } else {
                    ZennonixLogger.log("ZennonixCrashTracker - The crash body length has exceeded ${counter + currRowId.json.length}.")
                    break
                }
                currRowId = runWithRetry(zennonixDB, LoadNonFatalRow(currRowId, nonFatalStat))
            }

            if (jsonArray.length() > 0) {
                val authFailCount = nonFatalStat.attempts
                val requestId = nonFatalStat.requestId
                val normalizedJsonArray = normalizeCrashJson(jsonArray)

                val response =
                    sendRequest(CrashType.NONFATAL,
                        rowIds,
                        authFailCount,
                        requestId,
                        normalizedJsonArray)

                if (response.status != ApiResponse.ResponseStatus.UNKNOWN_HOST) {
                    //updating last crash event synced timestamp
                    preferences.edit().putLong("lastExceptionsSyncedTime", getCurrentTimeMillis()).apply()
                }

                if (response.status == ApiResponse.ResponseStatus.URL_THROTTLING_ERROR) {
                    // Response throttled, block the exception sync and return
                    preferences.edit().putBoolean("isExceptionSyncBlocked", true).apply()
                    // On throttling, the batch's ids are marked through UpdateRowCountJob with a
                    // time fifteen days ahead; crashes go through ResetAttemptsJob instead.
                    deleteSyncedNonFatals(rowIds)
                    return
                }

                // Unblock the exception sync
                preferences.edit().putBoolean("isExceptionSyncBlocked", false).apply()
                // applyNonFatalResponse reuses SyncNonFatalJob, the same job that sendNonFatal
                // runs.
                applyNonFatalResponse(response, rowIds)
            } else ZennonixLogger.log("ZennonixCrashTracker - Non fatal Stats Array is Empty.")
        }
    }

    /**
     * Overload for the batch path. isForeground becomes usePreFetchedVal and is false at both call
     * sites, so these sends use makeNetworkRequestWithAuth. There is no INVALID_AUTH retry and no
     * catch here, so an exception propagates through the sync loop to the CrashCleanupQueries
     * caller.
     */
    private suspend fun sendRequest(
        type: CrashType,
        rowIds: ArrayList<Int>,
        authFailCount: Int,
        requestId: Int,
        jsonArray: JSONArray,
        isForeground: Boolean = false): ApiResponse {
        return withContext(Dispatchers.IO) {
            // Positional order puts authFailCount in SendRequestJob's rowLimit slot and requestId
            // in its batchSize slot. The Int ids are copied into an ArrayList<Any>.
            SendRequestJob(
                isForeground,
                this@CrashTracker,
                authFailCount,
                requestId,
                type,
                ArrayList<Any>(rowIds),
                jsonArray).runWithScope(this)
        }
    }

    /**
     * Builds the meta-plus-exceptiondetails JSON and compresses it through createCompressedJwt.
     * The result is sent as the request's stackTrace field.
     */
    private fun buildRequestBody(normalizedJsonArray: JSONArray, deviceCacheParam: DeviceInfo): String {
        val jsonString = buildCrashJson(normalizedJsonArray, deviceCacheParam)
        return context.createCompressedJwt(jsonString)
    }

    /**
     * Example: meta M and array [e1] produce {"meta":M,"exceptiondetails":[e1]}.
     */
    private fun buildCrashJson(normalizedJsonArray: JSONArray, deviceCacheParam: DeviceInfo): String {
        val rootObject = JSONObject()

        // Add the "meta" object
        val metaObject = deviceCacheParam.getMeta()
        rootObject.put("meta", metaObject)

        rootObject.put("exceptiondetails", normalizedJsonArray)

        return rootObject.toString()
    }

    private suspend fun applyCrashResponse(response: ApiResponse, rowIds: ArrayList<Int>) {
        runWithRetry(zennonixDB, SyncCrashes(response, rowIds, this))
    }

    private suspend fun applyNonFatalResponse(response: ApiResponse, rowIds: ArrayList<Int>) {
        runWithRetry(zennonixDB, SyncNonFatalJob(response, ArrayList<Any>(rowIds), this))
    }

    // Stores the last happened time of the latest crash record
    private fun setLastCrashTime(value: Long) {
        lastCrashTime.set(value)
    }

    // Stores the last happened time of the latest non fatal record
    private fun setLastNonFatalTime(value: Long) {
        lastNonFatalTime.set(value)
    }

    /**
     * Runs ResetAttemptsJob on the ids, which calls retryCrashStats with an upToTime fifteen days
     * in the past.
     */
    private suspend fun deleteSyncedCrashes(rowIds: ArrayList<Int>) {
        runWithRetry(zennonixDB, ResetAttemptsJob(ArrayList<Any>(rowIds), this))
    }

    /**
     * Runs UpdateRowCountJob, marking the ids with a time fifteen days ahead.
     */
    private suspend fun deleteSyncedNonFatals(rowIds: ArrayList<Int>) {
        runWithRetry(zennonixDB, UpdateRowCountJob(ArrayList<Any>(rowIds), this))
    }

    /**
     * Called from both SendRequestJob branches after every completed send.
     */
    private suspend fun updateAttemptTime(rowIds: ArrayList<Any>, sentTime: Long, type: CrashType) {
        runWithRetry(zennonixDB, UpdateAttemptTimeJob(type, rowIds, sentTime))
    }

    /**
     * Loads the records for the ids and stores the first record's lastHappenedAt before changing
     * anything. It then bumps each record's happenedCount, writes the records back through
     * DeleteCrashList and returns the first. A count of 0 becomes 1 and also sets lastHappenedAt
     * to now; any other count just rises by one. Example: counts [0, 4] become [1, 5], and only
     * the first record gets the current time. A null or empty lookup returns null.
     */
    private suspend fun incrementCrashOccurrence(rowIds: ArrayList<Int>): CrashRecord? {
        val crashRecords = runWithRetry(zennonixDB, DeleteCrashListByIds(rowIds)) ?: run {
            ZennonixLogger.log("Engagement with rowId $rowIds not found.")
            return null
        }

        if (crashRecords.isEmpty()) {
            ZennonixLogger.log("Engagement with rowId $rowIds not found.")
            return null
        }

        val currTime = getCurrentTimeMillis()

        setLastCrashTime(crashRecords.first().lastHappenedAt)

        crashRecords.forEach { crash ->
            if (crash.happenedCount == 0) {
                crash.happenedCount = 1
                crash.lastHappenedAt = currTime
            } else {
                crash.happenedCount = crash.happenedCount + 1
            }
        }

        // Update the crashes in the database
        runWithRetry(zennonixDB, DeleteCrashList(crashRecords))
        return crashRecords.first()
    }

    /**
     * Same steps as incrementCrashOccurrence for non-fatal records, storing the first record's
     * time in lastNonFatalTime.
     */
    private suspend fun incrementNonFatalOccurrence(rowIds: ArrayList<Int>): NonFatalRecord? {
        val nonFatalRecords = runWithRetry(zennonixDB, DeleteNonFatalListByIds(rowIds)) ?: run {
            ZennonixLogger.log("Non fatal with rowId $rowIds not found.")
            return null
        }

        if (nonFatalRecords.isEmpty()) {
            ZennonixLogger.log("Non fatal with rowId $rowIds not found.")
            return null
        }

        val currTime = getCurrentTimeMillis()

        setLastNonFatalTime(nonFatalRecords.first().lastHappenedAt)

        nonFatalRecords.forEach { nonFatal ->
            if (nonFatal.happenedCount == 0) {
                nonFatal.happenedCount = 1
                nonFatal.lastHappenedAt = currTime
            } else {
                nonFatal.happenedCount = nonFatal.happenedCount + 1
            }
        }

        // Update the non fatals in the database
        runWithRetry(zennonixDB, DeleteNonFatalList(nonFatalRecords))
        return nonFatalRecords.first()
    }

    private fun getLastCrashTime(): Long {
        return lastCrashTime.get()
    }

    private fun getLastNonFatalTime(): Long {
        return lastNonFatalTime.get()
    }

    /**
     * Called inside the send callback, so occurrence counts rise when a send is attempted, before
     * its reply is known. CRASH and NONFATAL always get a LatestDetails, with null fields when no
     * record is found. Any other type returns null, and the request then carries a null count and
     * null timestamps.
     */
    private suspend fun getLatestDetails(type: CrashType, rowIds: ArrayList<Int>): LatestDetails? {
        return if (type == CrashType.CRASH) {
            val crash = incrementCrashOccurrence(rowIds)

            LatestDetails(
                crash?.happenedCount,
                crash?.happenedAt,
                crash?.lastHappenedAt)
        } else if (type == CrashType.NONFATAL) {
            val nonFatal = incrementNonFatalOccurrence(rowIds)

            LatestDetails(
                nonFatal?.happenedCount,
                nonFatal?.happenedAt,
                nonFatal?.lastHappenedAt)
        } else null
    }

    /**
     * Builds a new array in the same order. Objects that already have errortype are copied
     * unchanged; others are edited in place. A reactnativemessage key becomes message, errortype
     * is set to reactnative, and numberofoccurance is dropped. Otherwise crash and nonfatal become
     * message, networkbandwidth is dropped, listofhappenedtime copies happendat, errortype is set
     * to native, and batteryin becomes batterystatus. Both kinds then get happenedcount 1 and have
     * happendat renamed to happenedat.
     */
    private fun normalizeCrashJson(jsonArray: JSONArray): JSONArray {
        val crashJsonArray = JSONArray()

        for (i in 0 until jsonArray.length()) {
            var jsonObject = jsonArray.optJSONObject(i)

            if (jsonObject.has("errortype")) {
                crashJsonArray.put(jsonArray.optJSONObject(i))
            } else {
                jsonObject = jsonArray.getJSONObject(i)
                if (jsonObject.has("reactnativemessage")) {
                    // Rename reactnativemessage as message
                    renameJsonKey(jsonObject, "reactnativemessage", "message")

                    // add errortype as reactnative
                    jsonObject.put("errortype", "reactnative")

                    // drop numberofoccurance
                    jsonObject.remove("numberofoccurance")
                } else {
                    // Rename crash and nonfatal as message
                    renameJsonKey(jsonObject, "crash", "message")
                    // If both crash and nonfatal exist, message ends up holding nonfatal's value
                    // because that key is renamed second.
                    renameJsonKey(jsonObject, "nonfatal", "message")

                    jsonObject.remove("networkbandwidth")
                    // get throws JSONException when happendat is missing, so one native entry
                    // without it makes the whole normalization throw.
                    jsonObject.put("listofhappenedtime", jsonObject.get("happendat"))
                    jsonObject.put("errortype", "native")

                    renameJsonKey(jsonObject, "batteryin", "batterystatus")
                }
                jsonObject.put("happenedcount", 1)
                // The rename comes after listofhappenedtime is filled, so the native branch above
                // still reads the old happendat key.
                renameJsonKey(jsonObject, "happendat", "happenedat")
                crashJsonArray.put(jsonObject)
            }
        }
        return crashJsonArray
    }

    /**
     * Does nothing when the old key is absent, because opt returns null then. A JSON null is
     * stored as JSONObject.NULL, which is not null, so it is moved. An existing value under
     * newKeyName is overwritten.
     */
    private fun renameJsonKey(jsonObject: JSONObject, oldKeyName: String, newKeyName: String) {
        val value: Any? = jsonObject.opt(oldKeyName)
        if (value != null) {
            jsonObject.remove(oldKeyName)
            jsonObject.put(newKeyName, value)
        }
    }
}
