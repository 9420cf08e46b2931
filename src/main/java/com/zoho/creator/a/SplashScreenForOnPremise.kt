/*
 * Runs the entry screen where a user types a server or portal URL, checks it over the network, and
 * then signs in and runs post-login work before opening a dashboard. The proceed button normalises
 * the typed URL and passes it to fetchPortalDetails, while fetchOnPremiseClientDetails is reached
 * from the testing view and from a consent retry. Both fetches store what they get in shared
 * preferences and global state, pick an OAuth provider, and then hand off to showLoginScreen or
 * straight to doInitialTasks. After typing or layout changes, an autocomplete popup is rebuilt
 * from previously used URLs and fixed domain suffix lists. One main-thread coroutine scope runs
 * all fetches and is cancelled on back or destroy. A pending SSL consent is carried to
 * onActivityResult by serverUrlBeforeNextActivity and isConsentForPortalFetch.
 */
package com.zoho.creator.a

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.zoho.bookings.a.R
import com.zoho.creator.a.deeplinking.DeepLinkingOpenUrlInterceptor
import com.zoho.creator.a.deeplinking.DeepLinkingUrlHandler
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.viewmodel.SplashForAppWithServerUrlViewModel
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCPortal
import com.zoho.creator.framework.network.CustomSocketFactory
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CustomLinearLayout
import com.zoho.creator.ui.base.CustomProgressBar
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptor
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorProvider

import java.util.HashMap
import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as an OpenUrlInterceptorProvider, so links opened while this screen is in front go through
 * the deep-linking interceptor returned at the end of the class.
 */
class SplashScreenForOnPremise : ZCBaseActivity(), OpenUrlInterceptorProvider {

    init {
        LinkedHashMap<String, String>()
    }

    /**
     * Every fetch and the post-login work launch here. UI steps run on the main thread and network
     * calls switch to Dispatchers.IO. The scope is cancelled in onBackPressed and onDestroy, which
     * stops pending coroutines before they touch views again.
     */
    private val mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Stays 1 until onCreate reads the display density. It turns dp literals into pixels, for
     * example 160 dp at density 2.0 becomes 320 px.
     */
    private var deviceDensity = 1f

    /**
     * Text colour of the proceed button while the field is empty and the button is disabled.
     */
    private val proceedBtnDisableColor = Color.parseColor("#99FFFFFF")

    /**
     * Background of the icon area and status bar colour in input mode, restored by
     * changeViewBackToInputScreen.
     */
    private val onPremiseIconInitialColor = Color.parseColor("#F7F9FA")

    /**
     * Assigned at the start of onCreate. Its screenResource drives the full-screen progress bar,
     * and its user and error fields feed the next activity.
     */
    internal lateinit var viewModel: SplashForAppWithServerUrlViewModel

    /**
     * Keeps insertion order and drops duplicates. It is filled from the database in onCreate and
     * gains each URL that fetches successfully, so a URL used in this session is suggested right
     * away.
     */
    private val previouslyAccessedUrlList = LinkedHashSet<String>()

    /**
     * Suffixes offered after the last dot when the text holds neither pattern from the next list.
     */
    private val generalTopLevelDomainUrlSuggestions: MutableList<String> =
        mutableListOf(".com", ".in", ".eu", ".cn", ".org", ".net", ".edu", ".gov")

    private val zohoCreatorDomainPatternSuggestions: MutableList<String> = mutableListOf(".zohocreatorportal.", ".zohocreator.")

    /**
     * Suffixes offered once the text already contains one of the patterns above.
     */
    private val zohoCreatorTopLevelDomainSuggestions: MutableList<String> = mutableListOf(".com", ".in", ".eu", ".com.cn", ".com.au")

    /**
     * Cleared and refilled on every filter pass. The same list instance backs the popup's
     * ArrayAdapter, so notifyDataSetChanged shows new contents without a new popup.
     */
    private val tempPortalURLSuggestions: MutableList<String> = mutableListOf<String>()

    /**
     * URL saved just before the SSL consent screen opens, so onActivityResult can retry the same
     * fetch.
     */
    private var serverUrlBeforeNextActivity: String? = null

    /**
     * Chooses the retry after consent. True repeats fetchPortalDetails and false repeats
     * fetchOnPremiseClientDetails.
     */
    private var isConsentForPortalFetch = false

    /**
     * Holds the popup that is showing. showPopupWindow dismisses it before it builds a
     * replacement, so at most one is tracked.
     */
    private var currentPopupWindow: PopupWindow? = null

    /**
     * List view of the current popup, kept so its adapter can be refreshed in place.
     */
    private var popupWindowListView: ListView? = null

    private lateinit var editTextLayout: TextInputLayout

    private lateinit var btnProgressBar: CustomProgressBar

    internal lateinit var inputContainerLayout: SoftKeyboardHandledLinearLayout

    private lateinit var logoImageViewLayout: LinearLayout

    private lateinit var screenProgressBar: RelativeLayout

    internal lateinit var proceedBtn: MaterialButton

    internal lateinit var editText: EditText

    /**
     * Binds every view, sets up listeners and the viewModel observer, then picks a start path:
     * deep link, signed-in loader, or prefilled input. The lateinit views must be assigned here
     * before any listener or helper below reads them.
     */
    @SuppressLint("RestrictedApi", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen_for_on_premise)

        // Obtained before the observer at screenResource and before any fetch that reads
        // viewModel.
        viewModel = ViewModelProvider(this).get(SplashForAppWithServerUrlViewModel::class.java)

        ZOHOCreator.isAppMemoryNotCleared = true
        ZCBaseUtil.setAppStarted(true)

