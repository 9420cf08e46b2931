/*
 * Runs a payment page inside a WebView on a panel that slides up over the form, then handles the
 * result the payment site sends back. initialize sets up the panel and a WebViewClient that checks
 * every navigation for the app's paymentCallBack URL. When that URL appears, the client hides the
 * WebView, reads hostedpage_id and sessionId from its query, and starts one background task that
 * fetches the callback response. onPostExecute then shows the response's info messages and closes
 * the panel only after the last one is dismissed. Page URLs and errors are appended to a payment
 * info file, which is cleared in initialize and again after a successful close; call initialize
 * before show.
 */
package com.zoho.creator.ui.form

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.CustomActivityCallbackListener
import com.zoho.creator.ui.base.ZCAsyncTask
import com.zoho.creator.ui.base.ZCAsyncTaskHelper
import com.zoho.creator.ui.base.ZCAsyncTaskInterface
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCTaskInvokerExtended

/**
 * Acts as the async-task invoker, so the task uses this activity as its context and this panel's
 * progress and reload views. appOwner and appLinkName build the callback match, and formLinkName
 * is compared in blockOpenURLForComponent.
 */
class PaymentHandling(private val mActivity:Activity,private val formFragment: FormFragment,private var appOwner:String?,private var appLinkName:String?,private var formLinkName:String?,private var paymentURL:String?,private var mToolbar:Toolbar?) : ZCTaskInvokerExtended,ZCAsyncTaskInterface {

    var fragmentView: View? = null
        private set
    private var webView: WebView? = null
    /**
     * hostedPageId and sessionId are filled only from the callback query, and doInBackground
     * unwraps both with !!, so both must be present in that query.
     */
    private var hostedPageId:String? = null
    private var sessionId:String? = null
    /**
     * zcResponse is written only by doInBackground and read by onPostExecute and by the callback
     * branch of callCloseAnimationIfNecessary.
     */
    private var zcResponse: ZCActionResult? = null
    /**
     * asyncTask stays non-null after the first callback, so a repeated callback URL never starts a
     * second fetch.
     */
    private var asyncTask:ZCAsyncTask<*>? = null
    private var actionBarTitleTextView: ZCCustomTextView? = null
    var activityCallbackListener:CustomActivityCallbackListener? = null
    /**
     * Counts info dialogs still open. Each is counted before it is shown and uncounted on
     * dismissal, and the panel closes when the count reaches zero.
     */
    private var noOfAlertDialogShown:Int = 0
    /**
     * The status bar color saved when show finishes, and put back by closeAnimation.
     */
    private var previousStatusBarColor = 0
    /**
     * Set once onPostExecute runs; closeAnimation deletes the payment info file only when this is
     * true.
     */
    private var isPaymentProcessSuccessful = false
    /**
     * Once blockOpenURLForComponent has run, the callback path no longer closes the panel itself
     * after opening a URL; nothing resets this flag.
     */
    private var isBlockOpenURLCalled = false

    init {
        // The panel must already be in the activity's layout as a LinearLayout; if the view is
        // missing or of another type, the cast throws here.
        fragmentView = mActivity.findViewById<View>(R.id.payment_parent_linear_layout) as LinearLayout
    }

