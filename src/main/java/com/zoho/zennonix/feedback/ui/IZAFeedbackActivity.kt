/*
 * Feedback screen that collects a message and two opt-in switches, then hands everything to
 * FeedbackController.sendFeedback. Launch extras drive it: an optional default message, the
 * screenshot URI under ATTACHMENT, and orientation, previous screen name, type and source strings,
 * which are forwarded with defaults. The send button disables itself while a send is in flight;
 * the controller's callback is moved to the UI thread, where success closes the screen and failure
 * turns the button back on.
 */
package com.zoho.zennonix.feedback.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import app.feedback.DiagnosticsLogCollector
import app.feedback.FeedbackController
import app.feedback.R
import com.zoho.apptics.feedback.ui.IZAFeedbackDiagnosticsActivity

/**
 * The feedback screen: the user writes a message, chooses whether logs and diagnostics go with
 * it, and sends it together with the annotated screenshot, if one was attached.
 */
class IZAFeedbackActivity : AppCompatActivity() {

    /**
     * Parsed once in onCreate from the launch extra; when it is null, an empty attachment list is
     * sent.
     */
    private var attachment: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zanalytics_feedback_screen)

        val message = findViewById<EditText>(R.id.zanalytics_feedback_message)
        val includeLogs = findViewById<SwitchCompat>(R.id.zanalytics_feedback_include_logs)
        val includeDiagnostics = findViewById<SwitchCompat>(R.id.zanalytics_feedback_include_diagnostics)
        val attachmentView = findViewById<ImageView>(R.id.zanalytics_feedback_attachment)

        // Only on a fresh start, so a restored instance keeps the text the user already typed
        // instead of resetting it to the default message.
        if (savedInstanceState == null) {
            intent.getStringExtra("defaultFeedbackMessage")?.let { message.setText(it) }
        }
        // The user cannot switch on logs or diagnostics that the collector reports as absent.
        includeLogs.isEnabled = DiagnosticsLogCollector.hasLogs()
        includeDiagnostics.isEnabled = DiagnosticsLogCollector.hasDiagnostics()
        findViewById<TextView>(R.id.zanalytics_feedback_view_logs).setOnClickListener { openDiagnostics(true) }
        findViewById<TextView>(R.id.zanalytics_feedback_view_diagnostics).setOnClickListener { openDiagnostics(false) }

        attachment = intent.getStringExtra(ATTACHMENT)?.let { Uri.parse(it) }
        attachment?.let { attachmentView.setImageURI(it) }

        findViewById<Button>(R.id.zanalytics_feedback_send).setOnClickListener {
            // Trimmed, so a message of only spaces counts as empty and shows the error instead of
            // sending.
            val text = message.text.toString().trim()
            if (text.isEmpty()) {
                message.error = getString(R.string.zanalytics_feedback_empty)
                return@setOnClickListener
            }
            // Disabled before sending so a second tap cannot send twice; onSent enables it again
            // on failure.
            it.isEnabled = false
            // Orientation and screen name default to empty strings, type to "1" and source to "0"
            // when the launching screen omits them. The callback result is compared with true, so
            // null counts as failure, and runOnUiThread moves it to the main thread before any
            // view is touched.
            FeedbackController.sendFeedback(
                feedbackMessage = text,
                feedbackTitle = null,
                category = null,
                additionalInfo = null,
                orientation = intent.getStringExtra("orientation") ?: "",
                screenName = intent.getStringExtra("previousScreenName") ?: "",
                type = intent.getStringExtra("type") ?: "1",
                source = intent.getStringExtra("source") ?: "0",
                includeLogs = includeLogs.isChecked,
                includeDiagnostics = includeDiagnostics.isChecked,
                attachmentsUri = ArrayList(listOfNotNull(attachment)),
                quartzId = null,
                callback = { sent -> runOnUiThread { onSent(sent == true) } }
            )
        }
    }

    private fun onSent(sent: Boolean) {
        Toast.makeText(
            this, if (sent) R.string.zennonix_thank_you else R.string.zennonix_something_went_wrong, Toast.LENGTH_SHORT
        ).show()
        // Success closes the screen; failure keeps the typed message so the user can retry with
        // the re-enabled button.
        if (sent) finish() else findViewById<Button>(R.id.zanalytics_feedback_send).isEnabled = true
    }

    private fun openDiagnostics(isLogs: Boolean) {
        // Both links open the same diagnostics screen; only the isLogs extra differs between them.
        startActivity(Intent(this, IZAFeedbackDiagnosticsActivity::class.java).putExtra("isLogs", isLogs))
    }

    companion object {
        /**
         * The extra that carries the annotated screenshot's URI from the annotation screen.
         */
        const val ATTACHMENT = "attachmentUri"
    }
}
