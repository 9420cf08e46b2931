/*
 * Turns server answers and bundled JSON into the framework's models, mostly by passing the text
 * through JSONParserNew.getSuccessJSON and reading keys with defaults. The top-level functions,
 * which Java sees as JSONParserFunctions, hand form answers to the V2 parsers, wrapping a bare
 * task array into an answer object first. JSONParserKt also runs on-user-input formula threads as
 * a batch: runOnUserInputThreads fills a shared pool under a lock, starts the threads and waits on
 * a condition. checkComplete or clearThreadPoolAndthrowException signals that condition when the
 * pool empties or a thread fails, and each new batch resets this shared state.
 */
@file:JvmName("JSONParserFunctions")

package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCGalleryApplication
import com.zoho.creator.framework.model.components.ZCApprovalTask
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.page.ZCClientTask
import com.zoho.creator.framework.model.components.page.ZCCustomFunctionResponse
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordApprovalElement
import com.zoho.creator.framework.model.components.report.ZCRecordApprovalHistory
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The older (V1 and single-app service) answers and the JSON the app reads from files. The form
 * calls of V1 share the V2 parsers: their answers have the same shape.
 */
@Throws(ZCException::class)
fun parseForForm(response: String?, appLinkName: String, appOwner: String, queryString: String?, isEditForm: Boolean, isReForm: Boolean): ZCForm? {
    // A minimal application is built from the owner and link name alone, the link name filling
    // both name slots, because the V2 parser takes an application object.
    val application = ZCApplication(appOwner, appLinkName, appLinkName, false, null)
    return JSONParserNew.parseForFormV2(application, response, appLinkName, appOwner, queryString, isEditForm, isReForm)
}

@Throws(ZCException::class)
@JvmName("parseResponseForForm")
fun String?.parseForForm(appLinkName: String, appOwner: String, queryString: String?, isEditForm: Boolean, isReForm: Boolean): ZCForm? {
    return parseForForm(this, appLinkName, appOwner, queryString, isEditForm, isReForm)
}

@Throws(ZCException::class)
fun parseForZCActionResult(response: String?): ZCActionResult {
    return JSONParserNew.parseForZCActionResultV2(response)
}

/**
 * The answer is either an answer object with "tasks" or the bare array of tasks.
 */
@Throws(ZCException::class)
suspend fun parseAndCallFormEvents(
    response: String?, form: ZCForm?, recordDataChanged: Boolean, showErrorAlert: Boolean,
    showMessageAlert: Boolean, isOnLoad: Boolean = false
): ZCActionResult {
    // Example: "[{...}]" becomes {"code":3000,"tasks":[{...}]}, the code parseGalleryAnswer treats
    // as non-error, so the V2 parser always sees an object. Leading spaces are ignored by the
    // check but kept in the text, and null passes through unchanged.
    val answer = if (response != null && response.trim().startsWith("[")) "{\"code\":3000,\"tasks\":$response}" else response
    return JSONParserNew.parseAndCallFormEventsV2(answer, form, recordDataChanged, showErrorAlert, showMessageAlert, isOnLoad, false)
}

object JSONParserKt {

    /**
     * Set when one of the on-user-input threads started for a form event fails; the others then
     * stop reporting to the pool.
     */
    @Volatile
    var isExceptionOccurredMultiThreading = false

    /**
     * Keyed by threadName and guarded by its own monitor rather than the lock, so a finishing
     * thread can leave it without taking the lock.
     */
    private val onUserInputThreadPool = HashMap<String, OnUserInputThread>()
    private val lockForOnUserInputThreads = ReentrantLock()
    /**
     * A var because initializeThreadObjects makes a new one per batch; the wait and both
     * signalling methods always use the current one.
     */
    private var onUserInputThreadsCondition = lockForOnUserInputThreads.newCondition()
    /**
     * Set by a failing thread; once non-null it ends the wait loop in runOnUserInputThreads, which
     * then throws it.
     */
    private var exceptionInThread: ZCException? = null

    /**
     * Called first in runOnUserInputThreads, before any thread of the new batch exists, so
     * leftovers of an earlier batch cannot end or fail the new wait.
     */
    fun initializeThreadObjects() {
        isExceptionOccurredMultiThreading = false
        exceptionInThread = null
        synchronized(onUserInputThreadPool) {
            onUserInputThreadPool.clear()
        }
        onUserInputThreadsCondition = lockForOnUserInputThreads.newCondition()
    }

