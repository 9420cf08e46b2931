/*
 * Runs one file-chooser round trip for a WebView page. openFileChooser stores the page's callback
 * and starts the chooser intent from the helper's fragment or activity. The host must then pass
 * its activity results to onActivityResult, which answers the stored callback once and clears it.
 * A new request first answers any callback still pending.
 */
package com.zoho.creator.zml.android.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Opens the system file chooser for a web page's file input and returns the chosen files to the
 * page. The result comes back through the fragment or activity that the helper gives.
 */
class WebViewFileUploadHandler(
    private val webChromeClient: WebChromeClient,
    private val chromeClientHelper: CustomWebChromeClient.WebChromeClientHelper
) {

    /**
     * Non-null from openFileChooser until onActivityResult or a newer request answers it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun openFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ) {
        // A chooser still open is answered with nothing, so the page can ask again.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        // The helper is told before the intent is built or started.
        chromeClientHelper.onFileChooserIntentStart(webChromeClient)
        val intent = fileChooserParams.createIntent()
        try {
            val fragment = chromeClientHelper.getFragmentInstance()
            val activity = chromeClientHelper.getActivity()
            // A fragment is used before the activity, and the host that started the chooser must
            // pass its result into onActivityResult.
            if (fragment != null) {
                fragment.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
            } else if (activity != null) {
                activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
            } else {
                // With neither host the page is answered at once: result code 0 and no intent,
                // which parseResult turns into null.
                onActivityResult(FILE_CHOOSER_REQUEST_CODE, 0, null)
            }
        } catch (e: ActivityNotFoundException) {
            // No app can take the intent, so the page gets the same empty answer.
            onActivityResult(FILE_CHOOSER_REQUEST_CODE, 0, null)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Results with other request codes are left for their own handlers.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return false
        }
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
        // Cleared so that each callback is answered once.
        filePathCallback = null
        return true
    }

    companion object {
        /**
         * Any other startActivityForResult in the same host that uses 4001 would have its result
         * taken here.
         */
        private const val FILE_CHOOSER_REQUEST_CODE = 4001
    }
}
