/*
 * Builds and wires the settings screen: onViewCreated reads the signed-in user, app-type checks
 * and stored preferences, then shows or hides each settings row and attaches click handlers that
 * mostly open SettingsActivity with a LOAD_SCREEN extra naming the sub-screen. Visibility is
 * decided in several passes, and later passes override earlier ones, so the order of the blocks in
 * onViewCreated matters. The host activity and its FROM_COMPONENTS extra are captured in onCreate
 * and reused by every handler. The default-workspace row is the only one that reports back,
 * through request code 1000 and onActivityResult, which relies on the text view field set during
 * view creation.
 */
package com.zoho.creator.a.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zoho.bookings.a.R
import com.zoho.creator.a.AppShortcutsUtil
import com.zoho.creator.a.DashboardOptionsActivity
import com.zoho.creator.a.FeedbackActivity
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.MobileUtilNew
import com.zoho.creator.a.SettingsActivity
import com.zoho.creator.a.ZCreatorApplication
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment

/**
 * Settings fragment hosted in a ZCBaseActivity; it exposes its view and a reload hook through the
 * ZCFragment overrides at the end.
 */
class CreatorAppSettingsFragment : ZCFragment() {

    /**
     * Set in onCreate; the cast throws ClassCastException if the host activity is not a
     * ZCBaseActivity.
     */
    private lateinit var mActivity: ZCBaseActivity

    /**
     * True when the host activity was launched with FROM_COMPONENTS; it selects theming extras,
     * hides the shortcuts and default-workspace rows, and is forwarded to several sub-screens.
     */
    private var isFromComponents: Boolean = false

