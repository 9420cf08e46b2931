/*
 * Turns feedback text, optional log and diagnostics text and screenshot paths into a feedback
 * record plus attachments, then sends them to the server either at once or later through a
 * background worker. uploadFeedback sends everything in one pass and reports the outcome as a
 * result object. submitFeedback instead stores the record and its attachments and returns the new
 * row id. runSync takes that row id later, uploads the body once to get the server feed id, then
 * uploads each stored attachment, counting failures on the record and on each attachment. Every
 * upload goes through executeWithAuth, which supplies the client, token, device and user to each
 * request.
 */
package feedback

import android.content.Context
import androidx.work.ListenableWorker
import com.zoho.zennonix.core.f_2
import core.AppticsCore
import app.session2.DeviceManager
import app.session2.DeviceTrackingState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppticsLogger
import network.ApiRequest
import network.ApiResponse
import network.AuthProtocol
import network.RequestFactory
import app.storage.ZennonixDBWrapper
import app.zennonix.user.UserSyncService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.util.ArrayList
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * workerDispatcher drives only the cleanup in clearFeedbackTables; submitFeedback and
 * uploadFeedback switch to Dispatchers.IO themselves.
 */
class FeedbackManager (
    private val context: Context,
    private val zennonixDB: ZennonixDBWrapper,
    private val zennonixDeviceManager: DeviceManager,
    private val zennonixDeviceTrackingState: DeviceTrackingState,
    private val zennonixUserManager: UserSyncService,
    private val zennonixAuthProtocol: AuthProtocol,
    private var workerDispatcher: CoroutineDispatcher = Dispatchers.IO
): UserDataStore {

    /**
     * Builds an unsaved FeedbackEntity tied to the current device and, when tracking allows, to
     * the user. It returns null only when no device row id is cached and getDevice yields nothing.
     */
    private suspend fun fetchFeedbackEntity(
        feedInfo: String?,
        appUserId: String?,
        orgId: String?,
        guestMail: String?
    ): FeedbackEntity? {
        // With anonymous or disabled tracking the user lookup is skipped, so the entity gets user
        // row id -1 even when appUserId is given.
        val skipUser = zennonixDeviceTrackingState.isAnonymousTracking() || zennonixDeviceTrackingState.isTrackingDisabled()
        val user = if (appUserId == null || skipUser) {
            null
        } else {
            zennonixUserManager.getUser(appUserId, orgId)
        }
        // -1 means no cached device row id, so the device is fetched and its rowId is used.
        var deviceRowId = zennonixDeviceManager.getDeviceRowId()
        if (deviceRowId == -1) {
            val device = zennonixDeviceManager.getDevice() ?: return null
            deviceRowId = device.rowId
        }
        val feedbackEntity = FeedbackEntity(deviceRowId, user?.rowId ?: -1)
        feedbackEntity.feedInfo = feedInfo
        // An appUserId that did not resolve to a user row is stored as the guest mail in place of
        // the guestMail argument; for example, anonymous tracking with appUserId set puts that id
        // there.
        if (feedbackEntity.userRowId == -1 && appUserId != null) {
            feedbackEntity.guestMail = appUserId
            return feedbackEntity
        }
        // Otherwise a null guestMail becomes an empty string, which uploadFeedbackBody treats as
        // no guest mail.
        feedbackEntity.guestMail = guestMail ?: ""
        return feedbackEntity
    }

    /**
     * Returns one Attachment per written log or diagnostics file, then one per screenshot path,
     * all carrying feedId; nothing is stored here. A file that fails to write is left out, so two
     * screenshots with a failing log write give two attachments.
     */
    private suspend fun generateUploadEntity(
        feedId: Int,
        compressedAppLogs: StringBuilder?,
        compressedDiagnostics: StringBuilder?,
        deviceScreenshots: ArrayList<String>
    ): ArrayList<Attachment> {
        val attachments = ArrayList<Attachment>()

        compressedAppLogs?.let {
            // The kind label and the feed id in the name keep log and diagnostics files for one
            // feed id apart.
            val file = writeCompressedFile(it, f_2.o() + "-logFilewithFeedId" + feedId)
            if (file != null) {
                attachments.add(Attachment(feedId).apply {
                    isLogFile = true
                    fileUri = file.absolutePath
                })
            }
        }
        compressedDiagnostics?.let {
            val file = writeCompressedFile(it, f_2.o() + "-diagnosticsFilewithFeedId" + feedId)
            if (file != null) {
                attachments.add(Attachment(feedId).apply {
                    isDiagnosticsFile = true
                    fileUri = file.absolutePath
                })
            }
        }
        // Screenshot strings are used as given; no file is copied or checked here.
        deviceScreenshots.forEach {
            attachments.add(Attachment(feedId).apply {
                isImage = true
                fileUri = it
            })
        }
        return attachments
    }

    /**
     * Sends the feedback body for the entity's device and user and returns the raw response;
     * callers read the server feed id from its feedid field.
     */
    private suspend fun uploadFeedbackBody(feedbackEntity: FeedbackEntity): ApiResponse {
        return zennonixAuthProtocol.executeWithAuth(feedbackEntity.deviceRowId, feedbackEntity.userRowId) { client, token, device, user ->
            val jsonBody = JSONObject()
            // The !! throws if device meta is null, and the JSONObject constructor throws if
            // feedInfo is not valid JSON object text.
            jsonBody.put("meta", device.meta!!)
            jsonBody.put("feedinfo", JSONObject(feedbackEntity.feedInfo))
            // Exactly one of deviceId and anonymousId is sent, chosen by whether a user was
            // resolved; userId is sent only when non-blank, and guest mail only when non-empty.
            val request = RequestFactory.feedbackRequest(
                "Bearer $token",
                device.mapId,
                device.apiKey,
                if (feedbackEntity.guestMail.length > 0) f_2.R(context, feedbackEntity.guestMail) else null,
                deviceId = if (user != null) device.deviceId else null,
                anonymousId = if (user == null) device.anonymousId else null,
                userId = if (user != null && user.userId.isNotBlank()) user.userId else null,
                orgId = user?.orgId,
                body = f_2.M(context, jsonBody.toString()),
                sdkVersion = f_2.L(),
                osVersion = f_2.C(),
                appVersionId = device.appVersionId,
                frameworkId = device.frameworkId
            )
            client.execute(request = request)
        }
    }

    /**
     * Uploads the stored attachments of a row whose body is already on the server. Success deletes
     * an attachment row, while failure raises its syncFailedCounter and saves it. The feedback row
     * is deleted with success once none remain; otherwise the result is retry.
     */
    private suspend fun uploadAttachments(feedbackEntity: FeedbackEntity): ListenableWorker.Result {
        // deleteFailedAttachments runs before the list is read, so whatever it removes is not
        // attempted in this pass.
        f_2.S(zennonixDB) { it.F().deleteFailedAttachments(feedbackEntity.rowId) }
        val attachments = f_2.S(zennonixDB) { it.F().getAttachments(feedbackEntity.rowId) }
        // A null list skips this branch and the loop, and the outcome then rests on the second
        // read.
        if (attachments != null && attachments.isEmpty()) {
            f_2.S(zennonixDB) {
                AppticsLogger.createLog("Removed FeedbackEntity. All attachments have been synced or are empty.")
                it.J().delete(feedbackEntity)
            }
            return ListenableWorker.Result.success()
        }
        if (attachments != null) {
            // Each attachment is tried once per pass, and one failure does not stop the rest.
            for (attachment in attachments) {
                val response = uploadAttachment(feedbackEntity, attachment)
                if (response.isSuccess) {
                    f_2.S(zennonixDB) { it.F().delete(attachment) }
                } else {
                    attachment.syncFailedCounter = attachment.syncFailedCounter + 1
                    f_2.S(zennonixDB) {
                        AppticsLogger.createLog("Threshold counter increase in Attachment. Count: " + attachment.syncFailedCounter)
                        it.F().update(attachment)
                    }
                }
            }
        }
        // Any attachment still stored failed to upload, so the worker retries later.
        val remaining = f_2.S(zennonixDB) { it.F().getAttachments(feedbackEntity.rowId) }
        // A null read counts as leftovers, so the row is deleted only after an empty list is
        // confirmed.
        if (remaining == null || !remaining.isEmpty()) {
            return ListenableWorker.Result.retry()
        }
        f_2.S(zennonixDB) {
            AppticsLogger.createLog("Removed FeedbackEntity. All attachments have been synced or are empty.")
            it.J().delete(feedbackEntity)
        }
        return ListenableWorker.Result.success()
    }

    suspend fun uploadAttachment(
        feedbackEntity: FeedbackEntity,
        attachment: Attachment
    ): ApiResponse {
        return if (attachment.isImage) {
            // Image paths are parsed as URIs, so fileUri must be an absolute file URI; a plain
            // path without a scheme makes the File constructor throw.
            val attachmentFile = File(URI(attachment.fileUri))
            zennonixAuthProtocol.executeWithAuth(feedbackEntity.deviceRowId, feedbackEntity.userRowId) { client, token, device, _ ->
                val filePart = ApiRequest.FilePart("attachment", attachmentFile.name, "image/*", attachmentFile)
                val request = RequestFactory.attachmentRequest(
                    "Bearer $token",
                    device.mapId,
                    device.apiKey,
                    feedbackEntity.feedId,
                    f_2.L(),
                    f_2.C(),
                    filePart,
                    device.appVersionId,
                    device.frameworkId
                )
                client.execute(request = request)
            }
        } else {
            zennonixAuthProtocol.executeWithAuth(feedbackEntity.deviceRowId, feedbackEntity.userRowId) { client, token, device, _ ->
                val filePart = if (attachment.isLogFile) {
                    // Log and diagnostics files are opened as plain paths, matching the
                    // absolutePath stored by generateUploadEntity.
                    ApiRequest.FilePart("logfile_compressed", "logfile.txt", "text/*", File(attachment.fileUri))
                } else {
                    ApiRequest.FilePart("dyninfo_compressed", "dyninfo.txt", "text/*", File(attachment.fileUri))
                }
                val request = RequestFactory.attachmentRequest(
                    "Bearer $token",
                    device.mapId,
                    device.apiKey,
                    feedbackEntity.feedId,
                    f_2.L(),
                    f_2.C(),
                    filePart,
                    device.appVersionId,
                    device.frameworkId
                )
                client.execute(request = request)
            }
        }
    }

    /**
     * Gzips the UTF-8 text into a cache-directory file, replacing any file of the same name, and
     * returns that file; on IOException it logs the error and returns null.
     */
    private fun writeCompressedFile(stringBuilder: StringBuilder, fileName: String): File? {
        val file = File(context.cacheDir, fileName)
        try {
            val stream: OutputStream = GZIPOutputStream(FileOutputStream(file))
            stream.write(stringBuilder.toString().toByteArray(Charsets.UTF_8))
            // Closing writes the gzip trailer, so the file is returned only after it is complete.
            stream.close()
            return file
        } catch (e: IOException) {
            AppticsLogger.createErrorLog("FeedbackManager", e)
            return null
        }
    }

    /**
     * Skips AppticsCore initialization when AppticsCore already reports itself initialized.
     */
    override fun initialize(context: Context) {
        with(AppticsCore) {
            if (!isInitialized()) {
                initialize(context)
            }
        }
    }

    /**
     * Sends feedback immediately without storing a row: first the body, then each attachment,
     * stopping at the first attachment that fails. Returns FeedbackNotCreated,
     * FeedbackUploadFailed, AttachmentUploadFailed with that file's path, or FeedbackUploaded.
     */
    override suspend fun uploadFeedback(
        feedInfo: String?,
        appUserId: String?,
        orgId: String?,
        guestMail: String?,
        compressedAppLogs: StringBuilder?,
        compressedDiagnostics: StringBuilder?,
        deviceScreenshots: ArrayList<String>
    ): Any = withContext(Dispatchers.IO) {
        val feedbackEntity = fetchFeedbackEntity(feedInfo, appUserId, orgId, guestMail)
            ?: return@withContext FeedbackNotCreated()
        // Attachments are built with feed id -1 before the body is sent, because uploadAttachment
        // takes the feed id from the entity, not from the attachment.
        val attachments = generateUploadEntity(-1, compressedAppLogs, compressedDiagnostics, deviceScreenshots)
        AppticsLogger.createLog("FeedbackEntity: " + feedbackEntity.feedInfo)
        val response = uploadFeedbackBody(feedbackEntity)
        if (!response.isSuccess) {
            return@withContext FeedbackUploadFailed()
        }
        // optLong gives 0 when the response has no feedid field.
        feedbackEntity.feedId = response.json.optLong("feedid")
        for (attachment in attachments) {
            if (!uploadAttachment(feedbackEntity, attachment).isSuccess) {
                return@withContext AttachmentUploadFailed(attachment.fileUri)
            }
        }
        FeedbackUploaded()
    }

    /**
     * Stores the feedback and its attachments for later sync and returns the feedback row id, or
     * -1 if no entity could be built or the insert step returned null.
     */
    override suspend fun submitFeedback(
        feedInfo: String?,
        appUserId: String?,
        orgId: String?,
        guestMail: String?,
        compressedAppLogs: StringBuilder?,
        compressedDiagnostics: StringBuilder?,
        deviceScreenshots: ArrayList<String>
    ): Int = withContext(Dispatchers.IO) {
        val feedbackEntity = fetchFeedbackEntity(feedInfo, appUserId, orgId, guestMail)
            ?: return@withContext -1
        val rowId = f_2.S(zennonixDB) {
            AppticsLogger.createLog("FeedbackEntity: " + feedbackEntity.feedInfo)
            AppticsLogger.createLog("Feedback entity has been inserted in the database.")
            it.J().insert(feedbackEntity)
        } ?: return@withContext -1
        // Attachments carry the feedback row id, so row 42 produces file names ending in
        // -logFilewithFeedId42 and -diagnosticsFilewithFeedId42.
        val attachments = generateUploadEntity(rowId.toInt(), compressedAppLogs, compressedDiagnostics, deviceScreenshots)
        f_2.S(zennonixDB) {
            if (!attachments.isEmpty()) {
                AppticsLogger.createLog("Attachment entities have been inserted in the database.")
            }
            // insertAll also runs for an empty list; only the log line depends on the list being
            // non-empty.
            it.F().insertAll(attachments)
        }
        rowId.toInt()
    }

    /**
     * Worker step for a stored feedback row. It fails for noId or an unknown row, and deletes the
     * row and its failed attachments once syncFailedCounter reaches 3. Otherwise it uploads the
     * body if needed, then the attachments.
     */
    override suspend fun runSync(feedId: Int): ListenableWorker.Result {
        if (feedId == noId) {
            return ListenableWorker.Result.failure()
        }
        val feedbackEntity = f_2.S(zennonixDB) { it.J().getFeedback(feedId) } ?: return ListenableWorker.Result.failure()
        // Only body-upload failures raise this counter, so three failed attempts take it 0, 1, 2,
        // 3 with a retry after each, and the fourth run deletes the row.
        if (feedbackEntity.syncFailedCounter < 3) {
            AppticsLogger.createLog("FeedbackEntity: ${feedbackEntity.feedInfo}")
            // A feed id of -1 means the feedback body has not been uploaded yet.
            if (feedbackEntity.feedId == -1L) {
                val response = uploadFeedbackBody(feedbackEntity)
                // A failed response and a success without feedid both count as failure, since
                // optLong returns 0 for a missing field.
                val serverFeedId = if (response.isSuccess) response.json.optLong("feedid") else 0L
                if (serverFeedId == 0L) {
                    feedbackEntity.syncFailedCounter = feedbackEntity.syncFailedCounter + 1
                    f_2.S(zennonixDB) { it.J().update(feedbackEntity) }
                    return ListenableWorker.Result.retry()
                }
                // The feed id is saved before attachments are tried, so a later retry skips the
                // body and goes straight to the attachments.
                feedbackEntity.feedId = serverFeedId
                f_2.S(zennonixDB) { it.J().update(feedbackEntity) }
                return uploadAttachments(feedbackEntity)
            }
            return uploadAttachments(feedbackEntity)
        } else {
            // The row and its failed attachments are removed together, and failure ends the work
            // without a retry.
            f_2.S(zennonixDB) {
                it.J().delete(feedbackEntity)
                it.F().deleteFailedAttachments(feedbackEntity.rowId)
            }
            AppticsLogger.createLog("Feedback sync threshold limit was exceeded. FeedbackEntity and attachments were deleted.")
            AppticsLogger.createLog("FeedbackEntity: ${feedbackEntity.feedInfo}")
			return ListenableWorker.Result.failure()
        }
    }

    /**
     * Deletes the attachment rows and then the feedback row on workerDispatcher, and does not wait
     * for the deletion to finish.
     */
    override fun clearFeedbackTables(feedbackRowId: Int) {
        CoroutineScope(workerDispatcher).launch {
            f_2.S(zennonixDB) {
                it.F().deleteByFeedbackRowId(feedbackRowId)
                it.J().deleteByRowId(feedbackRowId)
                AppticsLogger.createLog("Feedback and Attachment tables have been cleared from the foreground service.")
            }
        }
    }

    companion object {
        /**
         * runSync rejects -1 outright; submitFeedback also returns -1 when nothing was stored.
         */
        private var noId = -1
    }
}
