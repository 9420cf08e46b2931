/*
 * One layout serves both states. The loader shows the progress bar with a message, the error hides
 * the bar and shows its message, and hideLoader hides the whole layout.
 */
package com.zoho.creator.ui.base.ar

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.R

/**
 * Shows the viewer's own loading and error state in its content loading layout.
 */
class ContentLoaderUIHelper(private val context: Context, private val contentLoadingLayout: View) {

    private val progressBar: ProgressBar = contentLoadingLayout.findViewById(R.id.loader_progressbar)
    private val messageView: TextView = contentLoadingLayout.findViewById(R.id.loader_textview)

    fun showLoader(loaderText: String?) {
        progressBar.visibility = View.VISIBLE
        // A null text falls back to the generic loading label.
        messageView.text = loaderText ?: context.getString(R.string.ui_label_loading)
        contentLoadingLayout.visibility = View.VISIBLE
    }

    fun hideLoader() {
        contentLoadingLayout.visibility = View.GONE
    }

    fun showError(asyncProperties: AsyncProperties, zcException: ZCException?) {
        val message = zcException?.message
        // Example: a null exception, or one whose message is empty or only spaces, shows the
        // generic error text; any other message is shown as is.
        showError(if (message.isNullOrBlank()) context.getString(R.string.commonerror_erroroccured) else message)
    }

    fun showError(errorMessage: String) {
        progressBar.visibility = View.GONE
        messageView.text = errorMessage
        contentLoadingLayout.visibility = View.VISIBLE
    }
}