        ZCreatorApplication.delegate.enableDeepLinkingIntentFilter()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = ContextCompat.getColor(this, R.color.splash_screen_status_bar_color)
        }

        val recordsDBHelper = ZOHOCreator.recordDBHelper
        // Makes a new helper when none exists or its tables were deleted, so the history read
        // below and later addToAccessedServerURLs calls reach a usable helper.
        if (recordsDBHelper == null || recordsDBHelper.isAllTablesDeleted()) {
            ZOHOCreator.recordDBHelper = RecordsDBHelper(this)
        }
        deviceDensity = resources.displayMetrics.density
        // Seeds the suggestion history. If the helper or its result is null, the set stays empty.
        ZOHOCreator.recordDBHelper?.getAllAccessedServerUrls()?.let { previouslyAccessedUrlList.addAll(it) }
        editText = findViewById(R.id.splash_onPremise_Input_EditText)
        logoImageViewLayout = findViewById(R.id.splash_onPremise_Launcher_Icon_Layout)
        val onPremiseIcon = findViewById<ImageView>(R.id.splash_OnPremise_Launcher_Icon)
        inputContainerLayout = findViewById(R.id.splash_onPremise_Input_Container_Layout)
        screenProgressBar = findViewById(R.id.splash_onPremise_Screen_ProgressBar)
        editTextLayout = findViewById(R.id.splash_onPremise_Input_EditText_Layout)
        proceedBtn = findViewById(R.id.splash_onPremise_Proceed_Btn)
        btnProgressBar = findViewById<CustomProgressBar>(R.id.splash_onPremise_Btn_ProgressBar).apply {
            setZCAppSpecificProgressBar(false)
            indeterminateDrawable.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP)
        }

        // Enables CHANGING transitions, so size and position changes caused by the keyboard or the
        // loader switch animate.
        findViewById<ScrollView>(R.id.splash_onPremise_Parent_ScrollView).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        findViewById<LinearLayout>(R.id.splash_onPremise_Launcher_Icon_Layout).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        findViewById<RelativeLayout>(R.id.splash_onPremise_ScrollView_ChildLayout).layoutTransition.enableTransitionType(
            LayoutTransition.CHANGING
        )
        // The popup is placed from editTextLayout's position on screen. Showing it again after a
        // transition ends anchors it to the final position. This happens only while the field has
        // focus and the keyboard is reported open.
        findViewById<RelativeLayout>(R.id.splash_onPremise_ScrollView_ChildLayout).layoutTransition.addTransitionListener(object :
            LayoutTransition.TransitionListener {
            override fun startTransition(transition: LayoutTransition?, container: ViewGroup?, view: View?, transitionType: Int) {

            }

            override fun endTransition(transition: LayoutTransition?, container: ViewGroup?, view: View?, transitionType: Int) {
                if (editText.hasFocus()) {
                    if (inputContainerLayout.keyboardState) {
                        showPopupWindowIfRequired(editText.text.toString())
                    }
                }
            }
        })
        val editTextInputLabel = findViewById<ZCCustomTextView>(R.id.splash_OnPremise_Input_Label_TextView)

        // Hides the suggestion popup when the keyboard closes, since the popup sits below a field
        // the user is no longer typing in.
        inputContainerLayout.setOnSoftKeyboardVisibilityChangeListener(object :
            SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardShow() {

            }

            override fun onSoftKeyboardHide() {
                currentPopupWindow?.dismiss()
            }
        })

        // A single entry with an empty state set matches every state, so the button keeps the same
        // tint when disabled. The disabled look comes only from the text colour.
        proceedBtn.backgroundTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(Color.parseColor("#0879B8")))

        val editTextClearIconDrawable = FontIconDrawable(
            this, getString(R.string.icon_close), 16, ContextCompat.getColor(this, R.color.splash_screen_close_icon_text_color)
        )
        val infoIconDrawable = FontIconDrawable(
            this, getString(R.string.icon_info), 18, ContextCompat.getColor(this, R.color.default_creator_theme_color)
        )
        // Layer 0 is the clear icon, tagged with R.id.close_icon, and layer 1 is the info icon.
        // The touch handler reads layer 1's width when a LayerDrawable is the right drawable.
        val layerDrawable = LayerDrawable(arrayOf(editTextClearIconDrawable, infoIconDrawable))
        layerDrawable.setId(0, R.id.close_icon)
        // Shows the full-screen progress only while the viewModel reports LOADING. Any other
        // status hides it.
        viewModel.screenResource.observe(this) {
            if (it.status == ResourceStatus.LOADING) {
                screenProgressBar.visibility = View.VISIBLE
            } else {
                screenProgressBar.visibility = View.GONE
            }
        }
        // Losing focus, for example from a background tap or an editor action, dismisses the
        // popup.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                currentPopupWindow?.dismiss()
            }

        }

        // Every editor action clears focus. Only GO runs the proceed click and reports the action
        // as handled.
        editText.setOnEditorActionListener { textview, actionId, _ ->
            textview.clearFocus()
            if (actionId == EditorInfo.IME_ACTION_GO) {
                proceedBtn.callOnClick()
                true
            } else {
                false
            }
        }
        // Works out which right-side icon was tapped from the drawable's geometry. It acts only on
        // ACTION_UP with a right drawable present. Other touches return false, so normal cursor
        // handling still works.
        editText.setOnTouchListener(object : View.OnTouchListener {
            // Index of the right drawable in the array that compoundDrawables returns in left,
            // top, right, bottom order.
            private val DRAWABLE_RIGHT = 2
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val rightDrawable = editText.compoundDrawables[DRAWABLE_RIGHT]
                if (event.action == MotionEvent.ACTION_UP) {
                    if (rightDrawable != null) {
                        // Start of the tap target, for example right 1000 minus a 48 px wide
                        // drawable gives 952.
                        val closeIconLeft = editText.right - rightDrawable.bounds.width()
                        val infoIconStart = if (rightDrawable is LayerDrawable) {
                            // Set only when the right drawable is a LayerDrawable. It is the right
                            // edge minus layer 1's intrinsic width minus half of 15 dp, which is
                            // 15 px at density 2. Otherwise -1 marks that there is no info icon.
                            editText.right - rightDrawable.getDrawable(DRAWABLE_RIGHT - 1).intrinsicWidth - (15.0f * deviceDensity / 2.0f).toInt()
                        } else -1
                        if (event.x >= closeIconLeft && (infoIconStart == -1 || event.x <= infoIconStart)) {
                            // Clear the EditText and remove the compound drawable
                            if (!ZOHOUser.isUserLoggedIn()) {
                                editText.setText("")
                                CustomerPortalUtil.clearCustomerPortalStoredData(this@SplashScreenForOnPremise)
                                CustomerPortalUtil.resetPortalDetailsInZohoCreator()

                            }
                            return true
                        } else if (infoIconStart != -1 && event.x > infoIconStart) {
                            // A tap past the info boundary opens the demo account info sheet.
                            OnPremiseDemoAccountInfoBottomSheetFragment().show(supportFragmentManager, null)
                            return true
                        }
                    }
                }
                return false
            }
        })

        // Also fires for setText calls in this class, such as trimming on proceed, prefilling, and
        // choosing a suggestion. The button state and suggestions follow programmatic changes as
        // well as typing.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Empty text removes the right drawable and disables proceed. Any text shows the
                // clear icon and enables it.
                if (s.length == 0) {
                    editText.setCompoundDrawables(null, null, getWithoutCloseIcon(layerDrawable), null)
                    proceedBtn.isEnabled = false
                    proceedBtn.setTextColor(proceedBtnDisableColor)
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, getWithCloseIcon(layerDrawable, editTextClearIconDrawable, this@SplashScreenForOnPremise), null)
                    proceedBtn.isEnabled = true
                    proceedBtn.setTextColor(Color.WHITE)
                }
                // Suggestions are refiltered after every change, whether the text is empty or not.
                showPopupWindowIfRequired(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Normalises the field text and starts the portal fetch. With no network it shows an error
        // and does not fetch.
        proceedBtn.setOnClickListener {
            // Clears any earlier error before this attempt can set a new one.
            editTextLayout.error = ""

            var serverUrl = editText.text.trim().toString()
            // Writes the trimmed text back and moves the cursor to the end, so the field shows
            // exactly what is sent.
            editText.setText(serverUrl)
            editText.setSelection(editText.text.length)

            if (serverUrl.isEmpty()) {
                return@setOnClickListener
            }

            if (!ZCBaseUtil.isNetworkAvailable(this)) {
                editTextLayout.error = getString(R.string.commonerror_nonetwork)
                return@setOnClickListener
            }

            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://") && !serverUrl.startsWith("zohocreator_local:")) {
                // A URL without an http, https or local scheme gets the global default prefix. For
                // example "host.example" becomes "<prefix>://host.example".
                serverUrl = ZOHOCreator.prefix + "://" + serverUrl
            }

            if (serverUrl.endsWith("/")) {
                serverUrl = serverUrl.substring(0, serverUrl.length - 1)
            }

            fetchPortalDetails(serverUrl)
        }

        // A tap on the background hides the keyboard and clears focus, and the focus listener then
        // dismisses the popup.
        findViewById<RelativeLayout>(R.id.splash_onPremise_ScrollView_ChildLayout).setOnClickListener {
            if (currentFocus != null) {
                val inputMethodManager = application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                currentFocus?.clearFocus()
            }
        }

        // Runs before the start path is chosen, so the loader or input layout starts from the
        // arrangement that suits this screen height.
        doLayoutModificationBasedOnDeviceHeight()

        // Deep-link data takes priority and returns early, which also skips the testing view setup
        // below. A signed-in user goes straight to the loader and initial tasks.
        if (intent?.data != null) {
            val uri = intent.data
            initializeDeeplinkingUtil(uri, intent)
            return
        } else if (ZOHOUser.isUserLoggedIn()) {
            changeViewToLoaderScreenAndDoNormalTask()
        } else {
            // A portal id passed in the intent fills the field and submits at once. Without it the
            // field is filled from the stored portal value, which may be empty.
            val clientPortalAppLinkName = intent?.getStringExtra("CUSTOMERPORTALMOBILEAPPID")
            if (clientPortalAppLinkName.isNullOrEmpty()) {
                editText.setText(getInitialServerValue())
            } else {
                editText.setText(clientPortalAppLinkName)
                proceedBtn.callOnClick()
            }
            // Puts the cursor at the start, so the scheme or id beginning the prefilled value is
            // visible.
            editText.setSelection(0)
        }

        // Makes the testing view visible and clickable. When the domain switch succeeds, it reads
        // the Creator_URL that fetchOnPremiseClientDetails saved earlier and runs that fetch
        // again. If no URL is stored, it does nothing.
        findViewById<View>(R.id.bottomExtraViewForTesting).apply {
            visibility = View.VISIBLE
            setOnClickListener(
                AutomationUtil.getDomainSwitchViewClickListener(
                    this@SplashScreenForOnPremise,
                    object : AutomationUtil.Callback {
                        override fun onConfiguredSuccessfully(settingsData: HashMap<String, String>) {
                            val sharedPreferences = getSharedPreferences("CreatorOnPremise", Context.MODE_PRIVATE)
                            val serverUrl = sharedPreferences.getString("Creator_URL", null)
                            serverUrl ?: return
                            fetchOnPremiseClientDetails(serverUrl)
                        }

                        override fun onCancel() {

                        }
                    }
                ))
        }
    }

    /**
     * Returns the clear icon alone, so while text is present the right drawable is not a
     * LayerDrawable. The touch handler then treats the whole right strip as the clear target.
     */
    private fun getWithCloseIcon(
        layerDrawable: LayerDrawable, editTextClearIconDrawable: Drawable, splashScreenForOnPremise: SplashScreenForOnPremise
    ): Drawable? {
        return editTextClearIconDrawable
    }

    /**
     * Returning null removes the right drawable for empty text, so the touch handler ignores taps
     * there.
     */
    private fun getWithoutCloseIcon(layerDrawable: LayerDrawable): Drawable? {
        return null
    }

    /**
     * Start path for a user who is already signed in. The loader shows first, then initial tasks
     * run with isUserLoggingIn false.
     */
    private fun changeViewToLoaderScreenAndDoNormalTask() {
        changeViewToLoaderScreen()
        doInitialTasks(false)
    }

    /**
     * Hides the input, shrinks the icon area to wrap its content and centres it vertically, drops
     * its background and minimum height, and shows the progress bar. changeViewBackToInputScreen
     * undoes each of these steps.
     */
    internal fun changeViewToLoaderScreen() {
        inputContainerLayout.visibility = View.GONE
        val onPremiseIconLayout = findViewById<LinearLayout>(R.id.splash_onPremise_Launcher_Icon_Layout)
        onPremiseIconLayout.minimumHeight = 0
        onPremiseIconLayout.background = null
        (onPremiseIconLayout.layoutParams as LayoutParams).let {
            it.height = LayoutParams.WRAP_CONTENT
            it.addRule(RelativeLayout.CENTER_VERTICAL)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.splash_screen_after_login_status_bar_color)
        }
        screenProgressBar.visibility = View.VISIBLE
    }

    /**
     * Restores input mode: the icon area gets a 160 dp minimum height (480 px at density 3), its
     * background colour and full height. The button loader is also reset, so proceed is enabled
     * and labelled again.
     */
    internal fun changeViewBackToInputScreen() {
        inputContainerLayout.visibility = View.VISIBLE
        val onPremiseIconLayout = findViewById<LinearLayout>(R.id.splash_onPremise_Launcher_Icon_Layout)
        onPremiseIconLayout.minimumHeight = (160.0f * deviceDensity).toInt()
        onPremiseIconLayout.background = ColorDrawable(onPremiseIconInitialColor)
        (onPremiseIconLayout.layoutParams as LayoutParams).let {
            it.height = LayoutParams.MATCH_PARENT
            // removeRule needs API 17. Older versions clear the rule by adding it with anchor 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                it.removeRule(RelativeLayout.CENTER_VERTICAL)
            } else {
                it.addRule(RelativeLayout.CENTER_VERTICAL, 0)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = onPremiseIconInitialColor
        }
        showOrHideProceedBtnLoader(false)
    }

    /**
     * Arranges the layout by screen height. If a quarter of the height is under 150 dp, the input
     * stacks below the icon. Otherwise the input is centred with the icon above it. For example,
     * 1080 px at density 3 gives 270 < 450, so it stacks, while 1280 px at density 2 gives 320 ≥
     * 300, so it centres.
     */
    private fun doLayoutModificationBasedOnDeviceHeight() {
        val deviceHeight = resources.displayMetrics.heightPixels

        val inputContainerLayoutParams = inputContainerLayout.layoutParams as RelativeLayout.LayoutParams
        val logoImageViewLayoutParams = logoImageViewLayout.layoutParams as RelativeLayout.LayoutParams

        if (deviceHeight / 4 < 150.0f * deviceDensity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                inputContainerLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
                logoImageViewLayoutParams.removeRule(RelativeLayout.ABOVE)
            } else {

                inputContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0)
                logoImageViewLayoutParams.addRule(RelativeLayout.ABOVE, 0)

            }

            // In the stacked case, the input is anchored below the icon image view, not below the
            // icon layout.
            inputContainerLayoutParams.addRule(RelativeLayout.BELOW, R.id.splash_OnPremise_Launcher_Icon)

            logoImageViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            inputContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            logoImageViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.splash_onPremise_Input_Container_Layout)


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                inputContainerLayoutParams.removeRule(RelativeLayout.BELOW)
            } else {
                inputContainerLayoutParams.addRule(RelativeLayout.BELOW, 0)
            }

            logoImageViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Setting the params again makes the views lay out anew. This matters when the method is
        // called again from onConfigurationChanged.
        logoImageViewLayout.layoutParams = logoImageViewLayoutParams
        inputContainerLayout.layoutParams = inputContainerLayoutParams
    }

    /**
     * Installs the custom socket factory, remembers the URL for the retry, and opens the consent
     * flow with request code 1, the code onActivityResult checks.
     */
    private fun showConsentAndRetry(serverUrl: String, zcException: ZCException) {
        ZOHOCreator.setCustomSocketFactoryIfRequired()
        serverUrlBeforeNextActivity = serverUrl
        CustomSocketFactory.showConsentForInvalidSSLCertificateIfRequired(this, zcException, 1)
    }

    /**
     * Opens the current OAuth provider's account chooser with the stored token. Start switches to
     * the loader, success loads the user and runs initial tasks as a fresh login, and failure
     * returns to input, with a toast unless the user cancelled.
     */
    private fun showLoginScreen() {
        val creatorOAuthProvider: CreatorOAuthProvider = CreatorOAuthUtil.getOAuthProvider()
        creatorOAuthProvider.presentAccountChooser(this, object : CreatorOAuthProvider.OAuthTokenCallback {

            override fun onTokenFetchInitiated() {
                changeViewToLoaderScreen()
            }

            override fun onTokenFetchComplete(userData: Bundle?) {
                CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(applicationContext)
                doInitialTasks(true)
            }

            override fun onTokenFetchFailed(errorCode: CreatorOAuthProvider.OAuthErrorCode) {
                screenProgressBar.visibility = View.GONE
                changeViewBackToInputScreen()
                if (CreatorOAuthProvider.OAuthErrorCode.USER_CANCELLED != errorCode) {
                    Toast.makeText(this@SplashScreenForOnPremise, errorCode.iamErrorCode, Toast.LENGTH_LONG).show()
                }
            }
        }, ZOHOUser.getAuthTokenForOAuth())
    }

    /**
     * Cancels the scope after the default back handling, so fetches still running no longer update
     * this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        mainThreadCoroutineScope.cancel()
    }

    /**
     * Cancels any coroutine still running. Cancelling a scope that onBackPressed already cancelled
     * does nothing more.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainThreadCoroutineScope.cancel()
    }

    /**
     * Screen height changes with rotation, so the stacked or centred arrangement is worked out
     * again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        doLayoutModificationBasedOnDeviceHeight()
    }

    /**
     * A signed-in user sees the loader while the deep link is handled. A null uri leaves the
     * screen as it is.
     */
    private fun initializeDeeplinkingUtil(uri: Uri?, intent: Intent) {
        if (ZOHOUser.isUserLoggedIn()) {
            changeViewToLoaderScreen()
        }

        uri?.let { getDeepLinkingHandler().handle(uri) }
    }

    /**
     * While loading, the label is blanked so only the spinner shows, and the button is disabled to
     * block a second submit. Hiding the loader restores the label and enables the button.
     */
    internal fun showOrHideProceedBtnLoader(show: Boolean) {
        if (show) {
            btnProgressBar.visibility = View.VISIBLE
            proceedBtn.isEnabled = false
            proceedBtn.text = ""
        } else {
            btnProgressBar.visibility = View.GONE
            proceedBtn.isEnabled = true
            proceedBtn.text = resources.getString(R.string.loginscreen_label_proceed)
        }
    }

    /**
     * Fetches portal details off the main thread and then sets up sign-in.
     * isFromSecurityConsentPage is true only on the retry from onActivityResult.
     */
    private fun fetchPortalDetails(serverUrl: String, isFromSecurityConsentPage: Boolean = false) {
        mainThreadCoroutineScope.launch {
            try {
                showOrHideProceedBtnLoader(true)
                val zcPortal = withContext(Dispatchers.IO) {
                    CustomerPortalUtil.fetchZcPortal(isFromSecurityConsentPage, serverUrl)
                }

                // A null portal or statusInt 2 counts as invalid. The error is shown and the
                // stored login preferences and the AUTHGEN entry are cleared, so nothing stale is
                // left.
                if (zcPortal == null || zcPortal.statusInt == 2) {
                    editTextLayout.error = resources.getString(R.string.customerportal_errormessage_invalidportal)
                    showOrHideProceedBtnLoader(false)
                    // Remove data
                    getSharedPreferences("Login", Context.MODE_PRIVATE).edit().clear().apply()
                    getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE).edit().remove("AUTHGEN").apply()

                } else {
                    // The SSL consent bypass for this URL is applied on IO, and only when the
                    // build configuration allows it.
                    if (ZOHOCreator.buildConfiguration.bypassSSLErrorWithConsent) {
                        withContext(Dispatchers.IO) {
                            OnPremiseOAuthUtil.bypassSslConsent(serverUrl)
                        }
                    }
                    // A URL that fetched successfully is saved to the database and to the
                    // in-memory history, so it is suggested at once.
                    ZOHOCreator.recordDBHelper?.addToAccessedServerURLs(serverUrl)
                    if (!previouslyAccessedUrlList.contains(serverUrl)) {
                        previouslyAccessedUrlList.add(serverUrl)
                    }
                    // The portal is applied to global state, stored in preferences, and made the
                    // current application before the domain override and provider setup read the
                    // global portal values.
                    CustomerPortalUtil.applyZCPortalToStaticVariables(zcPortal)
                    CustomerPortalUtil.storeZCPortalDetailsInPref(this@SplashScreenForOnPremise, zcPortal)
                    CustomerPortalUtil.setCurrentApplicationFromPortalInfo(zcPortal)

                    // A non-empty portal domain replaces the default domain. Null or empty leaves
                    // it unchanged.
                    zcPortal.portalDomainWithoutPrefix?.let {
                        if (it.isNotEmpty()) {
                            ZOHOCreator.setDefaultCreatorDomain(it)
                        }
                    }

                    val extras = intent.extras
                    // Automation details from the intent are stored only when both the server URL
                    // and user name extras are present.
                    if (extras != null && extras.containsKey("AUTOMATION_SERVER_URL") && extras.containsKey("AUTOMATION_USER_NAME")) {
                        val automationServerUrl = extras.getString("AUTOMATION_SERVER_URL")!!
                        val automationUserName = extras.getString("AUTOMATION_USER_NAME")!!
                        AutomationUtil.setAutomationPref(this@SplashScreenForOnPremise, automationServerUrl, automationUserName)
                    }

                    // A stored automation flag switches to provider 3 and initialises it. The
                    // check below then skips the account chooser entirely.
                    if (getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("Is_Automation", false)) {
                        CreatorOAuthUtil.setDefaultOAuthProvider(3)
                        CreatorOAuthUtil.getOAuthProvider().init(this@SplashScreenForOnPremise)
                    }
                    if (CreatorOAuthUtil.getOAuthProvider() is AutomationOAuthProvider) {
                        changeViewToLoaderScreen()
                        CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(applicationContext)
                        // With automation, the user comes from stored data and initial tasks run
                        // as a fresh login, without calling showLoginScreen.
                        doInitialTasks(true)
                        return@launch
                    }

                    // The portal client provider gets the portal id and its URL, built from the
                    // global prefix and portal URL, before init.
                    if (CreatorOAuthUtil.getOAuthProvider() is ClientOAuthProviderHelper) {
                        (CreatorOAuthUtil.getOAuthProvider() as ClientOAuthProviderHelper).setCurrentPortalId(
                            ZOHOCreator.prefix + "://" + ZOHOCreator.portalUrl, ZOHOCreator.portalID
                        )
                    }

                    CreatorOAuthUtil.getOAuthProvider().init(this@SplashScreenForOnPremise)

                    showLoginScreen()

                }

            } catch (e: Exception) {
                showOrHideProceedBtnLoader(false)
                if (e is ZCException) {
                    when (e.type) {
                        5 -> editTextLayout.error = e.message
                        502 -> editTextLayout.error = e.message
                        // Type 15 goes to the consent screen only when the build allows bypassing
                        // with consent. Otherwise it shows the invalid-portal message like other
                        // unlisted types.
                        15 -> {
                            if (ZOHOCreator.buildConfiguration.bypassSSLErrorWithConsent) {
                                isConsentForPortalFetch = true
                                showConsentAndRetry(serverUrl, e)
                            } else {
                                editTextLayout.error = resources.getString(R.string.customerportal_errormessage_invalidportal)
                            }
                        }

                        else -> {
                            editTextLayout.error = resources.getString(R.string.customerportal_errormessage_invalidportal)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after sign-in or on a signed-in start. It may send the user to login or to scope
     * enhancement first, and otherwise runs the post-login work, then opens the portal or normal
     * dashboard.
     */
    internal fun doInitialTasks(isUserLoggingIn: Boolean) {
        screenProgressBar.visibility = View.VISIBLE

        // With the complete OAuth flow and OAuth enabled, a provider with no signed-in user goes
        // to the login screen instead of continuing.
        if (MobileUtil.IS_COMPLETE_OAUTH_FLOW && ZOHOCreator.oAuthImplementationEnabled && !CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(this)) {
            showLoginScreen()
            return
        }

        if (CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(this)&&AppAPIScopeEnhanceUtil.isEnhancementRequired(this)){
            // When the token needs more scopes, the explanation dialog opens after 1500 ms on the
            // main looper, and the post-login work below does not run.
            Handler(Looper.getMainLooper()).postDelayed({showInfoAndEnhanceToken()}, 1500)
            return
        }

        mainThreadCoroutineScope.launch {
            try {
                // A non-zero global portal ID chooses the portal dashboard. It is read before the
                // post-login work runs.
                val isPortal = ZOHOCreator.portalID != 0L
                try {
                    withContext(Dispatchers.IO) {
                        viewModel.doWorkAfterLogin(isUserLoggingIn)
                    }
                    CreatorJAnalyticsUtil.setUserInstanceOnlyIfAlreadySet(this@SplashScreenForOnPremise, viewModel.zohoUser)
                    if (isPortal) {
                        startNextActivityForPortal()
                    } else {
                        startNextActivityForNormalApp()
                    }
                } catch (zcException: ZCException) {
                    Log.e("Splash - On Premise", zcException.message ?: "")
                    changeViewBackToInputScreen()
                    Toast.makeText(
                        this@SplashScreenForOnPremise,
                        zcException.message ?: resources.getString(R.string.commonerror_erroroccured),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Hides the progress bar whether the work succeeded or failed.
                screenProgressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the progress bar and asks the user to sign in again. Re-authenticate starts the scope
     * enhancement and close finishes this activity.
     */
    private fun showInfoAndEnhanceToken() {
        screenProgressBar.visibility = View.GONE
        val alertDialog: AlertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
            this, "", this.resources.getString(R.string.splash_enhance_scope_info_to_user),
            this.resources.getString(R.string.ui_label_re_authenticate),
            this.resources.getString(R.string.ui_label_close_app)
        )
        val positiveButton = ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_POSITIVE)
        positiveButton!!.setOnClickListener {
            alertDialog.dismiss()
            enhanceToken()
        }
        val negativeButton = ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_NEGATIVE)
        negativeButton!!.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }
    }

    /**
     * Asks the provider for the added scopes. SCOPE_ALREADY_ENHANCED counts as success. A user
     * cancel finishes the activity, and other errors show a toast and stay on this screen.
     */
    private fun enhanceToken() {
        CreatorOAuthUtil.getOAuthProvider().enhanceToken(this, object : CreatorOAuthProvider.OAuthTokenCallback {

            override fun onTokenFetchInitiated() {
                changeViewToLoaderScreen()
            }

            override fun onTokenFetchComplete(userData: Bundle?) {
                CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(applicationContext)
                doInitialTasks(true)
            }

            override fun onTokenFetchFailed(errorCode: CreatorOAuthProvider.OAuthErrorCode) {
                if (errorCode == CreatorOAuthProvider.OAuthErrorCode.SCOPE_ALREADY_ENHANCED) {
                    // Passing null is enough, since onTokenFetchComplete does not read userData.
                    onTokenFetchComplete(null)
                } else {
                    screenProgressBar.visibility = View.GONE
                    if (CreatorOAuthProvider.OAuthErrorCode.USER_CANCELLED == errorCode) {
                        finish()
                    } else {
                        Toast.makeText(this@SplashScreenForOnPremise, errorCode.iamErrorCode, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Fetches the on-premise OAuth client details and saves them. Portal_Info decides between the
     * portal client path and the client ID/secret path before the login screen.
     * isFromSecurityConsentPage is true only on the consent retry.
     */
    private fun fetchOnPremiseClientDetails(serverUrl: String, isFromSecurityConsentPage: Boolean = false) {
        mainThreadCoroutineScope.launch {
            try {
                showOrHideProceedBtnLoader(true)

                val providerDetailsFetchData = withContext(Dispatchers.IO) { OnPremiseOAuthUtil.fetchClientDetails(this@SplashScreenForOnPremise, isFromSecurityConsentPage, serverUrl) }

                // Missing map entries become empty strings, and a non-null Portal_Info marks the
                // server as a portal client.
                val accountsServerURL = providerDetailsFetchData["Accounts_URL"] as String? ?: ""
                val clientID = providerDetailsFetchData["Client_ID"] as String? ?: ""
                val clientSecret = providerDetailsFetchData["Client_Secret"] as String? ?: ""
                val isPortalClient = providerDetailsFetchData["Portal_Info"] as ZCPortal? != null

                // A server that is not a portal must return both a client ID and a secret.
                // Otherwise a generic error shows and nothing is saved.
                if (!isPortalClient && (clientID.isEmpty() || clientSecret.isEmpty())) {
                    showOrHideProceedBtnLoader(false)
                    editTextLayout.error = resources.getString(R.string.commonerror_erroroccured)
                    return@launch
                }

                ZOHOCreator.recordDBHelper?.addToAccessedServerURLs(serverUrl)

                if (!previouslyAccessedUrlList.contains(serverUrl)) {
                    previouslyAccessedUrlList.add(serverUrl)
                }

                val uri = Uri.parse(serverUrl)
                val prefix = accountsServerURL.substring(0, accountsServerURL.indexOf("://") + 3)
                val creatorDomain = uri.authority!!

                ZOHOCreator.setDefaultCreatorDomain(creatorDomain)

                // Setting default Accounts domain
                val accountsDomain = accountsServerURL.substring(prefix.length)

                ZOHOCreator.setDefaultAccountsDomain(accountsDomain)

                val sharedPref = getSharedPreferences("CreatorOnPremise", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()

                if (prefix != "https://") {
                    editor.putString("Prefix", prefix)
                }


                editor.putString("Accounts_URL", accountsServerURL)
                editor.putString("Creator_URL", serverUrl)

                if (isPortalClient) {
                    val portalInfo = providerDetailsFetchData["Portal_Info"] as ZCPortal
                    // This apply commits every edit made on this editor so far, including the URLs
                    // above. The else branch has the same call.
                    editor.putBoolean("Is_Portal", true).apply()
                    CustomerPortalUtil.applyZCPortalToStaticVariables(portalInfo)
                    CustomerPortalUtil.storeZCPortalDetailsInPref(this@SplashScreenForOnPremise, portalInfo)
                    CustomerPortalUtil.setCurrentApplicationFromPortalInfo(portalInfo)

                    portalInfo.portalDomainWithoutPrefix?.let {
                        if (it.isNotEmpty()) {
                            ZOHOCreator.setDefaultCreatorDomain(it)
                        }
                    }
                    // Portal clients use provider 2, with the portal id and the mobile portal URL
                    // joined to the global prefix.
                    CreatorOAuthUtil.setDefaultOAuthProvider(2)
                    (CreatorOAuthUtil.getOAuthProvider() as ClientOAuthProviderHelper).setCurrentPortalId(
                        ZOHOCreator.prefix + "://" + portalInfo.mobilePortalURL, portalInfo.portalID
                    )
                    CreatorOAuthUtil.getOAuthProvider().init(this@SplashScreenForOnPremise)
                } else {
                    editor.putString("Client_ID", clientID)
                    editor.putString("Client_Secret", clientSecret)
                    editor.putBoolean("Is_Portal", false).apply()
                    // Other servers use provider 1, initialised with the accounts URL, client ID
                    // and secret.
                    CreatorOAuthUtil.setDefaultOAuthProvider(1)
                    val creatorOAuthInfo = CreatorOAuthInfo(accountsServerURL, clientID, clientSecret)
                    CreatorOAuthUtil.getOAuthProvider().initWithBaseURL(this@SplashScreenForOnPremise, creatorOAuthInfo)
                }

                if (getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("Is_Automation", false)) {
                    CreatorOAuthUtil.setDefaultOAuthProvider(3)
                    CreatorOAuthUtil.getOAuthProvider().init(this@SplashScreenForOnPremise)
                }
                if (CreatorOAuthUtil.getOAuthProvider() is AutomationOAuthProvider) {
                    changeViewToLoaderScreen()
                    CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(applicationContext)
                    // Unlike fetchPortalDetails, the automation path here runs initial tasks with
                    // isUserLoggingIn false.
                    doInitialTasks(false)
                    return@launch
                }
                showLoginScreen()
            } catch (e: Exception) {
                if (e is ZCException) {
                    when (e.type) {
                        5 -> editTextLayout.error = e.message
                        // Type 15 always opens the consent screen here, without the build
                        // configuration check, and marks the retry to repeat this client fetch.
                        15 -> {
                            isConsentForPortalFetch = false
                            showConsentAndRetry(serverUrl, e)
                        }
                        502 -> editTextLayout.error = e.message
                        else -> editTextLayout.error = resources.getString(R.string.splash_onpremise_error_message_invalid_domain)
                    }
                }
                // Runs after any error, including type 15, so the button is usable again while the
                // consent screen is open.
                showOrHideProceedBtnLoader(false)
            }
        }
    }

    /**
     * Refilters suggestions while the field has focus. An empty result dismisses the popup. A
     * showing popup with an ArrayAdapter is refreshed in place, and in every other case a new
     * popup is built.
     */
    private fun showPopupWindowIfRequired(text: String) {
        if (editText.hasFocus()) {
            filterTempSuggestionList(text)
            if (tempPortalURLSuggestions.isEmpty()) {
                currentPopupWindow?.dismiss()
            } else {
                if (currentPopupWindow?.isShowing == true) {
                    var isAdapterChangeFailed = true
                    popupWindowListView?.adapter?.let { adapter ->
                        if (adapter is ArrayAdapter<*>) {
                            adapter.notifyDataSetChanged()
                        } else {
                            showPopupWindow(tempPortalURLSuggestions)
                        }
                        isAdapterChangeFailed = false
                    }

                    if (isAdapterChangeFailed) {
                        showPopupWindow(tempPortalURLSuggestions)
                    }
                } else {
                    showPopupWindow(tempPortalURLSuggestions)
                }
            }
        }
    }

    /**
     * Builds a popup under the field, backed by the passed list itself, so later refilters that
     * mutate the list show through notifyDataSetChanged.
     */
    private fun showPopupWindow(serverSuggestions: MutableList<String>) {
        currentPopupWindow?.dismiss()
        val popupWindow = PopupWindow(this)
        val popupView: View = LayoutInflater.from(this).inflate(R.layout.portal_splash_server_suggestion_dropdown_layout, null, false)
        val dropDownLayout: CustomLinearLayout = popupView as CustomLinearLayout
        // Caps the popup at the screen height divided by 3.5, for example 571 px on a 2000 px
        // screen.
        dropDownLayout.maxHeight = ((resources.displayMetrics.heightPixels / 3.5f)).toInt()
        val listView: ListView = popupView.findViewById<ListView>(R.id.portal_splash_server_suggestion_dropdown_listview)
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, serverSuggestions)
        listView.adapter = adapter
        // Reads the item from the live list at click time, merges it into the current text, moves
        // the cursor to the end, and refilters for the next step.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val selectedItem = serverSuggestions[position]
            editText.setText(getValueToSetInEditText(editText.text.toString(), selectedItem))
            editText.setSelection(editText.text.length)
            showPopupWindowIfRequired(editText.text.toString())
        }

        // Newer versions get a rounded background with a 1 px grey stroke, dark mode tint and 6 dp
        // elevation. Older versions use a drawable resource.
        if (ZCBaseUtil.IS_ABOVE_LOLLIPOP) {
            val gradientRadius = ZCBaseUtil.dp2px(2, this)
            val backgroundDrawable: GradientDrawable = ZCBaseUtil.getGradientDrawable(
                ContextCompat.getColor(this, R.color.splash_screen_server_url_suggestion_popup_bg_color), 0, gradientRadius.toFloat()
            )
            backgroundDrawable.setStroke(1, Color.LTGRAY)
            ZCBaseUtilKt.applyTintIfDarkMode(this, backgroundDrawable, R.color.fifteen_percent_white)
            popupWindow.setBackgroundDrawable(backgroundDrawable)
            popupWindow.elevation = ZCBaseUtil.dp2px(6, this).toFloat()
        } else {
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.profile_view_bg))
        }

        popupWindow.contentView = dropDownLayout
        // The popup is 8 dp wider than the input layout and starts 4 dp to its left, so it
        // overhangs both sides by 4 dp. With gravity 0, x and y are offsets from the top-left of
        // the screen, and y puts the popup just below the field.
        popupWindow.width = (editTextLayout.width.toFloat() + 8.0f * deviceDensity).toInt()
        popupWindow.animationStyle = R.style.BaseListPopupAnimation
        val xy = intArrayOf(0, 0)
        editTextLayout.getLocationOnScreen(xy)
        popupWindow.showAtLocation(editTextLayout, 0, (xy[0] - 4.0f * deviceDensity).toInt(), xy[1] + editText.height)

        // Stored so showPopupWindowIfRequired can refresh or dismiss this popup later.
        popupWindowListView = listView
        currentPopupWindow = popupWindow
    }

    /**
     * Rebuilds the suggestion list from the text. History URLs come first, then domain patterns,
     * then suffixes. All prefix tests ignore case, and a suggestion must be strictly longer than
     * what is typed.
     */
    private fun filterTempSuggestionList(text: String) {
        var modifiedText = text
        tempPortalURLSuggestions.clear()
        val pos: Int
        if (modifiedText.startsWith("https://")) {
            pos = "https://".length
        } else if (modifiedText.startsWith("http://")) {
            pos = "http://".length
        } else if (modifiedText.startsWith("zohocreator_local:")) {
            pos = "zohocreator_local:".length
        } else {
            modifiedText = "https://$modifiedText"
            pos = 0
        }

        val currentText = if (pos < text.length) text.substring(pos) else ""
        var beginningIndexOfTopLevelDomain = -1
        val hasWWWText = currentText.startsWith("www.", true)

        // A history URL is added when it strictly extends the text with or without its scheme. An
        // exact match is left out, since nothing would be completed.
        for (oldURL in previouslyAccessedUrlList) {
            if ((oldURL.startsWith(currentText, true) && !currentText.startsWith(oldURL, true)) || (oldURL.startsWith(
                    modifiedText, true
                ) && !modifiedText.startsWith(oldURL, true))
            ) {
                tempPortalURLSuggestions.add(oldURL)
            }
        }

        val alreadyContainsPrefix =
            currentText.contains(".zohocreatorportal.") || currentText.contains(".zohocreator.")

        val pointPos = currentText.indexOf(".")

        val specificSuggestionsList: MutableList<String>
        if (alreadyContainsPrefix) {
            specificSuggestionsList = zohoCreatorTopLevelDomainSuggestions
            // Starts the suffix at the dot after the first dot. For "acme.zohocreator.co" that is
            // index 16, giving ".co", which suggests ".com", ".com.cn" and ".com.au".
            beginningIndexOfTopLevelDomain = currentText.indexOf(".", pointPos + 1)
            val topLevelDomainPattern = currentText.substring(beginningIndexOfTopLevelDomain)

            // An exact ".com" suffix turns off suffix suggestions, so ".com.cn" and ".com.au" are
            // not offered after it.
            if (topLevelDomainPattern.equals(".com", true)) {
                beginningIndexOfTopLevelDomain = -1
            }

            // For the non-portal pattern with a complete listed suffix, the pattern plus that
            // suffix plus "/portal/" is offered.
            if (currentText.contains(".zohocreator.") && zohoCreatorTopLevelDomainSuggestions.contains(topLevelDomainPattern)) {
                tempPortalURLSuggestions.add(".zohocreator$topLevelDomainPattern/portal/")
            }
        } else {
            specificSuggestionsList = generalTopLevelDomainUrlSuggestions
            if (pointPos != -1) {
                // Uses the last dot for suffixes. For "host.example.c", the suffix ".c" offers
                // ".com" and ".cn", and for "host." the bare dot offers all eight suffixes.
                beginningIndexOfTopLevelDomain = currentText.lastIndexOf(".")

                if (!hasWWWText) {
                    val domainName = currentText.substring(pointPos)
                    for (oldURLPattern in zohoCreatorDomainPatternSuggestions) {
                        if (oldURLPattern.startsWith(domainName, true) && !domainName.startsWith(oldURLPattern, true)) {
                            tempPortalURLSuggestions.add(oldURLPattern)
                        }
                    }
                }
            }
        }

        if (beginningIndexOfTopLevelDomain != -1) {
            val topLevelDomainPattern = currentText.substring(beginningIndexOfTopLevelDomain)
            for (oldURLPattern in specificSuggestionsList) {
                if (oldURLPattern.startsWith(topLevelDomainPattern, true) && !topLevelDomainPattern.startsWith(oldURLPattern, true)) {
                    tempPortalURLSuggestions.add(oldURLPattern)
                }
            }
        }
    }

    /**
     * Returns the stored portal id, or "" when none is stored. When the stored server domain ends
     * with the suffix checked below, the local scheme is put in front.
     */
    internal fun getInitialServerValue(): String {
        val clientPortalPref = getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE)
        var customerPortalUrl = clientPortalPref.getString("MOBILEAPPID", "")
        val customerPortalServerDomain = clientPortalPref.getString("CREATOR_SERVER_DOMAIN", "")

        if (customerPortalUrl.isNullOrEmpty()) {
            customerPortalUrl = ""
        } else if (!customerPortalServerDomain.isNullOrEmpty() && customerPortalServerDomain.endsWith(".devhost.example")) {
            customerPortalUrl = "zohocreator_local:$customerPortalUrl"
        }

        return customerPortalUrl
    }

    /**
     * A pending deep link, if handled, replaces the dashboard. Otherwise the dashboard starts in a
     * cleared new task and this activity finishes.
     */
    private fun startNextActivityForNormalApp() {
        if (handleForDeepLinkingAfterLogin()) {
            return
        }

        val splashActivityIntent = Intent(this, ZohoCreatorDashBoardActivity::class.java)
        splashActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        splashActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        splashActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(splashActivityIntent)
        finish()
    }

    /**
     * Returns true only when the intent carries a deep-linking bundle and the handler reports it
     * handled. Callers then stop before opening a dashboard.
     */
    private fun handleForDeepLinkingAfterLogin(): Boolean {
        val intent = getIntent()
        if (DeepLinkingUrlHandler.isDeepLinkingBundleExists(intent)) {
            val deepLinkingUrlHandler = getDeepLinkingHandler()
            return deepLinkingUrlHandler.handle(intent)
        } else {
            return false
        }
    }

    /**
     * Builds a new handler on each call, using the current application and async properties tied
     * to the viewModel.
     */
    private fun getDeepLinkingHandler(): DeepLinkingUrlHandler {
        val asyncProperties: AsyncProperties = asyncProperties(viewModel) { }
        return DeepLinkingUrlHandler(this, ZOHOCreator.currentApplication, false, asyncProperties)
    }

    /**
     * Opens the portal dashboard with the user, the current application, the viewModel's section
     * list error flag and its error message. CLEAR_TASK with NEW_TASK clears this task, which
     * removes this activity.
     */
    private fun startNextActivityForPortal() {
        if (handleForDeepLinkingAfterLogin()) {
            return
        }

        val splashActivityIntent = Intent(this, ApplicationDashboardActivityKt::class.java)
        splashActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        splashActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        splashActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        splashActivityIntent.putExtra("ISCACHED", true)
        val nextActivityBundle = Bundle()
        nextActivityBundle.putParcelable("ZOHOUSER", viewModel.zohoUser)
        nextActivityBundle.putParcelable("ZCAPPLICATION", ZOHOCreator.currentApplication)
        nextActivityBundle.putBoolean(
            "IS_PORTAL_SECTION_LIST_FETCH_NEEDED", viewModel.isNetworkErrorOccurredInSectionListFetch
        )
        splashActivityIntent.putExtra("ERROR_MESSAGE_INDIVIDUAL_APP", viewModel.errorMessageForIndividualApp)

        splashActivityIntent.putExtras(nextActivityBundle)
        startActivity(splashActivityIntent)
    }

    /**
     * Request code 1 is the consent screen. Only RESULT_OK with a saved URL retries, with
     * isFromSecurityConsentPage set. Any other result leaves the input screen as the error handler
     * left it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            serverUrlBeforeNextActivity?.let {
                if (resultCode == RESULT_OK) {
                    if (isConsentForPortalFetch) {
                        fetchPortalDetails(it, true)
                    } else {
                        fetchOnPremiseClientDetails(it, true)
                    }
                }
            }
        }
    }

    /**
     * Puts the fixed demo URL in the field and goes through the same normalising and fetch path as
     * a tap on proceed.
     */
    fun openDemoAccount() {
        editText.setText("https://sample.server.example")
        proceedBtn.callOnClick()
    }

    companion object {
        private fun getValueToSetInEditText(oldText: String, suggestionText: String): String {
            var text = oldText
            if (!text.startsWith("https://") && !text.startsWith("http://") && !text.startsWith("zohocreator_local:") && !suggestionText.startsWith(
                    "zohocreator_local:"
                )
            ) {
                text = "https://$text"
            }

            var closestMatchPos = -1
            for (i in text.length - 1 downTo 0) {
                val partialText = text.substring(i)
                if (suggestionText.startsWith(partialText)) {
                    closestMatchPos = i
                }
            }
            return if (closestMatchPos != -1) {
                val remainingText = suggestionText.substring(text.length - closestMatchPos)
                text + remainingText
            } else {
                text + suggestionText
            }
        }

        internal fun getServerUrlForSSLVerification(serverUrl: String): String {
            var urlForSSLVerification = serverUrl
            if (urlForSSLVerification.startsWith("zohocreator_local:")) {
                urlForSSLVerification = urlForSSLVerification.substring("zohocreator_local:".length)
            }
            if (!urlForSSLVerification.startsWith("https://") && !urlForSSLVerification.startsWith("http://")) {
                urlForSSLVerification = "https://$urlForSSLVerification"
            }
            return urlForSSLVerification
        }
    }

    /**
     * Each call returns a new deep-linking interceptor bound to this activity.
     */
    override fun getOpenUrlInterceptor(): OpenUrlInterceptor {
        return DeepLinkingOpenUrlInterceptor(this)
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
        // No offline handling on this screen
    }

}
