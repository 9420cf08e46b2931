package zennonix.logging

import android.content.Context
import android.content.SharedPreferences
import app.zennonix.user.UserSyncService
import app.session2.DeviceManager
import app.session2.DeviceTrackingState
import com.zoho.zennonix.core.b_2
import com.zoho.zennonix.core.f_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import logger.AppticsLogger
import network.ApiRequestFactory
import network.ApiResponse
import network.AuthProtocol
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.abs

/**
 * Handles remote logging of application logs
 *
 * This class provides functionality to:
 * - Manage the size of the stored log files
 * - Sync log files to a remote server
 *
 * The logger uses file-based storage
 */
internal class RemoteLogger(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val deviceManager: DeviceManager,
    private val userManager: UserSyncService,
    private val deviceTrackingState: DeviceTrackingState,
    private val network: AuthProtocol
) : RemoteLogging {

    private val flushLock = Mutex()
    private val syncLock = Mutex()

    // Directory for storing log files
    private val logDirectory = File(context.cacheDir, "zennonix-logs")

    init {
        // Create log directory if it doesn't exist
        if (!logDirectory.exists()) {
            logDirectory.mkdirs()
        }
    }

    /**
     * Cleans the log directory by removing directories and ensuring size limits
     */
    private fun cleanLogDirectory() {
        logDirectory.listFiles()?.let { files ->
            if (files.isEmpty()) return
            files.filter { it.isDirectory }.forEach { it.deleteRecursively() }
            // Each round removes the oldest entry until the remaining files total under 1,000,000
            // bytes.
            while (!isUnderSizeLimit()) {
                deleteOldestLogFile()
            }
        }
    }

    /**
     * Deletes the oldest log file in the directory
     */
    private fun deleteOldestLogFile() {
        logDirectory.listFiles()?.let {
            // With a single file there is nothing to sort, and that file is the one deleted.
            if (it.size > 1) {
                it.sortBy { file -> file.lastModified() }
            }
            if (it.isNotEmpty()) {
                AppticsLogger.log("ZennonixRemoteLogger - Deleted old files. ${it.first().name}")
                it.first().delete()
            }
        }
    }

    /**
     * Checks if the total size of log files is under the limit
     * @return true if total size is under 1,000,000 bytes, false otherwise
     */
    private fun isUnderSizeLimit(): Boolean {
        var totalEvents = 0L
        logDirectory.listFiles()?.forEach { file ->
            if (file.isFile) {
                totalEvents += file.length()
            }
        }
        return totalEvents < 1_000_000
    }

    /**
     * Parses version numbers from a filename split by "-"
     * Two parts give (first, -1), three parts give (first, second)
     * @param name The filename to parse
     * @return Pair of version numbers or null if the name has another number of parts or parsing fails
     */
    private fun parseVersionRange(name: String) = try {
        // The name is expected to be "A-B" or "A-B-C" with integer leading parts. For example,
        // "12-x" gives (12, -1) and "12-34-x" gives (12, 34).
        val parts = name.split("-")
        when (parts.size) {
            2 -> Pair(parts[0].toInt(), -1)
            3 -> Pair(parts[0].toInt(), parts[1].toInt())
            else -> null
        }
    } catch (e: Throwable) {
        AppticsLogger.logException("ZennonixRemoteLogger", e)
        null
    }

    /**
     * Uploads logs to the remote server
     * @param logs The log data to upload
     * @param fileName The name of the log file
     * @return [ApiResponse] from the server
     */
    private suspend fun uploadLogs(logs: String, fileName: String) =
        withContext(Dispatchers.IO) {
            val versionRange = parseVersionRange(fileName)
                ?: return@withContext ApiResponse.factory.empty()

            val request = try {
                JSONObject().apply {
                    // The stored text is taken as a JSON array that still lacks its closing
                    // bracket, so "]" is appended here. A file that doesn't parse this way
                    // produces an empty response instead of an upload.
                    put("logs", JSONArray("$logs]"))
                }
            } catch (e: Throwable) {
                AppticsLogger.logError("ZennonixRemoteLogger:\n${e.stackTraceToString()}")
                return@withContext ApiResponse.factory.empty()
            }
          return@withContext  network.requestWithToken(
                versionRange.first,
                versionRange.second
            ) { networkProcessor, tokenResult, deviceInfo, user ->
                request.put("meta", deviceInfo.toJson()!!)
                val compressedLog = f_2.M(context, request.toString())
                val debugMode = b_2.h_4.E()
                val bearerToken = "Bearer ${tokenResult}"
                val userName: String? = if (user != null) deviceInfo.userName() else null
                val userMail: String? = user?.email()?.takeIf { it.isNotBlank() }
                val fullName: String? =
                    if (user == null) deviceInfo.fullName() else null
                val userId: String? = user?.userId()
                val appSessionId: String? = f_2.L()
                val processorInfo: String? = f_2.C()
                val requestAppKey = deviceInfo.appKey()
                val requestAppSecret = deviceInfo.appSecret()
                val requestAppVersion = deviceInfo.appVersion()
                val requestOsVersion = deviceInfo.osVersion()
                val sending = ApiRequestFactory.buildLogAddRequest(
                    debugMode,
                    bearerToken,
                    requestAppKey,
                    requestAppSecret,
                    userName = userName,
                    fullName = fullName,
                    userMail = userMail,
                    userId = userId,
                    compressedLog = compressedLog,
                    appSessionId = appSessionId,
                    processorInfo = processorInfo,
                    appVersion = requestAppVersion,
                    osVersion = requestOsVersion
                )

                return@requestWithToken networkProcessor.send(request = sending)
            }
        }

    /**
     * Finds the oldest log file, renaming it with the current time in place of "current" if its name contains "current"
     * @return The log file to upload or null if no files exist
     */
    private suspend fun findCurrentLogFile() = flushLock.withLock {
        val latestFile = logDirectory.listFiles()
            ?.sortedBy { file -> file.lastModified() }
            ?.firstOrNull { file -> file.isFile }
        if (latestFile != null) {
            // A name containing "current" is treated as the file still being appended to. Renaming
            // it to a timestamp under flushLock makes later writes go to a fresh file while this
            // one is uploaded.
            val currentFile = if (latestFile.nameWithoutExtension.contains("current")) {
                File(
                    logDirectory,
                    latestFile.nameWithoutExtension.replace(
                        "current",
                        f_2.o().toString()
                    )
                )
                    .also { file ->
                        latestFile.renameTo(file)
                    }
            } else latestFile

            return@withLock currentFile
        }

        AppticsLogger.log("ZennonixRemoteLogger - Zennonix Log files not found.")
        return@withLock null
    }

    override suspend fun flush() {
        val timeSinceLastSync = abs(
            preferences.getLong("lastLogsSyncedTime", 0) - f_2.o()
        )

        // Both bounds matter. A zero difference means "just synced" only if the stored time equals
        // now, and a missing preference gives a large difference that falls outside 1..15000, so
        // the very first flush is never held back.
        if (timeSinceLastSync in 1L..15_000L) {
            AppticsLogger.log("ZennonixRemoteLogger - Logs cannot be flushed within 15seconds interval.")
            return
        }

        if (preferences.getBoolean("isLogsSyncBlocked", false) && timeSinceLastSync < 60_000) {
            AppticsLogger.log("ZennonixRemoteLogger - Logs cannot be synced at this moment, Throttling Error")
            return
        }

        // syncLock keeps two flushes from uploading the same files at once.
        syncLock.withLock {
            // Cleanup runs under flushLock so that no writer holding the same lock changes files
            // while they are deleted.
            flushLock.withLock {
                cleanLogDirectory()
            }

            // Upload at most three log files per flush
            for (i in 0..2) {
                // Each pass takes the oldest remaining file. Deleting it after upload moves the
                // next pass on to a newer one, and a kept file ends the passes through the break
                // or gets picked again.
                val file = findCurrentLogFile() ?: break
                val result = try {
                    uploadLogs(file.readText(), file.nameWithoutExtension)
                } catch (e: FileNotFoundException) {
                    AppticsLogger.logException("ZennonixRemoteLogger", e)
                    // The file vanished between listing and reading. This pass is used up, and the
                    // loop moves on without touching the sync preferences.
                    continue
                }

                // An unknown-host result means no request reached the server, so it doesn't count
                // as a sync and doesn't restart the 15-second window.
                if (result.status != ApiResponse.ResponseStatus.UNKNOWN_HOST) {
                    preferences.edit()
                        .putLong("lastLogsSyncedTime", f_2.o())
                        .apply()
                }

                // Throttling sets the block flag and stops this flush. Later flushes are then
                // refused until 60 seconds have passed since the last recorded sync.
                if (result.status == ApiResponse.ResponseStatus.URL_THROTTLING_ERROR) {
                    preferences.edit()
                        .putBoolean("isLogsSyncBlocked", true)
                        .apply()

                    break
                }

                // Any other response, success or failure, clears the throttle block.
                preferences.edit()
                    .putBoolean("isLogsSyncBlocked", false)
                    .apply()

                // The file stays on disk only for unknown-host and throttling results, so it can
                // be retried on a later flush. Every other status deletes it, including server
                // errors.
                if (result.status != ApiResponse.ResponseStatus.UNKNOWN_HOST && result.status != ApiResponse.ResponseStatus.URL_THROTTLING_ERROR) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Logs count as enabled only while device tracking is on, whatever the stored flag says.
     */
    override fun isEnabled(): Boolean = if (deviceTrackingState.isTrackingEnabled()) {
        preferences.getBoolean("isLogsTrackingEnabled", false)
    } else false

    override fun setEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("isLogsTrackingEnabled", enabled).apply()
    }
}
