/*
 * Builds one of three settings screens inside a host activity, picked by the LOAD_SCREEN argument:
 * an about page, a privacy page with analytics controls, or an app-lock page. onAttach stores the
 * host as a ZCBaseActivity. onCreate reads the screen type and the FROM_COMPONENTS extra from the
 * host's intent. onCreateView then calls the matching loader, which inflates its layout, themes
 * the toolbar and wires listeners. On the lock page each change is sent to CustomPinActivity, and
 * only onActivityResult applies the outcome, with the request code deciding which switch to
 * update.
 */
package com.zoho.creator.a

import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager

import com.github.orangegangsters.lollipin.lib.managers.LockManager
import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment

import java.util.Locale

class SettingsFragment : ZCFragment() {

    /**
     * Holds settings_about, settings_privacy or settings_passcode. It is set in onCreate and read
     * again in onActivityResult, so results are applied only on the lock page.
     */
    private lateinit var screenType: String
    /**
     * Root of the layout that onCreateView inflated. Every loader reassigns it and getFragmentView
     * hands it out, so it must not be read before onCreateView has run.
     */
    private lateinit var contentView: View
    /**
     * Assigned only in onAttach, and only when the context is a ZCBaseActivity. onCreate already
     * reads the host intent through it, which works because the fragment lifecycle runs onAttach
     * first.
     */
    private lateinit var activity: ZCBaseActivity

    /**
     * Computed in loadPasscodeScreen from BiometricManager. onActivityResult reuses it after a
     * passcode is set, to decide whether to reveal the fingerprint row.
     */
    private var deviceSupportsBiometrics = false

    /**
     * These rows and the two switches below are bound only by loadPasscodeScreen, so they exist
     * only on the lock page. onActivityResult checks screenType before touching them.
     */
    private lateinit var enablePinButtonView: RelativeLayout
    private lateinit var enableFingerprintButtonView: RelativeLayout

