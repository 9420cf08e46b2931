/*
 * Backs a feedback screen that exposes a FeedbackAction's accounts and items, builds an IssueInfo
 * for a recording, and passes the message, chosen account, device metadata and switch states to
 * FeedbackController.sendFeedback. Draft state is stored as JSON under the "feed_state" preference
 * key. The view's spinner position indexes accountsList in both buildIssueInfo and submitFeedback.
 * Call getCachedAccountName before submitFeedback, because only that call fills the pair that
 * submitFeedback reads.
 */
package com.zoho.zennonix.feedback.ui

import android.graphics.BitmapFactory
import android.util.Patterns
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import attachment.Attachment
import feedbackmodel.DeviceMeta
import app.feedback.DiagnosticsLogCollector
import feedbackmodel.FeedbackAction
import app.feedback.FeedbackController
import app.feedback.FeedbackPayload
import app.usersync.UserSync
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.feedback.ZennonixFeedbackModuleImpl
import com.zoho.quartz.Quartz
import com.zoho.quartz.core.model.IssueInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ZennonixFeedbackViewModel(private val zennonixFeedbackAction: FeedbackAction): ViewModel() {
    var recordingReady = false

    var loading = true

    /**
     * Set only by getCachedAccountName; submitFeedback sends the second part only when the first
     * part equals the chosen email.
     */
    private var cachedAccount: Pair<String, String>? = null

    val accountsList = zennonixFeedbackAction.accounts
    val knownAccounts = zennonixFeedbackAction.knownAccounts
    /**
     * Copied once from the action when the ViewModel is built; saveFeedbackState stores this
     * value.
     */
    var selectedIndex = zennonixFeedbackAction.selectedIndex
    val feedbackItems = zennonixFeedbackAction.feedbackItems

    init {
        // Collection runs on Dispatchers.Default and is cancelled with viewModelScope when the
        // ViewModel is cleared.
        viewModelScope.launch(Dispatchers.Default) {
            RecordingFlowWrapper(ZennonixFeedbackModuleImpl.feedbackSettings.actionFlow()).collect {
                recordingReady = true
                loading = false
            }
        }
    }

    /**
     * Doubles the factor while both halved sides still reach the request. For a 3000-wide,
     * 4000-high image against 1000x1000, the halves are 2000 and 1500, so it doubles to 2 and
     * stops at 1500/2 < 1000, returning 2; an image no larger than requested gets 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth

        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            while (halfHeight/inSampleSize >= reqHeight && halfWidth/inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun clearFeedbackState() {
        // Nothing is cleared unless the config provider flag is set; putting null removes the key,
        // and commit writes the change before the Quartz session is cleared.
        if(ZennonixModule.configProvider) {
            FeedbackController.preferences.edit().putString("feed_state", null).commit()
            Quartz.clearQuartzSession()
        }
    }

    fun getCachedAccountName(): String? {
        // A null result leaves any earlier cached pair in place.
        return UserSync.fetchUserInfo()?.also { cachedAccount = it }?.first
    }

    fun hasRecordings(): Boolean {
        return feedbackItems.any { it is Attachment.RecordingItem }
    }

    fun buildIssueInfo(mailLayout: AppCompatSpinner): IssueInfo {
        val selectedAccountPosition: Int = mailLayout.selectedItemPosition
        val selectedEmail: String = accountsList[selectedAccountPosition]
        // The fixed address replaces the chosen one when shake-for-feedback is on with position 0,
        // when the email is a known account, or when it fails the email pattern.
        return IssueInfo(
            if ((FeedbackController.isShakeForFeedbackEnabled && selectedAccountPosition == 0)
                || knownAccounts.contains(selectedEmail)
                || !Patterns.EMAIL_ADDRESS.matcher(selectedEmail).matches()
            ) {
                "user@example.com"
            } else {
                selectedEmail
            },
            "Zennonix Recording",
            "Zennonix feedback recording attachment"
        )
    }

    /**
     * Treats a byte count given as a decimal string and truncates it: "1536" gives "1 KB" and
     * "2500000" gives "2 MB". Eight digits are accepted only as "10000000", and longer strings
     * throw.
     */
    fun formatFileSize(size: String): String {
        when (size.length) {
            in 0..3 -> return "$size B"
            in 4..6 -> return size.substring(0, size.length - 3) + " KB"
            7 -> return size.substring(0, size.length - 6) + " MB"
            8 -> return if (size == "10000000") "10 MB" else throw Exception()
            else -> throw Exception()
        }
    }

    fun getSavedFeedbackState(): FeedbackPayload? {
        return FeedbackController.preferences.getString("feed_state", null)?.let { FeedbackPayload.fromJson(it) }
    }

    fun saveFeedbackState(feedbackMessage: String, systemLogsSwitch: Boolean, diagnosticInfoSwitch: Boolean) {
        val eraseKeys = FeedbackPayload(
            feedbackMessage = feedbackMessage,
            accounts = accountsList,
            knownAccounts = knownAccounts,
            selectedIndex = selectedIndex,
            systemLogsSwitch = systemLogsSwitch,
            diagnosticInfoSwitch = diagnosticInfoSwitch,
            feedbackItems = feedbackItems,
        )

        val editor = FeedbackController.preferences.edit()
        // apply writes asynchronously, unlike the commit in clearFeedbackState.
        editor.putString("feed_state", eraseKeys.toJson())
        editor.apply()
    }

    fun submitFeedback(
        deviceMeta: DeviceMeta,
        feedbackMessage: String,
        mailLayout: AppCompatSpinner,
        systemLogsSwitch: SwitchCompat,
        diagnosticInfoSwitch: SwitchCompat,
        customPayload: String?,
        onResult: ((Any?) -> Unit)?
    ) {
        val selectedAccountPosition: Int = mailLayout.selectedItemPosition
        val selectedEmail: String = accountsList[selectedAccountPosition]

        // Attachment items as strings
        val attachmentList = ArrayList<String>().apply {
            // Only AttachmentItem files are sent; recording items are left out.
            feedbackItems.forEach {
                if (it is Attachment.AttachmentItem) {
                    add(it.file().toString())
                }
            }
        }

        // && binds tighter than ||, so the sender email is omitted for shake-for-feedback at
        // position 0 or for a known account, which goes in the fourth argument instead. Logs and
        // diagnostics are sent only when the switch is on and the collector has some.
        FeedbackController.sendFeedback(
            feedbackMessage,
            if ((FeedbackController.isShakeForFeedbackEnabled && selectedAccountPosition == 0 || knownAccounts.contains(selectedEmail)).not()) {
                selectedEmail
            } else null,
            cachedAccount?.takeIf { selectedEmail == it.first }?.second,
            if (knownAccounts.contains(selectedEmail)) {
                selectedEmail
            } else null,
            deviceMeta.orientation, deviceMeta.batteryStatus, deviceMeta.networkStatus,
            deviceMeta.serviceProvider,
            feedbackLogs = systemLogsSwitch.isChecked && DiagnosticsLogCollector.hasLogs(),
            feedbackDiagnostics = diagnosticInfoSwitch.isChecked && DiagnosticsLogCollector.hasDiagnostics(),
            attachments = attachmentList,
            customPayload = customPayload,
            onResult
        )
    }
}