    /**
     * Runs before onViewCreated, so both fields are ready when the handlers below are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as ZCBaseActivity
        isFromComponents = mActivity.intent.getBooleanExtra("FROM_COMPONENTS", false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.sub_layout_for_settings_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userTxtName = view.findViewById<ZCCustomTextView>(R.id.settings_screen_User_Display_Name)
        val userTxtEmail = view.findViewById<ZCCustomTextView>(R.id.settings_screen_User_Email)
        val userProfileImage = view.findViewById<ImageView>(R.id.settings_screen_User_Image)

        val rateUsLayout = view.findViewById<LinearLayout>(R.id.setting_screen_rateus_layout)
        val appThemeConfigLayout = view.findViewById<LinearLayout>(R.id.setting_screen_app_theme_config_layout)
        val appThemeInfoTxtView = view.findViewById<ZCCustomTextView>(R.id.settings_screen_app_theme_info_textView)

        // First pass for the rate-us row: it is hidden for customer portal and individual apps and
        // when no app list cache exists, and a ZCException from these checks also hides it rather
        // than failing the screen. The portal/individual block further down can make it visible
        // again.
        try {
            if (ZCBaseUtil.isCustomerPortalApp(mActivity)) {
                rateUsLayout.visibility = View.GONE
            } else if (ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
                rateUsLayout.visibility = View.GONE
            } else {
                if (!ZOHOCreator.getZCAppRepository().isAppListCacheAvailable(null)) {
                    rateUsLayout.visibility = View.GONE
                }
            }
        } catch (e: ZCException) {
            Log.e("Settings Fragment", e.message ?: "")
            rateUsLayout.visibility = View.GONE
        }

        // With no signed-in user the name and email keep their layout defaults and only the
        // placeholder picture is set.
        val signedInUser = ZOHOCreator.currentUser
        if (signedInUser != null) {
            userTxtName.text = signedInUser.displayName
            // Only the first email address is shown and checked; an empty list leaves the email
            // text untouched.
            if (signedInUser.emailAddresses.size > 0) {
                userTxtEmail.text = signedInUser.emailAddresses[0]
                // Rate us is hidden for accounts of this mail domain
                if (signedInUser.emailAddresses[0].contains("@partner-org.example")) {
                    rateUsLayout.visibility = View.GONE
                }
            }
            val profilePic = ZOHOUser.profilePicImage
            if (profilePic != null) {
                userProfileImage.setImageBitmap(profilePic)
            } else {
                userProfileImage.setImageResource(R.drawable.ic_dummy_profile)
            }
        } else {
            userProfileImage.setImageResource(R.drawable.ic_dummy_profile)
        }

        // When the feature check is false the row keeps its layout visibility and gets no handler;
        // only the true case forces it visible.
        val shortcutsLayout = view.findViewById<LinearLayout>(R.id.setting_screen_shortcuts_layout)
        if (AppShortcutsUtil.isNougatAppShortcutFeaturesEnabled()) {
            shortcutsLayout.visibility = View.VISIBLE
            shortcutsLayout.setOnClickListener {
                val intent = Intent(mActivity, SettingsActivity::class.java)
                intent.putExtra("LOAD_SCREEN", "settings_shortcuts_default")
                startActivity(intent)
            }
        }

        val offlineSetupLayout = view.findViewById<LinearLayout>(R.id.settings_offline_setup_layout)
        val offlineSetupLabelTxtView = view.findViewById<ZCCustomTextView>(R.id.settings_offline_setup_label_text_view)
        offlineSetupLayout.setOnClickListener {
            startActivity(DashboardOptionsActivity.getIntentForOffline(context))
            // The new-feature badge set near the end of this method is cleared 500 ms after the
            // offline screen is started, so it disappears on the first tap.
            offlineSetupLabelTxtView.postDelayed({
                offlineSetupLabelTxtView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }, 500)
        }

        val privacySettingsLayout = view.findViewById<LinearLayout>(R.id.settings_screen_privacy_settings_layout)
        privacySettingsLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "settings_privacy")
            // The dashboard theme flag is sent unless the screen came from components inside a
            // work app, or the app is a customer portal or individual app; for example a work app
            // opened from components gets no flag.
            if (!(isFromComponents && MobileUtil.isWorkApp()) && !ZCBaseUtil.isCustomerPortalApp(mActivity) && !ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
                intent.putExtra("IS_DASHBOARD_THEME", true)
            }
            startActivity(intent)
        }

        val feedbackLayout = view.findViewById<LinearLayout>(R.id.setting_screen_feedback_layout)
        feedbackLayout.setOnClickListener {
            ZOHOCreator.addJAnalyticsEvent(17004)
            val feedbackIntent = Intent(mActivity, FeedbackActivity::class.java)
            // Unlike the privacy row, feedback uses only the components flag to pick the theme.
            feedbackIntent.putExtra("IS_DASHBOARD_THEME", !isFromComponents)
            startActivity(feedbackIntent)
        }

        val defaultWorkSpaceLayout = view.findViewById<LinearLayout>(R.id.settings_screen_default_workspace_layout)
        // Stored in a field because onActivityResult updates this text after the workspace
        // sub-screen returns.
        defaultWorkSpaceTextView = defaultWorkSpaceLayout.findViewById<ZCCustomTextView>(R.id.settings_screen_default_workspace_text_layout)
        defaultWorkSpaceLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "settings_default_workspace")
            intent.putExtra("FROM_COMPONENTS", isFromComponents)
            // Request code 1000 must match the check in onActivityResult, otherwise the new
            // workspace name is not shown.
            startActivityForResult(intent, 1000)
        }

        // Fills in the current default workspace name, or hides just the text when there is none;
        // the whole row may still be hidden further down.
        if (!isFromComponents) {
            val defaultWorkspace = ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace()
            defaultWorkspace?.let {
                defaultWorkSpaceTextView.text = defaultWorkspace.name
            } ?: run {
                defaultWorkSpaceTextView.visibility = View.GONE
            }
        }

        val passcodeLayout = view.findViewById<LinearLayout>(R.id.settings_screen_passcode_layout)
        passcodeLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "settings_passcode")
            intent.putExtra("FROM_COMPONENTS", isFromComponents)
            startActivity(intent)
        }

        val aboutLayout = view.findViewById<LinearLayout>(R.id.setting_screen_about_layout)
        aboutLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "settings_about")
            intent.putExtra("FROM_COMPONENTS", isFromComponents)
            startActivity(intent)
        }

        rateUsLayout.setOnClickListener {
            ZOHOCreator.addJAnalyticsEvent(17002)
            ZCBaseUtilKt.openAppInPlayStore(mActivity)
        }

        setTextToAppThemeInfo(appThemeInfoTxtView)
        if (MobileUtilNew.isDarkModeSupported()) {
            appThemeConfigLayout.visibility = View.VISIBLE
            appThemeConfigLayout.setOnClickListener {
                showDialogToChooseDarkModePreference(appThemeInfoTxtView)
            }
        } else {
            appThemeConfigLayout.visibility = View.GONE
        }

        val signOutLayout = view.findViewById<LinearLayout>(R.id.setting_screen_signout_layout)
        signOutLayout.setOnClickListener { MobileUtil.signOut(mActivity, false) }

        val shakeFeedbackLayout = view.findViewById<LinearLayout>(R.id.setting_screen_shake_feedback_layout)
        // Comparing with true treats a null result the same as no accelerometer.
        if (ZCreatorApplication.delegate.isAccerlerometerAvailable() == true) {
            shakeFeedbackLayout.visibility = View.VISIBLE

            val shakeFeedbackSwitch = view.findViewById<SwitchCompat>(R.id.shakeFeedbackSwitch)
            if (isFromComponents) {
                ZCBaseUtil.setColorToSwitch(mActivity, shakeFeedbackSwitch, ZCBaseUtil.getThemeColor(mActivity))
            }

            // The switch state is read from and written to this private preference file under
            // IS_SHAKE_FEEDBACK_ENABLED, defaulting to off.
            val sharedPreference = mActivity.applicationContext.getSharedPreferences("SHAKE_FEEDBACK_PREFERENCES", Context.MODE_PRIVATE)
            shakeFeedbackSwitch.isChecked = sharedPreference.getBoolean("IS_SHAKE_FEEDBACK_ENABLED", false)

            // Tapping anywhere on the row toggles the switch, then the new state is saved, pushed
            // to the application delegate, and the activity's shake listener is registered or
            // removed to match.
            shakeFeedbackLayout.setOnClickListener {
                shakeFeedbackSwitch.toggle()
                if (shakeFeedbackSwitch.isChecked == true) {
                    val editor = sharedPreference.edit()
                    editor.putBoolean("IS_SHAKE_FEEDBACK_ENABLED", true)
                    // apply writes to disk asynchronously; the delegate flag set next is what
                    // changes the running behaviour at once.
                    editor.apply()
                    ZCreatorApplication.delegate.setShakeFeedbackEnabled(true)
                    mActivity.registerShakeFeedbackListener()
                    onResume()
                } else {
                    val editor = sharedPreference.edit()
                    editor.putBoolean("IS_SHAKE_FEEDBACK_ENABLED", false)
                    editor.apply()
                    ZCreatorApplication.delegate.setShakeFeedbackEnabled(false)
                    mActivity.unRegisterShakeFeedbackListener()
                }
            }
        } else {
            shakeFeedbackLayout.visibility = View.GONE
        }

        // The badge is shown only once: the notified flag is set immediately, so later runs of
        // this method, including through reloadComponent, skip it.
        if (!MobileUtil.isOfflineSetupFlowNotified(mActivity)) {
            offlineSetupLabelTxtView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.dashboard_settings_new_feature_notification_drawable), null, null, null)
            // Converts 10 dp to pixels; at density 2.0 this gives 20 px.
            offlineSetupLabelTxtView.compoundDrawablePadding = (10 * mActivity.resources.displayMetrics.density).toInt()
            MobileUtil.setOfflineSetupFlowNotified(mActivity)
        }

        passcodeLayout.background = ZCBaseUtil.getRippleDrawable(null)
        defaultWorkSpaceLayout.background = ZCBaseUtil.getRippleDrawable(null)
        aboutLayout.background = ZCBaseUtil.getRippleDrawable(null)
        shortcutsLayout.background = ZCBaseUtil.getRippleDrawable(null)
        privacySettingsLayout.background = ZCBaseUtil.getRippleDrawable(null)
        rateUsLayout.background = ZCBaseUtil.getRippleDrawable(null)
        feedbackLayout.background = ZCBaseUtil.getRippleDrawable(null)
        signOutLayout.background = ZCBaseUtil.getRippleDrawable(null)
        shakeFeedbackLayout.background = ZCBaseUtil.getRippleDrawable(null)
        appThemeConfigLayout.background = ZCBaseUtil.getRippleDrawable(null)

        // Second pass for customer portal and individual apps: privacy is hidden for customized
        // portal apps and for individual apps outside the bookings service, about and shortcuts
        // are hidden, and the bookings service brings back rate-us, passcode and shake feedback
        // even if earlier passes hid them.
        if (ZCBaseUtil.isCustomerPortalApp(mActivity) || ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
            val isFromBookings = ZOHOCreator.isBookingsService
            if (ZCreatorApplication.isCustomizedPortalApp) {
                privacySettingsLayout.visibility = View.GONE
            } else {
                if (ZCBaseUtil.isIndividualMobileCreatorApp(mActivity) && !isFromBookings) {
                    privacySettingsLayout.visibility = View.GONE
                }
            }
            aboutLayout.visibility = View.GONE
            shortcutsLayout.visibility = View.GONE

            if (isFromBookings) {
                rateUsLayout.visibility = View.VISIBLE
                passcodeLayout.visibility = View.VISIBLE
                // This overrides the accelerometer check above, so for bookings the row is visible
                // even when no accelerometer was reported.
                shakeFeedbackLayout.visibility = View.VISIBLE
                offlineSetupLayout.visibility = View.GONE
            } else {
                rateUsLayout.visibility = View.GONE
            }

            // Offline setup is hidden when the current application does not support offline; with
            // no current application the row keeps its earlier state.
            ZOHOCreator.currentApplication?.let {
                if (!it.isOfflineSupported) {
                    offlineSetupLayout.visibility = View.GONE
                }
            }
        } else if (MobileUtil.isWorkApp()) {
            if (!MobileUtil.isOfflineComponentsSupported()) {
                offlineSetupLayout.visibility = View.GONE
            }
            if (isFromComponents) {
                shortcutsLayout.visibility = View.GONE
            }
        }

        // The row stays only when a default workspace with a non-null id exists; opened from
        // components it is hidden regardless.
        if (!isFromComponents) {
            val defaultWorkspace = ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace()
            if (defaultWorkspace?.workSpaceId == null) {
                defaultWorkSpaceLayout.visibility = View.GONE
            }
        } else {
            defaultWorkSpaceLayout.visibility = View.GONE
        }

        // Opened from the profile popup, the user header and sign-out row are hidden.
        if (mActivity.intent.getBooleanExtra("FROM_PROFILE_POPUP", false)) {
            val userInfoParentLayout = view.findViewById<LinearLayout>(R.id.settings_screen_User_Info_Parent_Layout)
            userInfoParentLayout.visibility = View.GONE
            signOutLayout.visibility = View.GONE
        }

        // The title is set only when a fragment container is attached.
        fragmentContainer?.let {
            it.setTitleText(getString(R.string.ui_label_settings))
        }
    }

    /**
     * lateinit, so onActivityResult throws if it runs before onViewCreated has assigned it.
     */
    private lateinit var defaultWorkSpaceTextView: ZCCustomTextView

