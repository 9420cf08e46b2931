/*
 * Runs the launch screen: it either resumes a signed-in session or signs the user in, then opens a
 * dashboard, a deep-linked target or an error screen. onCreate applies the device locale and
 * theme, builds the layout and subscribes to SplashViewModel LiveData. It then either passes an
 * incoming data URI to DeepLinkingUrlHandler, or attaches the sign-in button handlers and, after
 * 300 ms, starts the initial process or shows the sign-in buttons. A sign-in button sets the OAuth
 * provider, preference and domain to the CN or non-CN setup, then opens the account chooser; the
 * view model's token callback emits zohoUser, whose observer calls onLoginSuccess, which picks the
 * activity for loadNextScreen. The lateinit view fields are set in onCreate and read later by
 * observers, click handlers and delayed tasks.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.zoho.bookings.a.R
import com.zoho.creator.a.bookings.BookingsAccountErrorOccurredActivity
import com.zoho.creator.a.deeplinking.DeepLinkingOpenUrlInterceptor
import com.zoho.creator.a.deeplinking.DeepLinkingUrlHandler
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.viewmodel.SplashViewModel
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CustomProgressBar
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptor
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorProvider

import java.util.HashMap
import java.util.Locale

/**
 * Implements OpenUrlInterceptorProvider so that URLs opened from this screen go through a
 * DeepLinkingOpenUrlInterceptor bound to it.
 */
class SplashScreen : ZCBaseActivity(), OpenUrlInterceptorProvider {

    /**
     * Holds the LiveData this screen observes (loading status, OAuth errors, signed-in user,
     * pre-login fetch status) and the flags that loadNextScreen copies into the next intent.
     */
    lateinit var viewModel: SplashViewModel

    /**
     * True only when the device locale string starts with "zh". It decides the
     * language-plus-country change, whether the second sign-in button is shown, and the portrait
     * bottom margin of the button container.
     */
    private var isFromChineseUser = false
    /**
     * The sign-in buttons' container; it is kept in the opposite visibility state from the
     * progress layout.
     */
    private lateinit var signIncontainer: LinearLayout
    private lateinit var progressbarLayout: RelativeLayout
    private lateinit var signInZohoBtn: ZCCustomTextView
    private lateinit var signInBaihuiBtn: ZCCustomTextView