    fun removeFromThreadPool(threadName: String) {
        synchronized(onUserInputThreadPool) {
            onUserInputThreadPool.remove(threadName)
        }
    }

    /**
     * Wakes the waiting form event once every thread has left the pool.
     */
    fun checkComplete() {
        // Emptiness is read under the pool monitor and the signal is sent under the lock. The
        // waiter rechecks the pool after waking, so a signal that arrives early or twice only
        // costs one more check.
        val isEmpty = synchronized(onUserInputThreadPool) { onUserInputThreadPool.isEmpty() }
        if (isEmpty) {
            // A Condition may only be signalled by the holder of its lock, which the waiter
            // releases inside await.
            lockForOnUserInputThreads.withLock { onUserInputThreadsCondition.signalAll() }
        }
    }

    /**
     * Drops the remaining threads, hands the error to the waiting form event and raises it in the
     * failing thread too.
     */
    fun clearThreadPoolAndthrowException(exception: ZCException) {
        // The error is stored before the pool is cleared and the signal sent, so the woken waiter
        // throws it instead of returning as if every thread had succeeded.
        exceptionInThread = exception
        synchronized(onUserInputThreadPool) {
            onUserInputThreadPool.clear()
        }
        lockForOnUserInputThreads.withLock { onUserInputThreadsCondition.signalAll() }
        throw exception
    }

    /**
     * Runs the formula actions of the given fields, each on its own thread, and returns when all
     * have finished. The first failure is raised here.
     */
    @Throws(ZCException::class)
    internal fun runOnUserInputThreads(fields: List<ZCField>, form: ZCForm?) {
        if (fields.isEmpty()) {
            return
        }
        initializeThreadObjects()
        val threads = fields.map { field ->
            val thread = OnUserInputThread(field, form)
            // Example: field "Amount" on a thread named "Thread-7" gets the key "AmountThread-7";
            // the thread's name keeps keys apart when a field name appears twice.
            thread.threadName = field.fieldName + thread.name
            thread
        }
        // The lock is held before any thread starts, so no thread can signal before this method
        // waits: signalAll needs the same lock, which await releases.
        lockForOnUserInputThreads.withLock {
            synchronized(onUserInputThreadPool) {
                // Every entry is added before any thread starts, so an early finisher cannot see
                // an empty pool while other threads are still unregistered.
                threads.forEach { onUserInputThreadPool[it.threadName] = it }
            }
            threads.forEach { it.start() }
            // A loop rather than one await, because await can wake without a signal; the pool and
            // the error are rechecked each time.
            while (synchronized(onUserInputThreadPool) { onUserInputThreadPool.isNotEmpty() } && exceptionInThread == null) {
                onUserInputThreadsCondition.await()
            }
        }
        // Thrown in the calling thread after the lock is released; when every thread succeeded,
        // the error is null and this returns normally.
        exceptionInThread?.let { throw it }
    }

    @JvmStatic
    fun parseDoubleValue(value: String?, defaultValue: Double): Double {
        // Example: " 12.5 " gives 12.5, while "abc", "" or null give defaultValue.
        return value?.trim()?.toDoubleOrNull() ?: defaultValue
    }

    /**
     * Images in record HTML may point at the server with a path only; they are made full URLs so a
     * WebView or image loader can fetch them.
     */
    @JvmStatic
    fun replaceURLForCreatorImage(html: String): String {
        val server = ZCURL.getCreatorServerURL()
        // Example: src="/img/a.png" becomes src="<server>/img/a.png" in both quote styles,
        // <server> being what getCreatorServerURL returns; sources with a scheme are left alone
        // because they do not start with a slash.
        return html.replace("src=\"/", "src=\"$server/").replace("src='/", "src='$server/")
    }

