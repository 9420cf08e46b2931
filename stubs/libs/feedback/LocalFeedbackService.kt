/*
 * Stand-in for the analytics service's feedback endpoint and the library's upload client
 * (feedback/FeedbackManager.kt, kept out of the build). It receives feedback and keeps it as JSON
 * files under the app's files/zanalytics-service/feedback/: pending-<id>.json until the send
 * worker delivers it, received-<id>.json afterwards. No network is involved.
 */
package feedback

import android.content.Context
import android.net.Uri
import androidx.work.ListenableWorker
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

class LocalFeedbackService(private var context: Context) : UserDataStore {

    private val folder: File
        get() = File(context.filesDir, "zanalytics-service/feedback").apply { mkdirs() }

    override fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    private fun toJson(
        feedInfo: String, feedbackTitle: String?, category: String?, additionalInfo: String?,
        logs: StringBuilder?, diagnostics: StringBuilder?, attachments: ArrayList<Uri>
    ) = JSONObject().apply {
        put("feedinfo", JSONObject(feedInfo))
        put("title", feedbackTitle)
        put("category", category)
        put("additionalinfo", additionalInfo)
        put("logs", logs?.toString())
        put("diagnostics", diagnostics?.toString())
        put("attachments", JSONArray(attachments.map { it.toString() }))
    }

    @Synchronized
    private fun nextId(): Int {
        val prefs = context.getSharedPreferences("zanalytics_service", Context.MODE_PRIVATE)
        val id = prefs.getInt("last_feedback_id", 0) + 1
        prefs.edit().putInt("last_feedback_id", id).commit()
        return id
    }

    override suspend fun saveFeedback(
        feedInfo: String, feedbackTitle: String?, category: String?, additionalInfo: String?,
        logs: StringBuilder?, diagnostics: StringBuilder?, attachments: ArrayList<Uri>
    ): Int {
        val id = nextId()
        File(folder, "pending-$id.json")
            .writeText(toJson(feedInfo, feedbackTitle, category, additionalInfo, logs, diagnostics, attachments).toString())
        return id
    }

    override suspend fun sendFeedback(
        feedInfo: String, feedbackTitle: String?, category: String?, additionalInfo: String?,
        logs: StringBuilder?, diagnostics: StringBuilder?, attachments: ArrayList<Uri>
    ): Any = try {
        File(folder, "received-${nextId()}.json")
            .writeText(toJson(feedInfo, feedbackTitle, category, additionalInfo, logs, diagnostics, attachments).toString())
        Unit
    } catch (e: IOException) {
        FeedbackFailure(e.toString())
    }

    override suspend fun sendFeedback(feedbackRowId: Int): ListenableWorker.Result {
        val pending = File(folder, "pending-$feedbackRowId.json")
        if (!pending.exists()) return ListenableWorker.Result.failure()
        return if (pending.renameTo(File(folder, "received-$feedbackRowId.json"))) {
            ListenableWorker.Result.success()
        } else {
            ListenableWorker.Result.retry()
        }
    }

    override fun removeFeedback(feedbackRowId: Int) {
        File(folder, "pending-$feedbackRowId.json").delete()
    }

    /**
     * The feedback the service has received, oldest first.
     */
    fun received(): List<JSONObject> =
        (folder.listFiles { file -> file.name.startsWith("received-") } ?: emptyArray())
            .sortedBy { it.name.removePrefix("received-").removeSuffix(".json").toInt() }
            .map { JSONObject(it.readText()) }
}