    /**
     * The theme is set before super.onCreate so that it applies to the window the activity
     * creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (MobileUtil.isBookingsService()) {
            ZCBaseUtil.setTheme(10, this)
        }
        super.onCreate(savedInstanceState)
        ZOHOCreator.isAppMemoryNotCleared = true
        ZCBaseUtil.setAppStarted(true)

        // ViewModelProviders returns the same instance when the activity is recreated, which is
        // why a LOADING status can already be present at the check further below.
        viewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)

        // Counts only real app launches: either a MAIN action, or any other action that still
        // carries the LAUNCHER category. Deep-link VIEW intents without that category are not
        // counted.
        intent?.let {
            if(Intent.ACTION_MAIN == intent.action) {
                MobileUtil.checkAndIncrementCountForAccessingAppInNight(this, false)
            } else if (!it.categories.isNullOrEmpty() && it.categories.contains(Intent.CATEGORY_LAUNCHER)) {
                MobileUtil.checkAndIncrementCountForAccessingAppInNight(this, false)
            }
        }

        var currentLocale: Locale? = null
        // The system resources give the device locale rather than the app's configuration, which
        // changeLang below may override. From API 24 the first entry of the LocaleList is the
        // primary locale.
        if (Build.VERSION.SDK_INT >= 24) {
            currentLocale = Resources.getSystem().configuration.locales.get(0)
        } else {
            currentLocale = Resources.getSystem().configuration.locale
        }

        ZOHOCreator.deviceLocale = currentLocale!!

        val localeStr = ZOHOCreator.deviceLocale.toString()

        // For example, "zh_CN" sets the flag, while "en_US" leaves it false.
        if(localeStr.startsWith("zh")) {
            isFromChineseUser = true
        }

        // Chinese locales keep the country to tell variants apart, so "zh" and "CN" give "zh_CN".
        // Other locales pass only the language, for example "en".
        if(isFromChineseUser) {
            MobileUtil.changeLang(ZOHOCreator.deviceLocale.getLanguage() + "_" + ZOHOCreator.deviceLocale.getCountry(), this)
        } else {
            MobileUtil.changeLang(ZOHOCreator.deviceLocale.getLanguage(), this)
        }

        setContentView(R.layout.zoho_box_start_screen)
        ZCBaseUtilKt.initViewModel(this, viewModel, getWindow().decorView)
        // A new helper is created when none exists yet, or when the current one reports that all
        // of its tables are deleted.
        if (ZOHOCreator.recordDBHelper == null || ZOHOCreator.recordDBHelper!!.isAllTablesDeleted()) {
            ZOHOCreator.recordDBHelper = RecordsDBHelper(this)
        }
        // The referral check runs on every launch until the
        // IS_APP_INVITATION_CHECKED_FROM_PLAYSTORE flag in CreatorAppPref is true. A missing key
        // reads as false.
        if (!getSharedPreferences(
                "CreatorAppPref",
                Activity.MODE_PRIVATE
            ).getBoolean("IS_APP_INVITATION_CHECKED_FROM_PLAYSTORE", false)
        ) {
            AppInviteUtil.checkReferralCodeFromPlaystore(this)
        }
        (findViewById<View>(R.id.zoho_box_start_screen_creator_view_stub) as ViewStub).inflate()

        // Makes the bottom testing view visible on every launch; its listener can reconfigure the
        // domain or automation settings.
        setClickListenerForExtraViewInCreator()

        signIncontainer = findViewById<LinearLayout>(R.id.signin_container)
        progressbarLayout = findViewById<RelativeLayout>(R.id.relativelayout_splashprogress)
        val progressBar =
            progressbarLayout.findViewById<CustomProgressBar>(R.id.progressBarSplash)
        if (MobileUtil.isBookingsService()) {
            progressBar.setCustomColor(true)
            progressBar.setProgressColor(
                ContextCompat.getColor(
                    this,
                    R.color.splash_sign_in_btn_bg_color
                )
            )
        }

        signInZohoBtn =
            findViewById<ZCCustomTextView>(R.id.signin_zoho_btn)
        signInBaihuiBtn =
            findViewById<ZCCustomTextView>(R.id.signin_baihu_btn)


        // Despite their names, these values are pixels. At density 2.0 the icon is bounded between
        // 140 and 240 px.
        var maxWidthHeightDp = 0
        var minWidthHeightDp = 0
        if (ZCreatorApplication.isCodeSignedApp) {
            val density = resources.displayMetrics.density
            maxWidthHeightDp = (120 * density).toInt()
            minWidthHeightDp = (70 * density).toInt()
            val splashTextView =
                findViewById<ZCCustomTextView>(R.id.splashtextview)
            splashTextView.visibility = View.GONE
            findViewById<LinearLayout>(R.id.splashIconImageViewParent)
                .visibility = View.VISIBLE
            val splashIconImageView =
                findViewById<ImageView>(R.id.splashIconImageView)
            splashIconImageView.visibility = View.VISIBLE
            // Bookings builds keep the icon drawable from the layout. Other code-signed apps show
            // the launcher icon, bounded by the sizes above.
            if (!MobileUtil.isBookingsService()) {
                splashIconImageView.setImageDrawable(resources.getDrawable(R.mipmap.ic_launcher))
                splashIconImageView.adjustViewBounds = true
                splashIconImageView.minimumHeight = minWidthHeightDp
                splashIconImageView.minimumWidth = minWidthHeightDp
                splashIconImageView.maxHeight = maxWidthHeightDp
                splashIconImageView.maxWidth = maxWidthHeightDp
            }
            splashTextView.text = ZOHOCreator.appDisplayName
        }

        // Starts hidden; showOrHideLoader shows it again whenever the view model reports LOADING.
        progressbarLayout.visibility = View.GONE

        // Both buttons get a ripple over their current background. This must run before the
        // Chinese-user branch, which sets one background to null.
        signInZohoBtn.background = ZCBaseUtil.getRippleDrawable(signInZohoBtn.background)
        signInBaihuiBtn.background = ZCBaseUtil.getRippleDrawable(signInBaihuiBtn.background)

        // In the complete OAuth flow, Chinese users see a second sign-in button. The first button
        // is restyled as a flat text link labelled as the global server: no background, accent
        // text colour and zero elevation.
        if (MobileUtil.IS_COMPLETE_OAUTH_FLOW) {
            if (isFromChineseUser) {
                findViewById<ZCCustomTextView>(R.id.signin_using_textview).visibility =
                    View.VISIBLE
                signInBaihuiBtn.visibility = View.VISIBLE
                signInZohoBtn.text = resources.getString(R.string.loginscreen_label_globalserver)
                signInZohoBtn.background = null
                signInZohoBtn.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.splash_sign_in_btn_bg_color
                    )
                )
                signInZohoBtn.elevation = 0f
            }
            val configuration = Resources.getSystem().configuration
            handleSignInLayoutOrientation(configuration)
        }

        // Every LOADING emission shows the loader; any other status hides it, or keeps the sign-in
        // buttons hidden if a user is already logged in.
        viewModel.screenResource.observe(this) {
            val isLoading = (it.status == ResourceStatus.LOADING)
            showOrHideLoader(isLoading)
        }
        viewModel.oAuthErrorCode.observe(this) {
            handleOAuthError(it)
        }
        // A zohoUser emission means sign-in or session restoration finished, so the next screen is
        // chosen.
        viewModel.zohoUser.observerEvent(this) {
            onLoginSuccess()
        }
        // Each event is consumed once, and non-Boolean content is ignored. False leaves the
        // buttons visible but disabled and dimmed to 0.4 alpha. True enables them and may
        // auto-click one of them for a pending deep link.
        viewModel.initialRequiredDataFetchStatusBeforeLogin.observe(this) { event ->
            (event.getContentIfNotHandled() as? Boolean)?.let {
                signIncontainer.visibility = View.VISIBLE

                signInZohoBtn.isEnabled = it
                signInBaihuiBtn.isEnabled = it
                if (it) {
                    signInZohoBtn.alpha = 1f
                    signInBaihuiBtn.alpha = 1f
                    showLoginScreenDirectlyIfRequired()
                } else {
                    signInZohoBtn.alpha = 0.4f
                    signInBaihuiBtn.alpha = 0.4f
                }

            }
        }
        // With a data URI, the deep-link handler takes over and onCreate returns early. In that
        // case no click listeners are attached, and both the multi-window check and the delayed
        // login check are skipped.
        if (intent.data != null) {
            initializeDeepLinkingUtil(intent.data, intent)
            return
        } else {
            // This button switches everything to the non-CN setup: the OAuth provider, the stored
            // preference and the Creator domain. This is done before the account chooser opens, so
            // the chooser works against that server.
            signInZohoBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(paramAnonymousView: View?) {
                    // callOnClick also passes the button itself, so programmatic clicks from
                    // showLoginScreenDirectlyIfRequired go through the root check too. The handler
                    // stops if the rooted-device dialog is shown.
                    if (paramAnonymousView != null) {
                        if (MobileUtil.checkDeviceRootedIfRequired(this@SplashScreen)) {
                            if (MobileUtil.showAlertDialogForRootedDevice(this@SplashScreen, this)) return
                        }
                    }
                    ZOHOCreator.oAuthImplementationEnabled = true
                    CreatorOAuthUtil.getOAuthProvider().changeToCNSetup(
                        application, false
                    )
                    MobileUtil.toggleAppBaihuiPreference(
                        application,
                        false
                    )
                    ZOHOCreator.toggleCreatorDomainForCNServer(false)
                    showAccountChooser()
                }
            })
            signInBaihuiBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(paramAnonymousView: View?) {
                    if (paramAnonymousView != null) {
                        if (MobileUtil.checkDeviceRootedIfRequired(this@SplashScreen)) {
                            if (MobileUtil.showAlertDialogForRootedDevice(this@SplashScreen, this)) return
                        }
                    }
                    // The CN setup is applied only inside the consent callback, so nothing changes
                    // unless the user accepts the privacy policy.
                    MobileUtilNew.showPrivacyPolicyConsentForChineseUsers(
                        this@SplashScreen
                    ) {
                        ZOHOCreator.oAuthImplementationEnabled = true
                        CreatorOAuthUtil.getOAuthProvider().changeToCNSetup(
                            application, true
                        )
                        MobileUtil.toggleAppBaihuiPreference(
                            application,
                            true
                        )
                        ZOHOCreator.toggleCreatorDomainForCNServer(true)
                        showAccountChooser()
                    }
                }
            })
        }

        MobileUtil.checkAndNotifyMultiWindowModePref(this, false)
        // If the retained view model is already loading (for example, after the activity is
        // recreated), only the loader is shown, so the initial process is not started a second
        // time.
        if (viewModel.screenResource.value?.status  == ResourceStatus.LOADING) {
            showOrHideLoader(true)
        } else {
                // After 300 ms, a logged-in user gets the initial process with a retry that
                // re-runs it. A logged-out user gets the sign-in buttons, and one of them may be
                // clicked automatically for a deep link.
                Handler().postDelayed({
                    if(ZOHOUser.isUserLoggedIn()) {
                        val properties = viewModel.asyncProperties {
                            progressbarId = R.id.relativelayout_splashprogress
                            networkErrorId = R.id.relativeLayoutneterrorsplash
                            isFinishActivityWhileCancelingErrorReporting = true
                            retryFun = {
                                viewModel.doInitialProcess(this)
                            }
                        }
                        signIncontainer.visibility = View.GONE
                        enhanceIfRequiredAndProceed(properties)
                    } else {
                        signIncontainer.visibility = View.VISIBLE
                        showLoginScreenDirectlyIfRequired()
                    }
                }, 300)
        }

    }

    /**
     * Acts only when a deep-link bundle is present. A DEEPLINKING_SERVER_URL ending in ".com.cn"
     * clicks the CN button; any other value, or a missing one, clicks the other button.
     */
    private fun showLoginScreenDirectlyIfRequired() {
        if (DeepLinkingUrlHandler.isDeepLinkingBundleExists(intent)) {
            if(intent.getStringExtra("DEEPLINKING_SERVER_URL")?.endsWith(".com.cn") == true){

                signInBaihuiBtn.callOnClick()
            } else {
                signInZohoBtn.callOnClick()
            }
        }
    }


