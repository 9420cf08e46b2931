/*
 * Guides the user through removing unused app sessions and then reports back through the activity
 * result. onCreate binds the views, sets up the WebView and fills in the numbered steps. Proceed
 * hides the steps and loads the account domain's signed-in sessions page. SignInWebViewClient
 * shows the top layout once that page finishes and hides the progress indicator after any real
 * page loads. hideProgressBar then uses connectivity to choose between the web layout and the
 * network error layout, whose reload control retries the same URL. Done returns RESULT_OK, and the
 * help text opens an overlay with the same steps.
 */
package com.zoho.creator.a

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Html
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zoho.bookings.a.R
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

class OAuthTokenExceedHandleActivity : ZCBaseActivity() {

    /**
     * Quoted into the step text of both the main steps and the help overlay.
     */
    private val appName= "Bookings"

    /**
     * Appended to the sessions URL, and also matched in onPageFinished to tell that the sessions
     * page has loaded.
     */
    private val appLoginsUrlFragment = "#sessions/userapplogins"

    private lateinit var topLayout: RelativeLayout

    /**
     * Built once when the activity is constructed, from the framework's default accounts domain.
     */
    private val mobileSignedInDevicesUrl = "https://"+ZOHOCreator.getDefaultAccountsDomain()+"/u/h"+appLoginsUrlFragment

    private lateinit var webViewLoginLayout: RelativeLayout
    private lateinit var webView: WebView
    private lateinit var webViewProgressBar: View
    private lateinit var networkErrorLayout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit views below must be bound here, before any listener or WebView callback
        // touches them.
        setContentView(R.layout.activity_oauth_token_exceed_handle)

        webViewLoginLayout = findViewById(R.id.layoutForWebViewLogin)
        webView = findViewById(R.id.webview)
        webViewProgressBar = findViewById(R.id.progressBarForWebViewLoad)
        networkErrorLayout = findViewById(R.id.networkerrorlayoutlogin)

        val infoLayout: LinearLayout = findViewById(R.id.maxauthexceedinfolayout)
        val proceedBtn: Button = findViewById(R.id.proceedButton)
        val doneBtn: TextView = findViewById(R.id.donetextview)
        topLayout = findViewById(R.id.maxauthexceedtoplayout)
        val helpTextView: ZCCustomTextView = findViewById(R.id.topmessageimageview)
        val reloadView: View = findViewById(R.id.imageViewReloadForNetworklogin)

        val webSettings = webView.settings
        // The page runs with JavaScript and DOM storage on, while file and content access stay
        // off.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true
        webSettings.mixedContentMode
        webSettings.setAllowFileAccess(false)
        webSettings.setAllowContentAccess(false)
        webView.requestFocus(8)
        webView.webViewClient = SignInWebViewClient()
        webView.webChromeClient = WebChromeClient()
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are accepted only for this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        configureStepsScreen()

        proceedBtn.setOnClickListener {
            webView.stopLoading()
            // The placeholder replaces any previous page at once; onPageFinished skips an empty or
            // about:blank URL, so the placeholder does not hide the progress indicator that the
            // real URL needs.
            webView.loadDataWithBaseURL("","<html><body><p style=font-size: 50%/>Loading... Please wait</p></body></html>","text/html","utf-8","")
            webView.loadUrl(mobileSignedInDevicesUrl)
            webView.visibility = View.VISIBLE
            infoLayout.visibility = View.GONE
            showProgressBar()
        }

        doneBtn.setOnClickListener {
            // Reports only RESULT_OK; what happens next is up to the caller.
            setResult(RESULT_OK)
            finish()
        }

        reloadView.setOnClickListener {
            // Retries from the network error screen by loading the same sessions URL again.
            showProgressBar()
            webView.loadUrl(mobileSignedInDevicesUrl)
        }