    private lateinit var enablePinlock: SwitchCompat
    private lateinit var enableFingerprint: SwitchCompat
    /**
     * True when the host intent carried FROM_COMPONENTS. In that case the about bullets and the
     * lock switches take the theme color instead of their fixed styling.
     */
    private var isFromComponents = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments, a missing key or a null value all fall back to the about screen.
        arguments?.let {
            screenType = it.getString("LOAD_SCREEN", "settings_about") ?: "settings_about"
        } ?: run {
            screenType = "settings_about"
        }
        isFromComponents = activity.getIntent().getBooleanExtra("FROM_COMPONENTS", false)
    }

    override fun onAttach(context: Context) {
        // A context of any other type leaves activity unset.
        if (context is ZCBaseActivity) {
            this.activity = context
        }
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each loader also assigns contentView itself, so this assignment stores the same view
        // again.
        when (screenType) {
            "settings_about" -> {
                contentView = loadAboutScreen(inflater)
            }
            "settings_privacy" -> {
                contentView = loadPrivacyScreen(inflater)
            }
            "settings_passcode" -> {
                contentView = loadPasscodeScreen(inflater)
            }
        }

        return contentView
    }

    /**
     * Only the back/cancel area inside the toolbar is wired, and tapping it behaves like the
     * system back button.
     */
    private fun setListenerForToolbarButtons(toolbar : Toolbar) {
        toolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout).setOnClickListener {
            activity.onBackPressed()
        }
    }

    // Request codes: 11/12 enable/disable the passcode, 13/14 enable/disable fingerprint unlock
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are acted on only on the lock page, because the switch fields are bound only
        // there.
        if (screenType == "settings_passcode") {
            val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
            if (resultCode == RESULT_OK) {
                when (requestCode) {
                    // The fingerprint row is revealed and wired here once a passcode is set.
                    // loadPasscodeScreen hid it if no passcode existed when the page was built.
                    11 -> {
                        enablePinlock.isChecked = true
                        if(deviceSupportsBiometrics) {
                            enableFingerprintButtonView.visibility = View.VISIBLE
                            enableFingerprint.isChecked = LockManager.getInstance().appLock.isFingerprintAuthEnabled()
                            // Uses the same toggle rule as loadPasscodeScreen: the current
                            // LockManager flag chooses request 13 to turn fingerprint unlock on or
                            // 14 to turn it off, and both use type 4.
                            enableFingerprintButtonView.setOnClickListener {
                                if (!LockManager.getInstance().appLock.isFingerprintAuthEnabled()) {
                                    val intent = Intent(activity, CustomPinActivity::class.java)
                                    intent.putExtra("type", 4)
                                    intent.putExtra("requestCode", 13)
                                    startActivityForResult(intent, 13)
                                } else {
                                    val intent = Intent(activity, CustomPinActivity::class.java)
                                    intent.putExtra("type", 4)
                                    intent.putExtra("requestCode", 14)
                                    startActivityForResult(intent, 14)
                                }
                            }
                        }
                    }
                    12 -> {
                        enablePinlock.isChecked = false
                        enableFingerprintButtonView.visibility = View.GONE
                    }
                    13 -> {
                        // The fingerprint flag is written to LockManager only after
                        // CustomPinActivity returns RESULT_OK, so a cancelled confirmation changes
                        // nothing here.
                        LockManager.getInstance().appLock.isFingerprintAuthEnabled = true
                        enableFingerprint.isChecked = true
                    }
                    14 -> {
                        LockManager.getInstance().appLock.isFingerprintAuthEnabled = false
                        enableFingerprint.isChecked = false
                    }
                }
            }
            else {
                // On any result other than RESULT_OK, both switches are reset from stored state so
                // they match it again. A PASSCODE key in default preferences means a passcode
                // exists.
                val pin : Boolean = pref.contains("PASSCODE")
                val fp : Boolean = LockManager.getInstance().appLock.isFingerprintAuthEnabled()
                enablePinlock.isChecked = pin
                enableFingerprint.isChecked = fp
            }
        }
    }

    /**
     * Fills the about page. The name, icon and description differ between a work app and the
     * regular build, and eight feature bullets share one oval background.
     */
    private fun loadAboutScreen (inflater : LayoutInflater) : View {
        contentView = inflater.inflate(R.layout.activity_app_about_screen_layout, null, false)
        val title : String? = resources.getString(R.string.creatordashboard_settings_label_about)
        val toolbar = contentView.findViewById<Toolbar>(R.id.activityToolBar)
        ZCBaseUtil.setTitleBarFromTheme(activity, toolbar, 1, title)
        setListenerForToolbarButtons(toolbar)

        var appNameView = contentView.findViewById<ZCCustomTextView>(R.id.app_about_screen_app_name_TextView)
        val versionNameView = contentView.findViewById<ZCCustomTextView>(R.id.app_about_screen_version_name_TextView)
        val appIcon = contentView.findViewById<ImageView>(R.id.app_about_icon)
        var appName : String? = resources.getString(R.string.ui_label_appname)
        // A work app shows the name unchanged, with the about icon and a centered description.
        // Otherwise the name is uppercased in the default locale; for example "My App" is shown as
        // "MY APP".
        if (MobileUtil.isWorkApp()) {
            appNameView.setText(appName);
            appIcon.setImageResource(R.drawable.ic_about)
            val appDescription = contentView.findViewById<ZCCustomTextView>(R.id.app_description)
            appDescription.text = activity.getString(R.string.aboutscreen_message_workappdescription);
            appDescription.gravity = Gravity.CENTER
        }
        else {
            appName = appName?.uppercase(Locale.getDefault())
            appNameView.setText(appName);
        }
        // The version text is the localized label followed by a version string fixed in the code.
        versionNameView.setText(resources.getString(R.string.aboutscreen_message_version) + " 1.1.6")

        val feature1 = contentView.findViewById<View>(R.id.app_about_screen_feature_1_bullet)
        val feature2 = contentView.findViewById<View>(R.id.app_about_screen_feature_2_bullet)
        val feature3 = contentView.findViewById<View>(R.id.app_about_screen_feature_3_bullet)
        val feature4 = contentView.findViewById<View>(R.id.app_about_screen_feature_4_bullet)
        val feature5 = contentView.findViewById<View>(R.id.app_about_screen_feature_5_bullet)
        val feature6 = contentView.findViewById<View>(R.id.app_about_screen_feature_6_bullet)
        val feature7 = contentView.findViewById<View>(R.id.app_about_screen_feature_7_bullet)
        val feature8 = contentView.findViewById<View>(R.id.app_about_screen_feature_8_bullet)

        // One GradientDrawable instance becomes the background of all eight bullets, so any later
        // change to it would appear on every bullet.
        val drawable = GradientDrawable()
        // The color comes from the host theme when the screen is opened from components, and is
        // fixed otherwise.
        if(isFromComponents) {
            drawable.setColor(ZCBaseUtil.getThemeColor(activity))
        }
        else {
            drawable.setColor(Color.parseColor("#3C57AF"))
        }
        drawable.shape = GradientDrawable.OVAL

        feature1.background = drawable
        feature2.background = drawable
        feature3.background = drawable
        feature4.background = drawable
        feature5.background = drawable
        feature6.background = drawable
        feature7.background = drawable
        feature8.background = drawable
        // A work app hides the feature heading, the description and all eight feature rows, so the
        // bullet backgrounds set above are not seen there.
        if(MobileUtil.isWorkApp()) {
            contentView.findViewById<View>(R.id.feature_heading).visibility = View.GONE
            contentView.findViewById<View>(R.id.feature_description).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_1_layout).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_2_layout).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_3_layout).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_4_layout).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_5_layout).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_6_layout).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_7_layout).visibility = View.GONE
            contentView.findViewById<View>(R.id.app_about_screen_feature_8_layout).visibility = View.GONE
        }
        return contentView
    }

    /**
     * Builds the privacy page: usage-stats and crash-report switches toggled by tapping their
     * rows, an anonymous-tracking checkbox and a privacy-policy link. Initial states are loaded
     * for the current user's first email address.
     */
    private fun loadPrivacyScreen(inflater: LayoutInflater) : View {
        val title: String? = resources.getString(R.string.creatordashboard_settings_label_privacysettings)
        contentView = inflater.inflate(R.layout.layout_for_privacy_settings,null,false)
        val toolbar : Toolbar = contentView.findViewById(R.id.activityToolbar)
        // Unlike the other two loaders, this one also installs the toolbar as the activity's
        // support action bar.
        activity.setSupportActionBar(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(activity, toolbar,
            1, title)
        setListenerForToolbarButtons(toolbar)

        val usageStatsOption =
            contentView.findViewById<RelativeLayout>(R.id.analytics_Usage_Stats_OptionLayout)
        val crashReportsOption =
            contentView.findViewById<RelativeLayout>(R.id.analytics_Crash_Reports_OptionLayout)
        val sendAnonymouslyOption =
            contentView.findViewById<RelativeLayout>(R.id.analytics_Send_Anonymously_OptionLayout)

        val usageStatsCheckBox =
            contentView.findViewById<SwitchCompat>(R.id.analytics_Usage_Stats_CheckBox)
        val crashReportsCheckBox =
            contentView.findViewById<SwitchCompat>(R.id.analytics_Crash_Reports_CheckBox)
        val sendAnonymouslyCheckBox =
            contentView.findViewById<CheckBox>(R.id.analytics_Send_Anonymously_CheckBox)

        // The description string is formatted with the app name as its argument.
        val privacy_settings_description =
            resources.getString(
                R.string.privacysettings_analytics_analyticsdescription,
                resources.getString(R.string.ui_label_appname)
            )
        val privacy_settings_description_textview =
            contentView.findViewById<TextView>(R.id.analytics_description_textview)
        privacy_settings_description_textview.text = privacy_settings_description


        // Each row click flips its own switch and sends the new value to CreatorJAnalyticsUtil.
        // The anonymous checkbox is hidden when both switches end up off and shown otherwise. For
        // example, with usage on and crash off, tapping usage turns it off, both are now off, and
        // the checkbox goes GONE.
        usageStatsOption.setOnClickListener {
            val isUsageStatsEnabled = !usageStatsCheckBox.isChecked
            usageStatsCheckBox.isChecked = isUsageStatsEnabled
            val application: Application = activity.application
            CreatorJAnalyticsUtil.sendUsageStats(application, isUsageStatsEnabled)
            // The crash switch is read from its view, because only the usage value was just
            // changed.
            if (!isUsageStatsEnabled && !crashReportsCheckBox.isChecked) {
                sendAnonymouslyCheckBox.visibility = View.GONE
            } else {
                sendAnonymouslyCheckBox.visibility = View.VISIBLE
            }
        }

        crashReportsOption.setOnClickListener {
            val isCrashReportingEnabled = !crashReportsCheckBox.isChecked
            crashReportsCheckBox.isChecked = isCrashReportingEnabled
            CreatorJAnalyticsUtil.enableCrashReporting(isCrashReportingEnabled)
            if (!usageStatsCheckBox.isChecked && !isCrashReportingEnabled) {
                sendAnonymouslyCheckBox.visibility = View.GONE
            } else {
                sendAnonymouslyCheckBox.visibility = View.VISIBLE
            }
        }

        // The checkbox reports through its own change listener, which is registered before the
        // stored state is applied below. Setting isChecked from that state therefore calls
        // trackAnonymously whenever the value differs from the inflated one.
        sendAnonymouslyCheckBox.setOnCheckedChangeListener { _, isChecked ->
            CreatorJAnalyticsUtil.trackAnonymously(isChecked)
        }

        val privacy_layout =
            contentView.findViewById<View>(R.id.privacy_setting_screen_privacy_policy_layout) as LinearLayout
        privacy_layout.setOnClickListener {
            // The URL is fetched when the link is tapped and opened in a custom tab.
            var privacy_policy_url: String = MobileUtil.getPrivacyPolicyURL()
            MobileUtil.openChromeTab(
                activity,
                privacy_policy_url
            )
        }

        // Ripple backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            usageStatsOption.background = ZCBaseUtil.getRippleDrawable(null)
            crashReportsOption.background = ZCBaseUtil.getRippleDrawable(null)
            privacy_layout.background = ZCBaseUtil.getRippleDrawable(null)
        }
        // Fetching the user may throw. ZCException and NetworkOnMainThreadException are printed
        // and leave zohoUser null, so the controls keep their inflated state. Any other exception
        // propagates out of onCreateView.
        var zohoUser: ZOHOUser? = null
        try {
            zohoUser = ZOHOCreator.getZohoUser(false)
        } catch (e: ZCException) {
            e.printStackTrace()
        } catch (e: NetworkOnMainThreadException) {
            e.printStackTrace()
        }
        // Without the analytics library, the three options and the divider are hidden and no state
        // is loaded.
        if (!CreatorJAnalyticsUtil.isJAnalyticsExists()) {
            usageStatsOption.visibility = View.GONE
            crashReportsOption.visibility = View.GONE
            sendAnonymouslyOption.visibility = View.GONE
            val analyticsDivider = contentView.findViewById<View>(R.id.analytics_bottom_divider)
            analyticsDivider.visibility = View.GONE
        } else {
            // State is read for the first email address only. A null user, a null or empty list,
            // or an empty first address leaves the controls as inflated.
            if (zohoUser != null && zohoUser.emailAddresses != null && zohoUser.emailAddresses.size > 0) {
                val emailId = zohoUser.emailAddresses[0]
                if (emailId != null && emailId.length > 0) {
                    usageStatsCheckBox.isChecked = CreatorJAnalyticsUtil.isUsageStatsEnabled(emailId)
                    crashReportsCheckBox.isChecked =
                        CreatorJAnalyticsUtil.isCrashReportingEnabled(emailId)
                    sendAnonymouslyCheckBox.isChecked =
                        CreatorJAnalyticsUtil.isTrackingAnonymously(emailId)
                    // Follows the same rule as the click handlers: with both switches off the
                    // checkbox is hidden, and otherwise it keeps its inflated visibility.
                    if (!usageStatsCheckBox.isChecked && !crashReportsCheckBox.isChecked) {
                        sendAnonymouslyCheckBox.visibility = View.GONE
                    }
                }
            }
        }
        return contentView
    }

    /**
     * Builds the app-lock page. Switch state comes from stored data: the passcode switch is on
     * when PASSCODE exists in default preferences, and the fingerprint switch mirrors LockManager.
     * Row taps never flip the switches directly; they launch CustomPinActivity, and
     * onActivityResult updates the switches.
     */
    private fun loadPasscodeScreen(inflater: LayoutInflater) : View {
        contentView = inflater.inflate(R.layout.activity_pin_code_settings,null,false)
        val title : String? = resources.getString(R.string.passcodescreen_title)
        val toolbar = contentView.findViewById<Toolbar>(R.id.activityToolBar)
        ZCBaseUtil.setTitleBarFromTheme(activity, toolbar, 1, title)
        setListenerForToolbarButtons(toolbar)

        enablePinlock = contentView.findViewById(R.id.enable_applock_toggle_button)
        enableFingerprint = contentView.findViewById(R.id.enable_fingerprint_toggle_button)
        enablePinButtonView = contentView.findViewById(R.id.enable_pin_layout)
        enableFingerprintButtonView = contentView.findViewById(R.id.enable_fingerprint_layout)

        enablePinButtonView.setOnClickListener {
            val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // With no stored passcode this launches type 0 with request 11, otherwise type 1 with
            // request 12. The preference is read at click time, so it reflects changes made after
            // the page was built.
            if(!pref.contains("PASSCODE")) {
                val intent = Intent(activity, CustomPinActivity::class.java)
                intent.putExtra("type", 0)
                intent.putExtra("requestCode", 11)
                startActivityForResult(intent, 11)
            }
            else {
                val intent = Intent(activity, CustomPinActivity::class.java)
                intent.putExtra("type", 1)
                intent.putExtra("requestCode", 12)
                startActivityForResult(intent, 12)
            }
        }

        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val isPinlock : Boolean = pref.contains("PASSCODE")
        enablePinlock.isChecked = isPinlock

        val biometricManager: BiometricManager = BiometricManager.from(activity)
        // Only BIOMETRIC_SUCCESS counts. Any other status, such as no hardware or nothing
        // enrolled, keeps the fingerprint row hidden.
        deviceSupportsBiometrics = biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

        // The fingerprint row needs both a stored passcode and biometric support. If the passcode
        // is added later, onActivityResult reveals and wires the row.
        if (isPinlock && deviceSupportsBiometrics) {
                enableFingerprintButtonView.visibility=View.VISIBLE
                enableFingerprint.isChecked = LockManager.getInstance().appLock.isFingerprintAuthEnabled
                enableFingerprintButtonView.setOnClickListener {
                    if (!LockManager.getInstance().appLock.isFingerprintAuthEnabled) {
                        val intent = Intent(activity, CustomPinActivity::class.java)
                        intent.putExtra("type", 4)
                        intent.putExtra("requestCode", 13)
                        startActivityForResult(intent, 13)
                    } else {
                        val intent = Intent(activity, CustomPinActivity::class.java)
                        intent.putExtra("type", 4)
                        intent.putExtra("requestCode", 14)
                        startActivityForResult(intent, 14)
                    }
                }
            }
        else {
            enableFingerprintButtonView.visibility=View.GONE
        }

        // Theme tinting and ripple backgrounds apply only when the screen is opened from
        // components.
        if (isFromComponents) {
            ZCBaseUtil.setColorToSwitch(activity, enablePinlock, ZCBaseUtil.getThemeColor(activity))
            ZCBaseUtil.setColorToSwitch(
                activity,
                enableFingerprint,
                ZCBaseUtil.getThemeColor(activity)
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                enablePinButtonView.setBackground(ZCBaseUtil.getRippleDrawable(null))
                enableFingerprintButtonView.setBackground(ZCBaseUtil.getRippleDrawable(null))
            }
        }

        return contentView
    }

    /**
     * Does nothing for this fragment.
     */
    override fun reloadComponent() {

    }

    /**
     * Returns the view built in onCreateView; calling it earlier throws, because contentView is
     * lateinit.
     */
    override fun getFragmentView(): View {
        return contentView
    }

    /**
     * The home item goes back through the activity, like the toolbar back area does. Any other
     * item gets the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            activity.onBackPressed()
            true
        }
        else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