    /**
     * Stays on this screen when the automation provider produced no user: it shows a toast, clears
     * the automation preference and shows the sign-in buttons. It finishes without navigating when
     * OAuth is enabled but no user is logged in.
     */
    private fun loadNextScreen(targetClass: Class<*>) {
        MobileUtil.setIsFromSplash(true)
        if (viewModel.zohoUser.value == null && CreatorOAuthUtil.getOAuthProvider() is AutomationOAuthProvider) {
            Toast.makeText(
                this, resources.getString(R.string.commonerror_erroroccured),
                Toast.LENGTH_SHORT
            ).show()
            MobileUtilNew.clearAutomationPreference(this)
            signIncontainer.visibility = View.VISIBLE
            return
        }
        if (ZOHOCreator.oAuthImplementationEnabled && !ZOHOUser.isUserLoggedIn()) {
            finish()
            return
        }
        val intent = Intent(this@SplashScreen, targetClass)
        // These three flags start the target as the root of a fresh task, so pressing back cannot
        // return to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val bundle = Bundle()
        bundle.putParcelable("ZOHOUSER", viewModel.zohoUser.value?.peekContent())
        intent.putExtras(bundle)

        CreatorJAnalyticsUtil.setUserInstanceOnlyIfAlreadySet(this, viewModel.zohoUser.value?.peekContent())

        // The exception itself is not put in the intent. It is stored in ZCBaseUtil under a key
        // made from the current time in milliseconds, and only that key string travels as
        // ExceptionToHandle.
        viewModel.exceptionToHandle?.let {
            val userObjectKey = System.currentTimeMillis().toString()
            ZCBaseUtil.setUserObject(userObjectKey, it)
            intent.putExtra("ExceptionToHandle", userObjectKey)
        }
        // Cache and error extras depend on the build: Bookings or code-signed builds get the
        // individual-app error message and ISCACHED, Bookings builds also get their cache and
        // account-error flags, and work apps get the app-list flags.
        if (MobileUtil.isBookingsService() || ZCreatorApplication.isCodeSignedApp) {
            intent.putExtra("ERROR_MESSAGE_INDIVIDUAL_APP",viewModel.errorMessageForIndividualApp)
            intent.putExtra("ISCACHED",true);
        }
        if (MobileUtil.isBookingsService()) {
            intent.putExtra("isBookingsAppLoadedFromCache",viewModel.isBookingsAppLoadedFromCache);
            intent.putExtra("isBookingsAccountErrorOccurred",viewModel.isBookingsAccountErrorOccurred);
        }

        if (MobileUtil.isWorkApp()) {
            intent.putExtra("isSingleCreatorWorkApp", viewModel.isSingleCreatorWorkAppFlow);
            intent.putExtra("isNoCreatorWorkAppInstalled",viewModel.isNoCreatorWorkAppInstalled)
            intent.putExtra("isAppListFetched",true)
        }

        MobileUtilNew.inAppRatingHelper?.initialize()
        // The splash finishes right after starting the target, matching the clear-task flags
        // above.
        startActivity(intent)
        finish()

    }

