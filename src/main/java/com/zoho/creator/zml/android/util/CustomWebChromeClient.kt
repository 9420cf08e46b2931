/*
 * Chrome client that routes file chooser requests and their activity results through a
 * WebViewFileUploadHandler when a helper is given. Geolocation and camera or microphone requests
 * reach the helper only while the matching flag is set. New windows swap a WebView supplied by
 * multiWindowHelper into the opener's place in its parent. The opener is kept in previousWindow
 * until onCloseWindow puts it back.
 */
package com.zoho.creator.zml.android.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.Fragment
import java.io.File

class CustomWebChromeClient(private val chromeClientHelper: WebChromeClientHelper?) : WebChromeClient() {

    /**
     * Null when no helper was passed, and then file choosing and activity results are not handled.
     */
    private var fileUploadHandler: WebViewFileUploadHandler? = null
    var isGeoLocationAllowedInWebView = false
    var isCameraMicrophoneAccessAllowedInWebView = false
    var multiWindowHelper: MultiWindowHelper? = null

    init {
        if (chromeClientHelper != null) {
            fileUploadHandler = WebViewFileUploadHandler(this, chromeClientHelper)
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Returning true takes ownership of filePathCallback; false tells the WebView this client
        // did not handle the request.
        fileUploadHandler?.let {
            it.openFileChooser(webView, filePathCallback, fileChooserParams)
            return true
        }
        return false
    }

    /**
     * The host must forward its activity results here; false means no handler exists or the
     * handler did not consume the result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        return fileUploadHandler?.onActivityResult(requestCode, resultCode, intent) ?: false
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?, callback: GeolocationPermissions.Callback?) {
        // The super call runs first, and the helper is asked only when the flag and the helper are
        // both present.
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        if(isGeoLocationAllowedInWebView && chromeClientHelper != null) {
            chromeClientHelper.onGeolocationPermissionsShowPrompt(origin, callback)
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        if(isCameraMicrophoneAccessAllowedInWebView && chromeClientHelper != null) {
            chromeClientHelper.onPermissionRequest(request)
        }
        else {
            // Without the flag or a helper, the request gets the default WebChromeClient handling.
            super.onPermissionRequest(request)
        }
    }

    /**
     * Single slot, so a second window opened before the first closes overwrites the stored opener.
     */
    private var previousWindow: WebView? = null

    override fun onCreateWindow(
        mainWebView: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        msg: Message?
    ): Boolean {
        val transport = msg?.obj
        val newWebView = if (msg != null) multiWindowHelper?.getWebViewForNewWindow() else null
        val previousWindow = mainWebView
        val parentForMainView = mainWebView.parent as? ViewGroup
        // A new window is swapped in only with a message, a WebView from the helper and a
        // ViewGroup parent; otherwise super decides.
        if (msg != null && newWebView != null && parentForMainView != null) {
            // Swap the new window's WebView in place of the current one
            if (previousWindow.layoutParams is ViewGroup.MarginLayoutParams) {
                val newParams = ViewGroup.MarginLayoutParams(
                    previousWindow.layoutParams as ViewGroup.MarginLayoutParams
                )
                parentForMainView.addView(newWebView, parentForMainView.indexOfChild(
                    previousWindow), newParams)
            } else {
                parentForMainView.addView(newWebView, parentForMainView.indexOfChild(
                    previousWindow), ViewGroup.LayoutParams(previousWindow.layoutParams))
            }
            // The opener is removed only after the new view takes its index, so its position is
            // known, and it is paused rather than destroyed so it can be restored.
            parentForMainView.removeView(previousWindow)
            previousWindow.onPause()
            this.previousWindow = previousWindow
            (transport as? WebView.WebViewTransport)?.webView = newWebView
            // Sending the message after setting the transport's WebView is what connects the new
            // window to the opener.
            msg.sendToTarget()
            return true
        } else {
            return super.onCreateWindow(mainWebView, isDialog, isUserGesture, msg)
        }
    }

    /**
     * Nothing happens unless the closing view has a parent and an opener was stored. The opener is
     * re-added at the closed window's index with its own layout params, then resumed, and the
     * closed window is removed, destroyed and reported to the helper.
     */
    override fun onCloseWindow(window: WebView) {
        val parentView = window.parent as? ViewGroup
        if (parentView != null) {
            val previousWindow = this.previousWindow
            if (previousWindow != null) {
                parentView.addView(previousWindow, parentView.indexOfChild(window))
                this.previousWindow?.onResume()
                parentView.removeView(window)
                window.destroy()
                multiWindowHelper?.onCloseWindow(window)
                this.previousWindow = null
            }
        }
    }

    /**
     * Supplies the host components, media folder and permission prompts that this client and its
     * upload handler need.
     */
    interface WebChromeClientHelper {
        fun onFileChooserIntentStart(webChromeClient: WebChromeClient)

        fun getFragmentInstance(): Fragment?

        fun getActivity(): Activity?

        fun getMediaCaptureFolderForWebView(): File?

        fun onGeolocationPermissionsShowPrompt(
            origin: String?, callback: GeolocationPermissions.Callback?)

        fun onPermissionRequest(request: PermissionRequest)
    }

    /**
     * Provides the WebView for each new window and is told when that window closes.
     */
    interface MultiWindowHelper {
        fun getWebViewForNewWindow(): WebView?

        fun onCloseWindow(window: WebView)
    }
}
