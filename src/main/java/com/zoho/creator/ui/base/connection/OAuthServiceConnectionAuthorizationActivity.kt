/*
 * Runs an OAuth authorization for a service connection inside a WebView and returns the outcome to
 * the caller as an activity result. onCreate reads the application and task info from the intent,
 * themes the screen, then either loads the authorization URL directly or loads a bundled receiver
 * page that gets the URL plus a JavaScript bridge. In interception mode the WebViewClient watches
 * navigations for the callback URL and turns its query parameters into JSON. In post-message mode
 * the bridge calls onMessageReceived. Both paths end in onCallbackDataReceived, and popup windows
 * opened by pages become extra WebViews stacked in a container that are destroyed later.
 */
package com.zoho.creator.ui.base.connection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.connection.OAuthConnectionAuthorizationTask
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.theme.ZCThemeSupportActivity
import com.zoho.creator.ui.base.theme.ui.ZCTheme

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList

import org.json.JSONObject

/**
 * Implements the post-message callback so the JavaScript interface registered in onCreate can hand
 * message strings back to this activity.
 */
class OAuthServiceConnectionAuthorizationActivity : ZCThemeSupportActivity(), OAuthMessageHandlingJSInterface.OAuthPostMessageCallback {

    private lateinit var titleTextView : ZCCustomTextView
    private lateinit var mWebView : WebView
    private lateinit var loadingBar : ProgressBar
    private lateinit var windowContainer : FrameLayout

    private lateinit var authorizationTaskInfo : OAuthAuthorizationTaskInfo
    /**
     * Popup WebViews detached in onCloseWindow but not yet destroyed; each is destroyed when it
     * next finishes a page load, or in onDestroy.
     */
    private val removedWindows = ArrayList<WebView>(0)
    private val callbackUrlPath = "/userhome/integration/accessToken.jsp"
    private val callbackUrlDomain = ZOHOCreator.creatorServerDomain
    /**
     * Lazy because authorizationTaskInfo is lateinit and only assigned in onCreate; the value is
     * computed once, on the first navigation check, after that assignment.
     */
    private val urlInterceptionHandlingTypeLazy by lazy { authorizationTaskInfo.task.handlingType == OAuthConnectionAuthorizationTask.HandlingType.TYPE_INTERCEPTION }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val zcApplication = intent.getParcelableExtra<ZCApplication>("ZC_APPLICATION")
        val taskInfo = intent.getParcelableExtra<OAuthAuthorizationTaskInfo>("OAuthUrlInfoForConnection")

        // Both extras are required; without them the caller gets RESULT_CANCELED and
        // setContentView never runs, which is why onDestroy checks whether windowContainer was
        // initialized.
        if(zcApplication == null || taskInfo == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        authorizationTaskInfo = taskInfo
        ZCBaseUtil.setTheme(zcApplication.getThemeColor(), this)
        updateStatusBarColor()

        setContentView(R.layout.connections_oauth_authorize_activity_layout)

        windowContainer = findViewById(R.id.webview_container)

        titleTextView = findViewById(R.id.title_textview)

        mWebView = findViewById(R.id.webview)
        loadingBar = findViewById(R.id.loading_bar)

        val closeButton = findViewById<View>(R.id.close_button)
        closeButton.background = ZCBaseUtilKt.getCircleSelector(ContextCompat.getColor(this, R.color.black_ripple_color), true, null)
        closeButton.setOnClickListener { onBackPressed() }

        // Hidden until a page starts loading; onPageStarted shows it and onPageFinished hides it
        // again.
        loadingBar.visibility = View.GONE

        val drawable = loadingBar.progressDrawable
        if (drawable is LayerDrawable) {
            val themeColor = ZCBaseUtil.getThemeColor(zcApplication.getThemeColor(), this)

            val progressDrawable = drawable.findDrawableByLayerId(android.R.id.progress)
            progressDrawable?.colorFilter = PorterDuffColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN)

            val secondaryProgressDrawable = drawable.findDrawableByLayerId(android.R.id.secondaryProgress)
            if (secondaryProgressDrawable != null) {
                secondaryProgressDrawable.colorFilter = PorterDuffColorFilter(themeColor,
                        PorterDuff.Mode.SRC_IN)
                // The secondary layer is pinned at 100 but fully transparent and the background is
                // tinted transparent with no stroke, so only the themed primary progress is
                // visible.
                secondaryProgressDrawable.alpha = 0
                loadingBar.secondaryProgress = 100
            }

            val backgroundDrawable = drawable.findDrawableByLayerId(android.R.id.background)
            backgroundDrawable?.colorFilter = PorterDuffColorFilter(Color.TRANSPARENT,
                    PorterDuff.Mode.SRC_IN)

            if (backgroundDrawable is GradientDrawable) {
                backgroundDrawable.setStroke(0, Color.WHITE)
            }
        }

        applyWebViewSettings(mWebView)

        val authUrl = taskInfo.task