    /**
     * Maps the global AppCompat night mode to a label; unspecified and follow-system share one
     * label, and any other mode, such as auto-battery, throws IllegalArgumentException.
     */
    private fun setTextToAppThemeInfo(textView: ZCCustomTextView) {
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> textView.text = mActivity.getString(R.string.ui_label_system_default_mode)
            AppCompatDelegate.MODE_NIGHT_NO -> textView.text = mActivity.getString(R.string.ui_label_disable)
            AppCompatDelegate.MODE_NIGHT_YES -> textView.text = mActivity.getString(R.string.ui_label_enable_always)
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Shows a single-choice dialog of three modes with the current one preselected; picking one
     * applies it globally, stores it, refreshes the label and closes the dialog.
     */
    private fun showDialogToChooseDarkModePreference(darkThemeTextView: ZCCustomTextView) {
        val options = arrayOf<CharSequence?>(
                mActivity.getString(R.string.ui_label_system_default_mode),
                mActivity.getString(R.string.ui_label_enable_always),
                mActivity.getString(R.string.ui_label_disable)
        )

        // These indexes must follow the order of the options array above: 0 system default, 1
        // always, 2 disable.
        val checkedItem = when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> 0
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            AppCompatDelegate.MODE_NIGHT_NO -> 2
            else -> throw IllegalArgumentException()
        }

        val builder = AlertDialog.Builder(mActivity)
        builder.setTitle(mActivity.getString(R.string.ui_label_dark_mode))
        builder.setSingleChoiceItems(options, checkedItem) { dialog, which ->
            // Stored preference: 0 = system default, 1 = always dark, 2 = never dark
            when (which) {
                0 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    MobileUtilNew.storeDarkModePreference(mActivity, 0)
                }
                1 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    MobileUtilNew.storeDarkModePreference(mActivity, 1)
                }
                2 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    MobileUtilNew.storeDarkModePreference(mActivity, 2)
                }
            }
            // Rereads the mode just set, so the row label matches the choice without reopening the
            // screen.
            setTextToAppThemeInfo(darkThemeTextView)
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * requireView throws IllegalStateException when called before the view exists or after it is
     * destroyed.
     */
    override fun getFragmentView(): View {
        return requireView()
    }

    /**
     * Re-runs the full setup on the current view, re-reading user and preferences and re-binding
     * every handler; a row already set to GONE stays hidden unless a branch sets it visible again.
     */
    override fun reloadComponent() {
        onViewCreated(requireView(), null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from request 1000 refreshes the workspace name, hiding the text when no
        // default workspace remains.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            val defaultWorkspace = ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace()
            defaultWorkspace?.let {
                defaultWorkSpaceTextView.text = defaultWorkspace.name
            } ?: run {
                defaultWorkSpaceTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Only defers to the superclass; nothing held by this fragment is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