    fun initialize() {

        // Whenever we need to stop browsing the paying payment then this layout allow us to capture touch (even onclick also)
        // instead of webview layout present below us.
        fragmentView!!.setOnClickListener {

        }

        // Builds a two-layer background: a grey layer under a light layer inset by 1 pixel at the
        // bottom, so a 1-pixel grey line shows along the toolbar's bottom edge.
        val whiteColor: Drawable = GradientDrawable()
        (whiteColor as GradientDrawable).setColor(Color.parseColor("#fafafa"))
        val borderColor: Drawable = GradientDrawable()
        (borderColor as GradientDrawable).setColor(Color.parseColor("#B2B2B2"))
        val borderWithWhiteBackground: Drawable = LayerDrawable(arrayOf(borderColor, whiteColor))
        (borderWithWhiteBackground as LayerDrawable).setLayerInset(1, 0, 0, 0, 1)
        val layout = fragmentView!!.findViewById<View>(R.id.payment_toolbar_layout) as LinearLayout
        layout.setBackgroundDrawable(borderWithWhiteBackground)
        actionBarTitleTextView = fragmentView!!.findViewById<View>(R.id.payment_title_textView) as ZCCustomTextView

        webView = fragmentView!!.findViewById<View>(R.id.payment_webview) as WebView
        webView!!.visibility = View.VISIBLE
        webView!!.loadUrl(paymentURL!!)
        webView!!.requestFocus()

        var webSettings = webView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.saveFormData = false
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = false

        // Clears the earlier log so the file holds only this session's URLs and errors.
        ZCAPI.deletePaymentHandlingInfoFile()

        webView!!.webViewClient = object : WebViewClient() {

            // Set by handlePaymentCallback; after that, onPageStarted stops every further page
            // load.
            private var isPaymentCallbackReceived = false

            // API 24 and later overload. Returning true for a callback URL stops the WebView from
            // loading it.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (handlePaymentCallback(url)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Older overload. On API 24 and later the request overload already matched the URL, so
            // the SDK check keeps the callback from being handled twice.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (handlePaymentCallback(url)) {
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Logs each page start. trimIndent on this raw string leaves just the masked URL
                // followed by one newline.
                ZCAPI.writePaymentHandlingInfoInFile("""
    ${ZCURL.maskURL(url)}

    """.trimIndent())
                if (isPaymentCallbackReceived) {
                    view.stopLoading()
                    view.loadUrl("")
                }
                // Skips blank pages so their title does not replace the title of the real payment
                // page.
                if(url != "about:blank" && url != "" && view.title != null && !view.title!!.contains("about:blank")) {
                    actionBarTitleTextView!!.text = view.title
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if(url != "about:blank" && url != "" && view.title != null && !view.title!!.contains("about:blank")) {
                    actionBarTitleTextView!!.text = view.title
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Logs the SSL error, then leaves handling to the default WebViewClient behavior.
                ZCAPI.writePaymentHandlingInfoInFile("SSL ERROR: $error\n")
                super.onReceivedSslError(view, handler, error)
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // The two onReceivedError overloads are split by SDK level, so each error is
                // logged by exactly one of them.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ZCAPI.writePaymentHandlingInfoInFile("ERROR @" + request.url + " : " + error.errorCode + ": " + error.description + "\n")

                super.onReceivedError(view, request, error)
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    ZCAPI.writePaymentHandlingInfoInFile("ERROR @$failingUrl : $errorCode : $description\n")
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ZCAPI.writePaymentHandlingInfoInFile("HTTP ERROR " + errorResponse.statusCode + " : " + errorResponse.reasonPhrase + "\n")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            private fun handlePaymentCallback(url: String): Boolean {
                if(url.contains(appOwner+"/"+appLinkName+"/paymentCallBack?")) {
                    isPaymentCallbackReceived = true
                    ZCAPI.writePaymentHandlingInfoInFile("""
    ${ZCURL.maskURL(url)}

    """.trimIndent())
                    webView!!.visibility = View.INVISIBLE

                    // 17 is the length of "/paymentCallBack?", so the substring starts at the
                    // first query parameter. In the example it is "hostedpage_id=H&sessionId=S",
                    // which yields H and S. Other parameters are ignored, and a repeated name
                    // keeps its last value.
                    val paymentParamsString = url.substring(url.indexOf("/paymentCallBack?")+17)
                    val paymentParams = paymentParamsString.split("&".toRegex()).toTypedArray()

                    for(param in paymentParams) {
                        if(param.startsWith("hostedpage_id=")) {
                            hostedPageId = param.substring(param.indexOf("=")+1)
                        } else if(param.startsWith("sessionId=")) {
                            sessionId = param.substring(param.indexOf("=")+1)
                        }
                    }

                    if(asyncTask == null) {
                        // this@PaymentHandling is the invoker, not the anonymous client, so the
                        // task calls back into this class's doInBackground and onPostExecute.
                        asyncTask = ZCAsyncTask<Any>(this@PaymentHandling)
                        asyncTask!!.execute()
                    }

                    return true
                }
                return false
            }
        }

        (mActivity.findViewById<View>(R.id.payment_close_button) as ZCCustomTextView).setOnClickListener {
            callCloseAnimationIfNecessary(false,null)
        }
    }

    /**
     * Slides the panel up from one screen height below while fading it from 0.4 to full opacity
     * over 400 ms.
     */
    fun show() {

        val screenSize = mActivity.resources.displayMetrics.heightPixels

        val paymentViewYOffsetAnimation = ObjectAnimator.ofFloat(fragmentView, "translationY", screenSize.toFloat(), 0f)
        val paymentViewAlphaAnimation = ObjectAnimator.ofFloat(fragmentView, "alpha", 0.4f, 1f)

        val paymentShowAnimationSet = AnimatorSet()
        paymentShowAnimationSet.duration = 400
        paymentShowAnimationSet.interpolator = LinearInterpolator()

        paymentShowAnimationSet.addListener(object : Animator.AnimatorListener {

            override fun onAnimationStart(animation: Animator) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mToolbar!!.elevation = 0f
                }
            }

            // The status bar is recolored only on API 23 and later, where the light-status-bar
            // flag exists; the old color is saved first so closeAnimation can put it back.
            override fun onAnimationEnd(animation: Animator) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        previousStatusBarColor = mActivity.window.statusBarColor
                        mActivity.window.statusBarColor = Color.parseColor("#fafafa")
                        mToolbar!!.rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        // The panel must be visible before the animators start, or the slide would not be seen.
        fragmentView!!.visibility = View.VISIBLE
        paymentShowAnimationSet.playTogether(paymentViewYOffsetAnimation, paymentViewAlphaAnimation)
        paymentShowAnimationSet.start()
    }

    override fun getContext(): Context {
        return mActivity
    }

    @Throws(ZCException::class, CloneNotSupportedException::class)
    override suspend fun doInBackground(taskId: Int, helper: ZCAsyncTaskHelper) {
        zcResponse = ZOHOCreatorFormUtil.getPaymentCallbackResponse(appOwner!!,appLinkName!!, hostedPageId!!, sessionId!!)
    }

    /**
     * This no-argument overload is empty; the fetch runs in the taskId overload above.
     */
    @Throws(ZCException::class, CloneNotSupportedException::class)
    override fun doInBackground() {

    }

    override fun onPostExecute(taskId: Int) {
        onPostExecute()
    }

    /**
     * Each info value opens one dialog. HTML goes through handleInfoValues with a dismissal
     * callback, and plain text opens an alert. For two messages the count goes 2, then 1 and 0 as
     * they are dismissed, and the panel closes at 0. With no messages it closes at once.
     */
    override fun onPostExecute() {
        isPaymentProcessSuccessful = true
        if(zcResponse!!.infoValues.size > 0) {
            val infoValuesArray = zcResponse!!.infoValues
            for(i in 0 until infoValuesArray.size) {
                noOfAlertDialogShown++
                if (ZCBaseUtil.isHTMLString(infoValuesArray[i])) {
                    ZCBaseUtil.handleInfoValues(mActivity, infoValuesArray[i]) {
                        noOfAlertDialogShown--
                        if (noOfAlertDialogShown == 0) {
                            callCloseAnimationIfNecessary(true,null)
                        }
                    }
                } else {
                    val alertDialog = ZCBaseUtil.showAlertDialog(mActivity, infoValuesArray[i], "")
                    // This replaces the neutral button's click handling, so the dialog is
                    // dismissed here by hand before the count drops.
                    ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                        alertDialog.dismiss()
                        noOfAlertDialogShown--
                        if (noOfAlertDialogShown == 0) {
                            callCloseAnimationIfNecessary(true,null)
                        }
                    }
                }
            }
        } else {
            callCloseAnimationIfNecessary(true,null)
        }
    }

    /**
     * Back press closes the panel without acting on any callback response.
     */
    fun onBackPressed() {
        callCloseAnimationIfNecessary(false,null)
    }

    /**
     * Returns true and closes the panel only when the component is a form with this panel's owner,
     * app and form link names. Otherwise it returns false and the panel stays, though the flag is
     * still set.
     */
    fun blockOpenURLForComponent(zcComponent: ZCComponent) : Boolean {
        isBlockOpenURLCalled = true
        if(zcComponent.getType() == ZCComponentType.FORM && zcComponent.getAppOwner() == appOwner &&
                zcComponent.getAppLinkName() == appLinkName && zcComponent.getComponentLinkName() == formLinkName) {
            callCloseAnimationIfNecessary(false,zcComponent)
            return true
        }
        return false
    }

    /**
     * On the callback path, a non-empty openURLValueForCustomAction overrides openUrlValue. A
     * non-empty URL opens in the same window, and the panel then closes unless
     * blockOpenURLForComponent has run. Other paths close directly; the callback path needs
     * zcResponse set.
     */
    private fun callCloseAnimationIfNecessary(isFromPaymentCallback:Boolean,component: ZCComponent?) {
        if(isFromPaymentCallback) {
            var urlToOpen: String? = null
            if(zcResponse!!.openUrlValue != null)
                urlToOpen = zcResponse!!.openUrlValue
            if(zcResponse!!.openURLValueForCustomAction != null && zcResponse!!.openURLValueForCustomAction.length != 0) {
                urlToOpen = zcResponse!!.openURLValueForCustomAction
                zcResponse!!.openUrlWindowType
            }
            if(urlToOpen == null || urlToOpen.isEmpty()) {
                closeAnimation(component)
            } else {
                ZCBaseUtil.openUrl(urlToOpen, mActivity as AppCompatActivity, formFragment, formFragment.zohoUser, ZCOpenUrl.WindowType.SAME_WINDOW, "", 27, null)
                if(!isBlockOpenURLCalled) {
                    closeAnimation(component)
                }
            }
        } else {
            closeAnimation(component)
        }
    }

    private fun closeAnimation(component: ZCComponent?) {
        // Reloads the form first, then slides the panel down by its own height over 300 ms.
        // Visibility is set to GONE at once, while the attached animation still plays the exit.
        this.formFragment.reloadComponent()
        val animate = TranslateAnimation(0f, 0f, 0f, fragmentView!!.height.toFloat())
        animate.duration = 300
        fragmentView!!.animation = animate
        fragmentView!!.visibility = View.GONE

        animate.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
                // Restores the saved status bar color and clears the light-status-bar flag set by
                // show.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mActivity.window.statusBarColor = previousStatusBarColor
                        mToolbar!!.rootView.systemUiVisibility = 0
                    }
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Restores the toolbar elevation to 4 dp in pixels, which is 8 px at a density
                    // of 2.0.
                    mToolbar!!.elevation = 4 * mActivity.resources.displayMetrics.density
                }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

        })

        // The log file is deleted only after a callback response was processed; on other closes it
        // stays on disk.
        if(isPaymentProcessSuccessful) {
            ZCAPI.deletePaymentHandlingInfoFile()
        }
    }


    /**
     * Supplies the progress and network-error views inside this panel, with crouton messages
     * turned off.
     */
    override fun getProgressBarId(): Int {
        return R.id.relativelayout_progressbar
    }

    override fun getReloadPageId(): Int {
        return R.id.networkerrorlayout
    }

    override fun getShowCrouton(): Boolean {
        return false
    }

    override fun getContentView(): View {
        return fragmentView!!
    }

    /**
     * On failure the error is shown in the panel's network-error layout. On success nothing
     * happens here, because onPostExecute does the work.
     */
    override fun onAsyncTaskFinished(taskId: Int, e: ZCException?) {
        if(e != null) {
            var networkReloadIcon = fragmentView!!.findViewById<View>(getReloadPageId()) as RelativeLayout
            ZCBaseUtil.showReloadPage(networkReloadIcon, e, null, null)
        }
    }

    /**
     * True only while the panel view exists and is VISIBLE. closeAnimation sets GONE, so this
     * turns false as soon as the close starts.
     */
    fun isVisible(): Boolean {
        if(fragmentView != null) {
            if(fragmentView!!.visibility == View.VISIBLE) {
                return true
            }
        }
        return false
    }
}