        helpTextView.setOnClickListener {
            showHelpUI()
        }
    }

    /**
     * Both callbacks return early once the activity is finishing, so no views are changed during
     * teardown.
     */
    private inner class SignInWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (isFinishing) return
            // Pages under this login prefix get a wide viewport, overview mode and pinch zoom,
            // with no on-screen zoom buttons.
            if (url.startsWith("https://login.portal.example/")) {
                val mWebSettings = view.settings
                mWebSettings.useWideViewPort = true
                mWebSettings.loadWithOverviewMode = true
                mWebSettings.builtInZoomControls = true
                mWebSettings.displayZoomControls = false
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (isFinishing) return
            // The top layout is revealed once a page whose URL carries the sessions fragment
            // finishes, and nothing here hides it again.
            if (url.contains(appLoginsUrlFragment)) {
                topLayout.visibility = View.VISIBLE
            }
            if (url == "" || url == "about:blank")
                return
            hideProgressBar()
        }
    }

    /**
     * Hides the error layout, so only the progress indicator shows while a page loads.
     */
    private fun showProgressBar() {
        webViewProgressBar.visibility = View.VISIBLE
        networkErrorLayout.visibility = View.GONE
    }

    /**
     * Once a load finishes, connectivity decides the layout: online shows the web layout, offline
     * shows the error layout with its reload control, even if some page did finish.
     */
    private fun hideProgressBar() {
        webViewProgressBar.visibility = View.GONE
        if (ZCBaseUtil.isNetworkAvailable(this)) {
            webViewLoginLayout.visibility = View.VISIBLE
            networkErrorLayout.visibility = View.GONE
        } else {
            webViewLoginLayout.visibility = View.GONE
            networkErrorLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Each step number and its content go into separate TextViews, and Html.fromHtml renders the
     * bold text and line breaks.
     */
    private fun configureStepsScreen() {
        val desc1stPortion: TextView = findViewById(R.id.descriptionstobedone_pt1)
        val desc2ndPortion: TextView = findViewById(R.id.descriptionstobedone_pt2)
        val desc2ndPortionContent: TextView = findViewById(R.id.descriptionstobedone_pt2_content)
        val desc3rdPortion: TextView = findViewById(R.id.descriptionstobedone_pt3)
        val desc3rdPortionContent: TextView = findViewById(R.id.descriptionstobedone_pt3_content)
        val desc4thPortion: TextView = findViewById(R.id.descriptionstobedone_pt4)

        val desc2ndContent =  "Search for <b>\"$appName\"</b> under App Sign-In<br>"
        val desc3rdContent = "Remove unused sessions<br>"
        desc1stPortion.text = Html.fromHtml("1. Go to <b>Portal Accounts</b><br>")
        desc2ndPortion.text = Html.fromHtml("2. ")
        desc2ndPortionContent.text = Html.fromHtml(desc2ndContent)
        desc3rdPortion.text = Html.fromHtml("3. ")
        desc3rdPortionContent.text = Html.fromHtml(desc3rdContent)
        desc4thPortion.text = Html.fromHtml("4. Tap <b>Done</b> ")
    }

    /**
     * Each tap on the help text looks up the overlay views and sets their text again before the
     * overlay shows.
     */
    private fun showHelpUI() {
        val helpTextHolder: FrameLayout = findViewById(R.id.authremovalframelayout)
        helpTextHolder.visibility = View.VISIBLE

        val illustrationDesc1stPortion: TextView = findViewById(R.id.descriptionsonframelayout_pt1)
        val illustrationDesc1stPortionContent: TextView = findViewById(R.id.descriptionsonframelayout_pt1_content)
        val illustrationDesc2ndPortion: TextView = findViewById(R.id.descriptionsonframelayout_pt2)
        val illustrationDesc2ndPortionContent: TextView = findViewById(R.id.descriptionsonframelayout_pt2_content)
        val illustrationDesc3rdPortion: TextView = findViewById(R.id.descriptionsonframelayout_pt3)

        val illustrationDesc1stPortionContentStr = "Search for <b>\"$appName\"</b> under App Sign-In<br>"
        val illustrationDesc2ndPortionContentStr = "Remove unused sessions<br>"

        illustrationDesc1stPortion.text = Html.fromHtml("1. ")
        illustrationDesc1stPortionContent.text = Html.fromHtml(illustrationDesc1stPortionContentStr)
        illustrationDesc2ndPortion.text = Html.fromHtml("2. ")
        illustrationDesc2ndPortionContent.text = Html.fromHtml(illustrationDesc2ndPortionContentStr)
        illustrationDesc3rdPortion.text = Html.fromHtml("3. Tap <b>Done</b> ")

        val authRemovalButton: Button = findViewById(R.id.authremovalbutton)
        // Closing only hides the overlay; its text stays set until the next opening overwrites it.
        authRemovalButton.setOnClickListener {
            helpTextHolder.visibility = View.GONE
        }
    }
}