    /**
     * Runs only when the activity handles the configuration change itself instead of being
     * recreated. It re-applies the sign-in layout for the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handleSignInLayoutOrientation(newConfig)
    }

    /**
     * Landscape gives a 90 dp bottom margin under the icon and 30 dp under the buttons. Portrait
     * removes the icon margin and uses 50 dp under the buttons, or 35 dp for Chinese users. The
     * inner OAuth check repeats the outer one, so only isFromChineseUser decides. Any other
     * orientation leaves the margins unchanged.
     */
    private fun handleSignInLayoutOrientation(configuration: Configuration) {
        if (MobileUtil.IS_COMPLETE_OAUTH_FLOW) {
            val treimageParams = findViewById<RelativeLayout>(R.id.splashIconImageviewContainer)
                .layoutParams as RelativeLayout.LayoutParams
            val treloginParams = findViewById<LinearLayout>(R.id.signin_btn_container)
                .layoutParams as LinearLayout.LayoutParams
            val marginLayoutParams = (findViewById<ZCCustomTextView>(R.id.signin_zoho_btn)
                .layoutParams
                    as ViewGroup.MarginLayoutParams)

            val orientation = configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // landscape
                treimageParams.bottomMargin = ZCBaseUtil.dp2px(90, this)
                treloginParams.bottomMargin = ZCBaseUtil.dp2px(30, this)
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait
                treimageParams.bottomMargin = 0
                if (MobileUtil.IS_COMPLETE_OAUTH_FLOW && !isFromChineseUser) {
                    treloginParams.bottomMargin = ZCBaseUtil.dp2px(50, this)
                } else {
                    treloginParams.bottomMargin = ZCBaseUtil.dp2px(35, this)
                }
            }

            // The button row is chosen by actual pixel size, not by the configuration. For
            // example, 1920×1080 lays the buttons out horizontally with a 15 dp left margin (30 px
            // at density 2.0), while a taller screen stacks them vertically with a 10 dp top
            // margin and a 3 dp left margin.
            val scale = resources.displayMetrics.density

            val width = resources.displayMetrics.widthPixels.toFloat()
            val height = resources.displayMetrics.heightPixels.toFloat()

            val linearLayout =
                findViewById<LinearLayout>(R.id.sign_in_zoho_baihui_container)

            if (width > height) {
                marginLayoutParams.topMargin = 0
                marginLayoutParams.leftMargin = (15 * scale).toInt()
                if (Build.VERSION.SDK_INT >= 17) marginLayoutParams.marginStart = (15 * scale).toInt()
                linearLayout.orientation = LinearLayout.HORIZONTAL


            } else {
                marginLayoutParams.topMargin = (10 * scale).toInt()
                marginLayoutParams.leftMargin = (3 * scale).toInt()
                if (Build.VERSION.SDK_INT >= 17) marginLayoutParams.marginStart = (3 * scale).toInt()
                linearLayout.orientation = LinearLayout.VERTICAL
            }

        }
    }

    override fun onResume() {
        // Puts IS_SHAKE_FEEDBACK_DISABLED on this screen's intent each time it resumes, before
        // super.onResume runs.
        getIntent().putExtra("IS_SHAKE_FEEDBACK_DISABLED", true)
        super.onResume()
    }

    /**
     * When the link opens over an existing task and a user is logged in, the splash root view is
     * hidden so the content underneath does not flash. A null URI is ignored.
     */
    private fun initializeDeepLinkingUtil(data: Uri?, intent: Intent) {
        if (!isTaskRoot && ZOHOUser.isUserLoggedIn()) {
            (findViewById<View>(R.id.splashscreen) as RelativeLayout).visibility = View.GONE
        }
        data?.let {
            getDeepLinkingHandler().handle(it)
        }
    }

    /**
     * Builds a new handler on each call. Its properties turn off the progress view and use the
     * deep-link network error layout, an alert dialog and a crouton for errors, and finish the
     * activity when error reporting is cancelled.
     */
    private fun getDeepLinkingHandler(): DeepLinkingUrlHandler {
        return DeepLinkingUrlHandler(
            this,
            ZOHOCreator.currentApplication,
            false,
            viewModel.asyncProperties {
                isShowAlertDialogForErrorOccurredCase = true
                isFinishActivityWhileCancelingErrorReporting = true
                isShowCrouton = true
                networkErrorId = R.id.deeplinking_networkerror_layout
                showLoading = false
            })
    }

    /**
     * Attached on every launch. In the complete OAuth flow, only an Is_Automation value of "true"
     * acts: it hides the sign-in buttons and runs the initial process directly. Outside that flow,
     * any successful configuration restarts this screen as a new task.
     */
    private fun setClickListenerForExtraViewInCreator() {
        val bottomExtraViewForTesting = findViewById<View>(R.id.bottomExtraViewForTesting)
        bottomExtraViewForTesting.visibility = View.VISIBLE
        bottomExtraViewForTesting.setOnClickListener(AutomationUtil.getDomainSwitchViewClickListener(this@SplashScreen,
            object : AutomationUtil.Callback {
                override fun onConfiguredSuccessfully(config: HashMap<String, String>) {
                    if (MobileUtil.IS_COMPLETE_OAUTH_FLOW) {
                        if (config?.get("Is_Automation") == "true") {
                            signIncontainer.visibility = View.GONE
                            val properties = viewModel.asyncProperties {
                                progressbarId = R.id.relativelayout_splashprogress
                                networkErrorId = R.id.relativeLayoutneterrorsplash
                                isFinishActivityWhileCancelingErrorReporting = true
                                retryFun = {
                                    viewModel.doInitialProcess(this)
                                }
                            }
                            viewModel.doInitialProcess(properties)
                        }
                    } else {
                        // Restart the splash screen as a fresh task
                        val intent = Intent(this@SplashScreen, SplashScreen::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    }
                }

                // Cancelling the configuration dialog changes nothing.
                override fun onCancel() {
                }
            }
        ))
    }

    /**
     * A deep link opened over an existing task, without the launcher category and with a logged-in
     * user, uses the deep-link progress view. Every other case uses the splash progress layout.
     * When hiding while a user is logged in, the progress view stays visible and only the sign-in
     * buttons are hidden, because navigation is about to follow.
     */
    private fun showOrHideLoader(show: Boolean) {
        val intent = getIntent()
        val isAppLaunch = intent?.categories?.contains(Intent.CATEGORY_LAUNCHER) ?: false
        val progressbarlayout = if (!isAppLaunch && !isTaskRoot && ZOHOUser.isUserLoggedIn()) {
            findViewById<View>(R.id.deeplinking_progressbar_layout)
        } else {
            progressbarLayout
        }
        if (show) {
            progressbarlayout.visibility = View.VISIBLE
            signIncontainer.visibility = View.GONE
        } else {
            if (!ZOHOUser.isUserLoggedIn()) {
                progressbarlayout.visibility = View.GONE
                signIncontainer.visibility = View.VISIBLE
            } else {
                signIncontainer.visibility = View.GONE
            }
        }
    }

    /**
     * A cancellation exits only if the provider already has a signed-in user; otherwise the splash
     * stays open for another attempt. An invalidated token reopens the account chooser unless the
     * activity is finishing. Every other code goes to MobileUtil.
     */
    private fun handleOAuthError(errorCode: CreatorOAuthProvider.OAuthErrorCode) {
        if (CreatorOAuthProvider.OAuthErrorCode.USER_CANCELLED == errorCode) {
            if (CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(this)) {
                //already user signed in so we should exit the app.
                finish()
                return
            }
        } else if (CreatorOAuthProvider.OAuthErrorCode.AUTHTOKEN_INVALIDATED == errorCode) {
            if (isFinishing) {
                return
            }
            showAccountChooser()
        } else {
            MobileUtil.handleOAuthError(this, errorCode)
        }
    }

    /**
     * Called from both sign-in buttons, from token invalidation and from a successful activity
     * result. It returns early while finishing, so no chooser opens over a closing screen.
     */
    fun showAccountChooser() {
        if (isFinishing) {
            return
        }
        signIncontainer.visibility = View.VISIBLE
        progressbarLayout.visibility = View.GONE
        // The token callback uses these properties: a crouton, the splash progress and error
        // layouts, and a retry that re-runs the initial process.
        val properties = viewModel.asyncProperties {
            isShowCrouton = true
            progressbarId = R.id.relativelayout_splashprogress
            networkErrorId = R.id.relativeLayoutneterrorsplash
            isFinishActivityWhileCancelingErrorReporting = true
            retryFun = {
                viewModel.doInitialProcess(this)
            }
        }
        val userName = ZOHOUser.getAuthTokenForOAuth()
        CreatorOAuthUtil.getOAuthProvider()
            .presentAccountChooser(
                this,
                viewModel.getOAuthTokenCallback(properties),
                userName
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request code 5000 reopens the chooser; other results are ignored.
        if (requestCode == 5000 && resultCode == Activity.RESULT_OK) {
            showAccountChooser()
        }
    }

    /**
     * Routing order: a Bookings account error comes first, then a pending deep link. After that,
     * individual or code-signed apps and single-app work flows go to the application dashboard,
     * and everything else goes to ZohoCreatorDashBoardActivity.
     */
    private fun onLoginSuccess() {
        if (MobileUtil.isBookingsService()) {
            if (viewModel.isBookingsAccountErrorOccurred) {
                loadNextScreen(BookingsAccountErrorOccurredActivity::class.java)
                // The account-error screen opens without checking for a deep link.
                return // It is used to navigate with error without doing other things
            }
        }
        if (handleForDeepLinkingAfterLogin()) return
        if (ZCBaseUtil.isIndividualMobileCreatorApp(this) || ZCreatorApplication.isCodeSignedApp) {
            loadNextScreen(ApplicationDashboardActivityKt::class.java)
        } else if (MobileUtil.isWorkApp()) {
            if (viewModel.isSingleCreatorWorkAppFlow) {
                loadNextScreen(ApplicationDashboardActivityKt::class.java)
            } else {
                loadNextScreen(ZohoCreatorDashBoardActivity::class.java)
            }
        } else {
            loadNextScreen(ZohoCreatorDashBoardActivity::class.java)
        }
    }

    /**
     * True means the deep-link handler handled the stored bundle and took over navigation, so
     * onLoginSuccess stops. Without a bundle it returns false.
     */
    private fun handleForDeepLinkingAfterLogin(): Boolean {
        if (DeepLinkingUrlHandler.isDeepLinkingBundleExists(intent)) {
            return getDeepLinkingHandler().handle(intent)
        }
        return false
    }

    /**
     * Only a code-signed app whose signed-in user needs wider API scopes is delayed. The progress
     * stays visible for 1500 ms before the re-authentication dialog appears. All other cases start
     * the initial process at once.
     */
    private fun enhanceIfRequiredAndProceed(properties: AsyncProperties) {
        if (ZCreatorApplication.isCodeSignedApp  && CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(this) && AppAPIScopeEnhanceUtil.isEnhancementRequired(this)
        ) {
            progressbarLayout.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                showInfoAndEnhanceToken(properties)
            }, 1500)
        } else {
            viewModel.doInitialProcess(properties)
        }
    }

    /**
     * The dialog has an empty title. Re-authenticate dismisses it and runs the initial process
     * with the same properties; Close App dismisses it and finishes the activity.
     */
    private fun showInfoAndEnhanceToken(properties: AsyncProperties) {
        progressbarLayout.visibility = View.GONE
        val scopeInfoDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
            this,"",
            resources.getString(R.string.splash_enhance_scope_info_to_user),
            resources.getString(R.string.ui_label_re_authenticate),
            resources.getString(R.string.ui_label_close_app)
        )
        ZCBaseUtil.getAlertDialogButton(scopeInfoDialog, DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            scopeInfoDialog.dismiss()
            viewModel.doInitialProcess(properties)
        }
        ZCBaseUtil.getAlertDialogButton(scopeInfoDialog, DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            scopeInfoDialog.dismiss()
            finish()
        }
    }

    /**
     * Returns a new interceptor bound to this activity on each call.
     */
    override fun getOpenUrlInterceptor(): OpenUrlInterceptor {
        return DeepLinkingOpenUrlInterceptor(this)
    }

    /**
     * The splash ignores switches between offline and online mode.
     */
    override fun onToggleOfflineAndOnlineMode(
        isOfflineMode: Boolean,
        isNetworkAvailable: Boolean
    ) {
    }
}