    /**
     * A download address for a file kept by the server: a path on the server, or a full URL on a
     * server domain. Null for any other address.
     */
    @JvmStatic
    fun getCreatorFileDownloadUrlPair(value: String?, application: ZCApplication?): URLPair? {
        if (value.isNullOrBlank()) {
            return null
        }
        val trimmed = value.trim()
        // A leading "//" is not a server path: it starts a protocol-relative address that names a
        // host.
        val isServerPath = trimmed.startsWith("/") && !trimmed.startsWith("//")
        // A full URL counts only if its domain equals the server domain or the live-URL check
        // accepts it; an https address on any other domain gives null.
        val isServerUrl = (trimmed.startsWith("http://") || trimmed.startsWith("https://")) &&
                (ZOHOCreator.getDomainFromUrl(trimmed) == ZCURL.getCreatorServerURLWithoutPrefix() || ZOHOCreator.isCreatorLiveUrl(trimmed))
        if (!isServerPath && !isServerUrl) {
            return null
        }
        return ZCURL.getURLPairFromString(trimmed, null, ZCURLNew.getDefaultHeaders(application))
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun parseFeedbackMailAPIResponse(response: String): Boolean {
        // The parsed object is discarded: a failure can only surface as an exception from
        // getSuccessJSON, and this method never returns false.
        JSONParserNew.getSuccessJSON(response)
        return true
    }

    /**
     * TASK_ID on success; ERROR with the server's message otherwise.
     */
    @JvmStatic
    fun parseForGalleryAppInstallation(response: String): HashMap<String, String>? {
        // The map from parseGalleryAnswer is never null, despite the nullable return type.
        return parseGalleryAnswer(response, "task_id", "TASK_ID")
    }

    /**
     * APP_LINK_NAME once the installation has finished; ERROR when it failed; empty while it runs.
     */
    @JvmStatic
    fun parseForCheckGalleryAppInstallation(response: String): HashMap<String, String> {
        return parseGalleryAnswer(response, "app_link_name", "APP_LINK_NAME")
    }

    /**
     * Example: {"code":2930,"message":"x"} gives {ERROR=x}, {"code":3000,"task_id":"5"} gives
     * {TASK_ID=5}, and {"code":3000} or a JSON null key gives an empty map. A missing code counts
     * as 3000.
     */
    private fun parseGalleryAnswer(response: String, key: String, mapKey: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        try {
            val json = JSONObject(response)
            if (json.optInt("code", 3000) != 3000) {
                map["ERROR"] = json.optString("message")
            } else if (json.has(key) && !json.isNull(key)) {
                map[mapKey] = json.getString(key)
            }
        } catch (e: JSONException) {
            // Text that is not a JSON object becomes the app's generic error under ERROR, so
            // callers only need to look at the map's keys.
            map["ERROR"] = ZOHOCreator.resourceString.getString("an_error_has_occured")
        }
        return map
    }

    /**
     * The gallery list bundled with the app: an array of applications.
     */
    @JvmStatic
    fun parseGalleryApplicationListNew(json: String): List<ZCGalleryApplication> {
        val list = ArrayList<ZCGalleryApplication>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                // getString throws for a missing owner, name or link name; the catch then returns
                // the apps parsed so far and drops the rest.
                val appJSON = array.getJSONObject(i)
                val application = ZCGalleryApplication(appJSON.getString("app_owner"), appJSON.getString("app_name"), appJSON.getString("link_name"))
                // optString gives "" for an absent key, so these texts are never null.
                application.appImageName = appJSON.optString("image")
                application.shortDescription = appJSON.optString("short_description")
                application.longDescription = appJSON.optString("long_description")
                application.appTagLine = appJSON.optString("tag_line")
                val categories = appJSON.optJSONArray("categories")
                // An absent categories array gives an empty list; the !! is never reached then,
                // because the range is empty.
                application.galleryAppCategories = (0 until (categories?.length() ?: 0)).map { categories!!.getString(it) }
                val infos = appJSON.optJSONArray("info")
                application.infoList = (0 until (infos?.length() ?: 0)).map {
                    val info = infos!!.getJSONObject(it)
                    ZCGalleryApplication.AppInfo(info.optString("icon"), info.optString("title"), info.optString("description"))
                }
                list.add(application)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * "tasks" holds the approval tasks, "has_more" whether more can be fetched.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun parseApprovalListJSON(response: String, appLinkName: String, appOwner: String): HashMap<String, Any> {
        val json = JSONParserNew.getSuccessJSON(response)
        // tasks and each record_id are required keys; the other task values fall back to empty
        // text, 0 or an empty list.
        val array = json.getJSONArray("tasks")
        val tasks = ArrayList<ZCApprovalTask>()
        for (i in 0 until array.length()) {
            val task = array.getJSONObject(i)
            val values = task.optJSONArray("field_values")
            // The time is read as milliseconds since the epoch, so a missing time gives the epoch
            // itself.
            tasks.add(
                ZCApprovalTask(
                    task.getString("record_id"), task.optString("submitter"), task.optString("hours"),
                    task.optString("display_name"), task.optString("form_link_name"),
                    ArrayList((0 until (values?.length() ?: 0)).map { values!!.getString(it) }),
                    Date(task.optLong("time", 0L)), appLinkName, appOwner, task.optInt("status", 0), task.optString("approval_id")
                )
            )
        }
        val map = HashMap<String, Any>()
        map["tasks"] = tasks
        map["has_more"] = json.optBoolean("has_more", false)
        return map
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun parseForRecordApprovalElement(response: String): ZCRecordApprovalElement? {
        // An answer without an approval object gives null rather than an element.
        val json = JSONParserNew.getSuccessJSON(response).optJSONObject("approval") ?: return null
        val history = ArrayList<ZCRecordApprovalHistory>()
        val historyArray = json.optJSONArray("history")
        for (i in 0 until (historyArray?.length() ?: 0)) {
            val item = historyArray!!.getJSONObject(i)
            history.add(
                ZCRecordApprovalHistory(
                    item.optString("time"), item.optString("approved_by"), item.optString("period"), item.optString("comments"),
                    item.optString("icon"), item.optString("submitter_id"), item.optString("action"), item.optLong("start", 0L), item.optLong("end", 0L)
                )
            )
        }
        val fields = ArrayList<ZCField>()
        val values = ArrayList<String>()
        // fields and values grow in step, so values[i] belongs to fields[i]; a field without a
        // value gets "".
        val fieldArray = json.optJSONArray("fields")
        for (i in 0 until (fieldArray?.length() ?: 0)) {
            val item = fieldArray!!.getJSONObject(i)
            fields.add(ZCField(item.getString("link_name"), ZCFieldType.getFieldType(item.optString("type")), item.optString("display_name")))
            values.add(item.optString("value"))
        }
        // Defaults for absent keys: labels "Approve" and "Reject", recall and finished false,
        // approving allowed.
        return ZCRecordApprovalElement(
            json.getString("record_id"), json.optString("approve_label", "Approve"), json.optString("reject_label", "Reject"),
            json.optString("requested_by"), json.optString("form_display_name"), json.optString("form_link_name"),
            json.optBoolean("recall_enabled", false), json.optBoolean("finished", false), json.optBoolean("approve_allowed", true),
            history, values, fields
        )
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun parseForApprovalFunctionReturnValues(response: String): ZCActionResult {
        return JSONParserNew.parseForZCActionResultV2(response)
    }

    /**
     * Choices of a lookup or CRM field: {"choices": [{"key": .., "value": ..}]}.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun parseLookUpChoicesFromResponse(response: String?, field: ZCField): List<ZCChoice> {
        return parseChoices(JSONParserNew.getSuccessJSON(response))
    }

    internal fun parseChoices(json: JSONObject): MutableList<ZCChoice> {
        // A missing choices array gives an empty list rather than an error.
        val array = json.optJSONArray("choices") ?: return ArrayList()
        val choices = ArrayList<ZCChoice>()
        for (i in 0 until array.length()) {
            val choice = array.getJSONObject(i)
            // key is required and doubles as the value when value is absent, e.g. {"key":"7"}
            // gives a choice whose key and value are both "7".
            choices.add(ZCChoice(choice.getString("key"), choice.optString("value", choice.getString("key"))))
        }
        return choices
    }

    /**
     * Ids of lookup records deleted since the choices were last fetched.
     */
    @JvmStatic
    fun parseDeletedLookUpChoicesID(response: String?): List<String> {
        return try {
            // A null answer becomes "", which JSONObject rejects, so null, empty or malformed
            // answers and a missing deleted_ids all give an empty list.
            val array = JSONObject(response ?: "").optJSONArray("deleted_ids")
            (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
        } catch (e: JSONException) {
            emptyList()
        }
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun parseCrmLookupChoices(response: String?, recordValue: ZCRecordValue): List<ZCChoice> {
        return parseLookUpChoicesFromResponse(response, recordValue.field)
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun parseCRMLookupChoicesForNewAPI(response: String?, recordValue: ZCRecordValue, isNewRecord: Boolean): List<ZCChoice> {
        val json = JSONParserNew.getSuccessJSON(response)
        val choices = parseChoices(json)
        // each record's fields, {"<label>": "<value>"}, which its summary shows before it is picked
        choices.forEachIndexed { i, choice ->
            val fields = json.getJSONArray("choices").getJSONObject(i).optJSONObject("fields") ?: return@forEachIndexed
            // Each label becomes a single-line field whose link and display names are the label,
            // e.g. {"City":"Paris"} gives one value City = Paris.
            choice.values = fields.keys().asSequence().map { ZCRecordValue(ZCField(it, ZCFieldType.SINGLE_LINE, it), fields.getString(it)) }.toMutableList()
        }
        return choices
    }

    /**
     * The result of a payment: the same answer as a submit.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun parsePaymentCallbackResponse(response: String): ZCActionResult? {
        return JSONParserNew.parseForZCActionResultV2(response)
    }

    /**
     * The tasks a page runs when it opens: {"openurls": [{"url": .., "window": ..}], "infos": [..]}.
     */
    @JvmStatic
    fun parseZMLPageClientTasks(clientTaskString: String?): ZCClientTask? {
        if (clientTaskString.isNullOrBlank()) {
            return null
        }
        return try {
            val json = JSONObject(clientTaskString)
            val openUrls = ArrayList<ZCOpenUrl>()
            val urls = json.optJSONArray("openurls")
            for (i in 0 until (urls?.length() ?: 0)) {
                val url = urls!!.getJSONObject(i)
                // url is required in each entry; a missing one throws, and the catch turns the
                // whole task into null rather than a partial list.
                openUrls.add(ZCOpenUrl(url.getString("url"), JSONParserNew.parseOpenUrlWindowType(url.optString("window"))))
            }
            val infos = json.optJSONArray("infos")
            // infos stays null, not empty, when absent, while openUrls is always a list.
            ZCClientTask(openUrls, infos?.let { array -> (0 until array.length()).map { array.getString(it) } })
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The result of a page button's function: a message to show and a URL to open.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun parseForZMLFunctionReturnValues(response: String): ZCCustomFunctionResponse {
        val json = JSONParserNew.getSuccessJSON(response)
        val functionResponse = ZCCustomFunctionResponse()
        functionResponse.infoMsg = json.optString("info")
        functionResponse.successMessage = json.optString("message")
        val openUrl = json.optJSONObject("openurl")
        if (openUrl != null) {
            functionResponse.openUrlValue = openUrl.optString("url")
            functionResponse.openUrlWindowType = JSONParserNew.parseOpenUrlWindowType(openUrl.optString("window"))
        }
        json.optStringOrNull("return_value")?.let { functionResponse.setFuntionReturnValue(it) }
        return functionResponse
    }

    private fun JSONObject.optStringOrNull(key: String): String? {
        // Unlike optString, which gives "" for an absent key, this gives null for an absent key or
        // a JSON null.
        return if (has(key) && !isNull(key)) getString(key) else null
    }

    /**
     * The one application of the single-app service. Null when the answer names none.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun parseAppDetailsForAppService(response: String?): ZCApplication? {
        // An answer with no application object gives null. workspace_name, display_name and
        // link_name are required, and they fill the slots that parseForForm fills with owner, link
        // name and link name.
        val json = JSONParserNew.getSuccessJSON(response).optJSONObject("application") ?: return null
        val application = ZCApplication(
            json.getString("workspace_name"), json.getString("display_name"), json.getString("link_name"), false,
            json.optStringOrNull("created_time")?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(it) }
        )
        // application_id defaults to "-1" when absent; workspaceId stays null when absent or JSON
        // null.
        application.applicationID = json.optString("application_id", "-1")
        application.workspaceId = json.optStringOrNull("workspace_id")
        return application
    }

    /**
     * A record action with a display criteria is offered only on the records that meet it; the
     * criteria names the record values ("Status == \"Open\"").
     */
    @JvmStatic
    @Throws(CloneNotSupportedException::class)
    fun setActionDisplayCriteriaToRecords(report: ZCReport, records: List<ZCRecord>) {
        ZOHOCreatorReportUtil.setActionDisplayCriteriaToRecords(report, records)
    }
}
