/*
 * Contract for keeping and sending feedback. initialize binds a context before the other calls. In
 * the stored path, saveFeedback returns a row id, a background worker later calls sendFeedback
 * with that id, and removeFeedback drops the row.
 */
package feedback

import android.content.Context
import android.net.Uri
import androidx.work.ListenableWorker

/**
 * Keeps feedback until it is sent: saveFeedback stores it and gives its row id, which the send
 * worker passes back to sendFeedback.
 */
interface UserDataStore {
    /**
     * The test calls this again on an existing store to point it at a new application.
     */
    fun initialize(context: Context)

    suspend fun saveFeedback(
        feedInfo: String,
        feedbackTitle: String?,
        category: String?,
        additionalInfo: String?,
        logs: StringBuilder?,
        diagnostics: StringBuilder?,
        attachments: ArrayList<Uri>
    ): Int

    /**
     * Sends feedback at once, without storing it. Returns a FeedbackFailure when it could not be
     * sent.
     */
    suspend fun sendFeedback(
        feedInfo: String,
        feedbackTitle: String?,
        category: String?,
        additionalInfo: String?,
        logs: StringBuilder?,
        diagnostics: StringBuilder?,
        attachments: ArrayList<Uri>
    ): Any

    /**
     * Returns a WorkManager result, so a worker can report success, failure or retry directly from
     * it.
     */
    suspend fun sendFeedback(feedbackRowId: Int): ListenableWorker.Result

    fun removeFeedback(feedbackRowId: Int)
}
