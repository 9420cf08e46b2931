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

/**
 * This class sends stored crashes and non-fatals. Each public entry point launches on the given
 * scope and logs its exceptions instead of throwing them to the caller.
 */
internal class CrashTracker(
    private val context: Context,
    private val db: DbProvider,
    private val scope: CoroutineScope,
    private val network: ApiCaller,
    private val payload: PayloadBuilder,
    private val authprotocol: AuthProtocolType,
    private val deviceInfo: DeviceProvider,
    private val user: UserProfileProvider
) {

    fun sendLatestCrash() {
        scope.launch {
            try {
                ZennonixLogger.d("ZennonixCrashTracker - Send latest crash called.")
                ensureDeviceInfoLoaded()
                val crashCount = db.writeTransaction { zennonixDB -> FetchCrashRowsJob().runWithDatabase(zennonixDB) }
                // writeTransaction yields Any, so the count is only trusted when it really is a
                // Long. Sending below goes ahead whatever the count is.
                if (crashCount is Long) {
                    ZennonixLogger.v("ZennonixCrashTracker - Saved Crashes Count: $crashCount")
                }
                // Both the row limit and the batch size are 1, so each call handles a single
                // crash. It starts with fresh auth (false).
                sendWithAuth(false, SEND_LATEST_CRASH_LIMIT, SEND_LATEST_CRASH_LIMIT, CrashType.CRASH)
            } catch (e: Exception) {
                ZennonixLogger.d("ZennonixCrashTracker - Exception at sendLatestCrash ${e.stackTraceToString()}")
            }
        }
    }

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

    private suspend fun retryNonFatalRows(processedRowsIds: ArrayList<Any>) {
        // This starts a separate coroutine on the tracker scope, so the function returns before
        // the reset runs. The reset also runs in its own write transaction, outside the one that
        // called it.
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

    fun sendNonFatalRows() {
        scope.launch {
            try {
                val nonFatalCount = db.writeTransaction { zennonixDB -> FetchCrashRowsJob().runWithDatabase(zennonixDB) }
                if (nonFatalCount is Long) {
                    ZennonixLogger.v("ZennonixCrashTracker - Saved NonFataCount: $nonFatalCount")
                }

                // A non-Long result, or a count of zero, skips the network call entirely.
                if (nonFatalCount is Long) {
                    if (nonFatalCount > 0) {
                        // One row per fetch, with a batch size of 3.
                        sendWithAuth(false, SEND_NONFATAL_LATEST_ROW_LIMIT, SEND_NONFATAL_COUNT_LIMIT, CrashType.NONFATAL)
                    }
                }
            } catch (e: Exception) {
                ZennonixLogger.d("ZennonixCrashTracker - Exception at sendNonFatalRows ${e.stackTraceToString()}")
            }
        }
    }

    private suspend fun ensureDeviceInfoLoaded() {
        // Once the data has been fetched, later calls skip both initialising and fetching again.
        if (deviceInfo.isDeviceInfoFetched) return
        // The provider must be initialised before fetchData is called.
        if (!deviceInfo.isInitialized()) {
            deviceInfo.initializeDeviceInfoProvider()
        }
        deviceInfo.fetchData()
    }

    private suspend fun sendWithAuth(
        usePreFetchedVal: Boolean,
        rowLimit: Int,
        batchSize: Int,
        crashType: CrashType
    ) {
        // Database and network work run on the IO dispatcher. Exceptions are logged, never
        // rethrown.
        withContext(Dispatchers.IO) {
            try {
                val rows = fetchRowsNeedingAttempt(rowLimit, crashType)
                ZennonixLogger.d("ZennonixCrashTracker - Row count: ${rows.size}")
                // An empty list returns before any payload is built or any request is sent.
                if (rows.isEmpty()) return@withContext

                val status = sendRequest(usePreFetchedVal, rowLimit, batchSize, crashType, rows)
                // Retries only once. The retry passes true, so the retried call can never meet
                // this condition again. Any status other than INVALID_AUTH, or a failure on the
                // pre-fetched path, ends the attempt here.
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
        // This list is filled only through UpdateRowCountJob. If the transaction throws, whatever
        // the list holds at that point is returned.
        val rowsList = arrayListOf<Any>()

        try {
            db.writeTransaction { zennonixDB ->
                UpdateRowCountJob(rowsList, this@CrashTracker).runWithDatabase(zennonixDB)
            }
        } catch (e: Exception) {
            ZennonixLogger.d("ZennonixCrashTracker - Exception at fetchRowsNeedingAttempt  ${e.stackTraceToString()}")
        }
        return@withContext rowsList
    }

    private fun nonFatalAttemptTime(): Long {
        // This is the cut-off for resetting rows, 15 days before now. For example, at now =
        // 2,000,000,000,000 it returns 1,998,704,000,000.
        return getCurrentTimeMillis() - NONFATAL_REQ_TIMEOUT
    }

    // Fifteen days ahead of now.
    private fun attemptTime(): Long {
        // The attempt time is set in the future, which keeps marked rows from being picked up
        // again until it passes. With the offset of 1,296,000,000 ms, a send at time T marks rows
        // until T + 15 days.
        return getCurrentTimeMillis() + (1000 * 60L * 60 * 24 * 15)
    }

    private val authProtocol: AuthProtocolType
        get() = authprotocol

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
            // Exceptions become FAILED, so callers can read a status without catching anything.
            // Because FAILED is not INVALID_AUTH, a thrown error never triggers the pre-fetched
            // retry.
            ApiResponse(ApiResponse.ResponseStatus.FAILED)
        }
    }

    /**
     * This job decides what happens to sent non-fatal rows, based on the response status.
     */
    private class SyncNonFatalJob(
        private val status: ApiResponse,
        private val processedRowsIds: ArrayList<Any>,
        private val tracker: CrashTracker
    ) {
        suspend fun runWithDatabase(
            db: ZennonixDB
        ) {
            // On success the sent rows are deleted, so the same non-fatals are not reported twice.
            // On failure they are kept and counted.
            if (status.isSuccess) {
                db.crashStatsQueries.deleteByIds(ids = processedRowsIds)
                ZennonixLogger.d("ZennonixCrashTracker - Sent Non fatal have been cleared.")
            } else {
                db.crashStatsQueries.incrementSyncFailedCounter(processedRowsIds)
                ZennonixLogger.d("ZennonixCrashTracker - Sync failed counter called. Non fatal process rows: $processedRowsIds")

                // Only an unknown-host failure also resets the attempt time. Every other failure
                // just increments the failed counter, and the rows wait for their normal retry
                // window.
                if (status.status == ApiResponse.ResponseStatus.UNKNOWN_HOST) {
                    tracker.retryNonFatalRows(processedRowsIds)
                }
            }
        }
    }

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

    private class FetchCrashRowsJob {
        suspend fun runWithDatabase(db: ZennonixDB): Any {
            return db.crashDao.countCrashStats()
        }
    }

    /**
     * This job resets the attempt time of the given rows, using the cut-off from
     * nonFatalAttemptTime.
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
     * This job marks rows as attempted, with a time 15 days ahead.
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
     * This job builds and sends the exception request. With usePreFetchedVal it goes through the
     * pre-fetched auth values; otherwise it uses a normal auth request.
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
                tracker.authProtocol.makeRequestWithAuthUsingPreFetchedValues(rowLimit, batchSize) {
                        apiHandler: ApiCaller,
                        token: String?,
                        deviceInfo: DeviceInfo,
                        userData: UserData? ->
                    val latest =
                        tracker.fetchLatestDetails(
                        crashType = crashType,
                        processedRowsIds = processedRowsIds
                    )
                    // The sent time is read before the request is made. Rows are therefore stamped
                    // with the moment sending began, not the moment the response arrived.
                    val sentTime = getCurrentTimeMillis()
                    val settings = ZennonixModule.settingsProvider
                    val response =
                        apiHandler.send(
                        true,
                        ApiRequestFactory.buildExceptionRequest(
                            settingsProvider = settings,
                            crashType = crashType.label,
                            auth = "Bearer $token",
                            deviceModel = deviceInfo.model,
                            deviceVersion = deviceInfo.osVersion,
                            apppackage = tracker.context.packageName,
                            deviceId = if (userData == null) null else deviceInfo.deviceId,
                            userName = if (userData == null || userData.userName.isBlank()) null else userData.userName,
                            userMail = userData?.userEmail,
                            stackTrace = tracker.buildRequestPayload(payloadarray, deviceInfo),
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
                    // This runs after every send, whatever the response status. It receives the
                    // pre-send timestamp.
                    tracker.handleSendResponse(processedRowsIds, sentTime, crashType)
                    response
                }
            } else {
                ZennonixLogger.d("ZennonixCrashTracker - Called \"makeNetworkRequestWithAuth\" method.")
                tracker.authProtocol.makeNetworkRequestWithAuth(rowLimit, batchSize)  { apiHandler: ApiCaller,
                                                                                                 token: String?,
                                                                                                 deviceInfo: DeviceInfo,
                                                                                                 userData: UserData? ->
                    val latest =
                        tracker.fetchLatestDetails(
                        crashType = crashType,
                        processedRowsIds = processedRowsIds
                    )
                    val sentTime = getCurrentTimeMillis()
                    val settings = ZennonixModule.settingsProvider
                    val response =
                        apiHandler.send(
                        false,
                        ApiRequestFactory.buildExceptionRequest(
                            settingsProvider = settings,
                            crashType = crashType.label,
                            auth = "Bearer $token",
                            deviceModel = deviceInfo.model,
                            deviceVersion = deviceInfo.osVersion,
                            apppackage = tracker.context.packageName,
                            deviceId = if (userData == null) null else deviceInfo.deviceId,
                            userName = if (userData == null || userData.userName.isBlank()) null else userData.userName,
                            userMail = userData?.userEmail,
                            stackTrace = tracker.buildRequestPayload(payloadarray, deviceInfo),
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
                    tracker.handleSendResponse(processedRowsIds, sentTime, crashType)
                    response
                }
            }
        }
    }

    companion object {
        private  val SEND_LATEST_CRASH_LIMIT = 1
        private val SEND_NONFATAL_LATEST_ROW_LIMIT = 1
        private val SEND_NONFATAL_COUNT_LIMIT = 3
        private const val DAY_INTERVAL = 1000 * 60L * 60 * 24
        /**
         * 15 × 86,400,000 = 1,296,000,000 ms, the same span that attemptTime adds.
         */
        private const val NONFATAL_REQ_TIMEOUT: Long = (15 * DAY_INTERVAL)
    }
}