        if(authUrl.handlingType == OAuthConnectionAuthorizationTask.HandlingType.TYPE_POST_MESSAGE) {
            mWebView.addJavascriptInterface(OAuthMessageHandlingJSInterface(this), "ZCreatorMobile")
            val receiverPageUrl = "file:///android_asset/oauthconnection_postmessage_receiver.html?window_title=${taskInfo.windowTitle}&auth_url=${getUrlEncodedValue(authUrl.url)}"
            mWebView.loadUrl(receiverPageUrl)
        } else {
            mWebView.loadUrl(authUrl.url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun applyWebViewSettings(webView: WebView) {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)

        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        webView.webChromeClient = mWebChromeClient
        webView.webViewClient = mWebViewClient
    }

    /**
     * Falls back to the unencoded value when it is blank or when UTF-8 encoding throws.
     */
    private fun getUrlEncodedValue(value: String): String {
        try {
            if(value.isNotBlank()) {
                val urlEncodedValue = URLEncoder.encode(value, "UTF-8")
                if(urlEncodedValue != null) {
                    return urlEncodedValue
                }
            }
        } catch (ex: UnsupportedEncodingException) {
        }
        return value
    }

    private fun updateStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.connections_oauth_authrozation_titlebar_color)
            // Status bar style 4 sets the light-status-bar flag; any other style resets the flags
            // to SYSTEM_UI_FLAG_VISIBLE.
            if (ZCTheme.getStatusBarStyle(this) == 4) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    private val mWebViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loadingBar.visibility = View.VISIBLE
            // Only fills an empty title; onReceivedTitle overwrites it whenever the page reports a
            // non-null title.
            if(titleTextView.text.isNullOrBlank()) {
                titleTextView.text = view.title
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            loadingBar.visibility = View.GONE
            if (view != null) {
                // A popup closed through onCloseWindow is destroyed once it finishes loading, then
                // dropped from the list so onDestroy does not destroy it again.
                if (removedWindows.contains(view)) {
                    clearCacheAndDestroyWebView(view)
                    removedWindows.remove(view)
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // Older overload: a cheap substring check comes before parsing, and isCallbackUri then
            // also requires the exact server host.
            if(isUrlInterceptionHandlingType() && url != null && url.contains(callbackUrlPath)) {
                val uri = Uri.parse(url)
                if(isCallbackUri(uri)) {
                    view.stopLoading()
                    onCallbackUrlIntercepted(uri)
                    return true
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        // Returning true cancels the navigation, so the callback page never loads and its
        // parameters are read from the URL instead.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if(isUrlInterceptionHandlingType()) {
                val url = request.url

                if (url != null && isCallbackUri(url)) {
                    view.stopLoading()
                    onCallbackUrlIntercepted(url)
                    return true
                }
            }

            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    private val mWebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            loadingBar.progress = newProgress
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            super.onReceivedTitle(view, title)
            if (title != null) {
                titleTextView.text = title
            }
        }

        // Builds a fresh WebView, stacks it full-size in windowContainer above the existing
        // content, hands it back through the WebViewTransport and sends the message so the engine
        // loads the popup into it; returning true reports that a window was created.
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            if (resultMsg != null) {
                val newWebView = WebView(this@OAuthServiceConnectionAuthorizationActivity)
                applyWebViewSettings(newWebView)

                windowContainer.addView(newWebView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT))

                val transport = resultMsg.obj
                if (transport is WebView.WebViewTransport) {
                    transport.webView = newWebView
                }
                resultMsg.sendToTarget()
                return true
            }
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        override fun onCloseWindow(window: WebView?) {
            super.onCloseWindow(window)
            // The childCount check leaves the container's last remaining child in place.
            if (window != null && windowContainer.childCount > 1) {
                windowContainer.removeView(window)
                removedWindows.add(window)
            }
        }
    }

    private fun isUrlInterceptionHandlingType() : Boolean {
        return urlInterceptionHandlingTypeLazy
    }

    private fun isCallbackUri(uri: Uri) : Boolean {
        // Host must match the server domain exactly and the path must contain the callback path;
        // the same path on another host returns false.
        if(uri.host != null && uri.host == callbackUrlDomain) {
            val uriPath = uri.path
            if (uriPath != null && uriPath.contains(callbackUrlPath)) {
                return true
            }
        }
        return false
    }

    /**
     * Each query parameter is copied into one JSON object, e.g. "?code=abc&state=1" gives
     * {"code":"abc","state":"1"}; for a repeated key getQueryParameter gives the first value.
     */
    private fun onCallbackUrlIntercepted(uri : Uri) {
        val uriParams = JSONObject()
        val queryParamKeys = uri.queryParameterNames
        for (queryParamKey in queryParamKeys) {
            uriParams.put(queryParamKey, uri.getQueryParameter(queryParamKey))
        }

        // With no parameters only an error toast is shown and the activity stays open on the
        // stopped page.
        if (queryParamKeys.isNotEmpty()) {
            onCallbackDataReceived(uriParams.toString())
        } else {
            ZCToast.makeText(this, R.string.commonerror_erroroccured, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Invalid JSON from the page shows the error toast and leaves the activity open.
     */
    override fun onMessageReceived(message: String) {
        if(ZCBaseUtilKt.isValidJSON(message)) {
            onCallbackDataReceived(message)
        } else {
            ZCToast.makeText(this, R.string.commonerror_erroroccured, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The result is wrapped in OAuthAuthorizationResult under "OAuthConnectionResultParams";
     * finish ends the flow right after RESULT_OK is set.
     */
    private fun onCallbackDataReceived(resultJSONString : String) {
        val data = Intent()
        data.putExtra("OAuthConnectionResultParams", OAuthAuthorizationResult(resultJSONString))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Destroys every WebView still in the container and every detached popup not yet destroyed,
     * then empties the list.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this::windowContainer.isInitialized) {
            for (i in 0 until windowContainer.childCount) {
                val child = windowContainer.getChildAt(i)
                if (child is WebView) {
                    clearCacheAndDestroyWebView(child)
                }
            }

            for(webViews in removedWindows) {
                clearCacheAndDestroyWebView(webViews)
            }

            removedWindows.clear()
        }
    }

    /**
     * Clears history and the cache, including disk files, before destroy; the WebView must not be
     * used afterwards.
     */
    private fun clearCacheAndDestroyWebView(webView: WebView) {
        webView.clearHistory()
        webView.clearCache(true)
        webView.destroy()
    }
}
