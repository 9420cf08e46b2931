/*
 * Hosts one settings fragment, chosen by the "LOAD_SCREEN" extra, in R.id.fragment_place, after
 * picking the dashboard or app theme from the intent extras. Only the offline setup screen creates
 * an OfflineSetupViewModel and registers this activity with
 * OfflineComponentSyncingServiceApplicationBindingHelper. Job callbacks from that helper
 * (initialised, finished, cancelled) are then passed on to the view model, and onDestroy
 * unregisters the activity. Back presses are offered to the hosted ZCFragment first, and
 * onAttachFragment gives fragments this activity as their listener.
 */
package com.zoho.creator.a

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.zoho.bookings.a.R
import com.zoho.creator.a.dashboard.DefaultWorkSpaceChooserFragment
import com.zoho.creator.a.viewmodel.DashboardOptionViewModel
import com.zoho.creator.a.viewmodel.OfflineSetupViewModel
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.OfflineServiceClientCallback
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.ZCFragmentListener
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.base.theme.setDashboardTheme

/**
 * Settings activity of the app.
 */
class SettingsActivity : ZCBaseActivity(),
    OfflineSyncingFragmentListener,
    ZCFragmentListener,
    OfflineServiceClientCallback, AndroidUIModeOverridableHelper {

    /**
     * Set only for the offline setup and default workspace screens; on the other screens it stays
     * null, so setTitleInToolbar does nothing.
     */
    private var mToolbar: Toolbar? = null
    private lateinit var screenType: String
    /**
     * Non-null only on the offline setup screen, so the job callbacks below do nothing on the
     * other screens.
     */
    private var offlineViewModel: OfflineSetupViewModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key or missing extras both fall back to "settings_privacy", which matches no
        // named branch below and so loads SettingsFragment.
        screenType = intent?.extras?.getString("LOAD_SCREEN", "settings_privacy") ?: "settings_privacy"
        isDashBoardTheme = intent?.extras?.getBoolean("IS_DASHBOARD_THEME") ?: false
        if (intent != null && intent.hasExtra("FROM_COMPONENTS")) {
            // When present, "FROM_COMPONENTS" overrides "IS_DASHBOARD_THEME". For example,
            // IS_DASHBOARD_THEME=true with FROM_COMPONENTS=true gives false.
            isDashBoardTheme = !(intent?.extras?.getBoolean("FROM_COMPONENTS") ?: false)
        }
        val actionKeyFromShortcut = intent?.extras?.getString("SHORTCUT_ACTION_KEY")
        // The theme is applied before setContentView so the layout is inflated with it.
        if (isDashBoardTheme) {
            setTheme(R.style.ZohoCreatorDashboardActivityTheme)
            super.setIsActivityCanChangeToOfflineMode(false)
            setDashboardTheme()
        } else {
            if(ZCTheme.layoutType != 1){
                ZCTheme.layoutType = 1
            }
            ZCBaseUtil.setTheme(MobileUtil.getThemeColorType(),this)
        }
        setContentView(R.layout.activity_settings)
        val arguments = Bundle()
        // Every chosen fragment receives the screen type through these arguments.
        arguments.putString("LOAD_SCREEN", screenType)

        val settingsFragment: Fragment = when(screenType) {
            "settings_offline_setup" -> {
                mToolbar = findViewById(R.id.activityToolbar)
                mToolbar?.visibility = View.VISIBLE
                offlineViewModel = ViewModelProviders.of(this).get(OfflineSetupViewModel::class.java)
                configureToolbar(
                    mToolbar!!, resources.getString(R.string.creatordashboard_settings_label_offlinesetup)
                )
                // Lets the helper deliver the job callbacks implemented below to this activity.
                // onDestroy undoes this.
                OfflineComponentSyncingServiceApplicationBindingHelper.registerCallback(this)
                OfflineSetupInitialFragment()
            }

            "settings_shortcuts_default","settings_shortcuts_actionmapping" -> {
                // Passed on as is, and may be null when the intent had no such extra.
                arguments.putString("SHORTCUT_ACTION_KEY", actionKeyFromShortcut)
                ShortcutSettingsFragment()
            }
            "settings_default_workspace" -> {
                mToolbar = findViewById(R.id.activityToolbar)
                mToolbar?.visibility = View.VISIBLE
                val dashboardOptionViewModel = ViewModelProviders.of(this).get(DashboardOptionViewModel::class.java)
                // Does the same work as configureToolbar, but with a different layout argument to
                // setTitleBarFromTheme and with the action bar set before the listener.
                ZCBaseUtil.setTitleBarFromTheme(this,mToolbar,4, resources.getString(R.string.creatordashboard_settings_label_defaultworkspace))
                setSupportActionBar(mToolbar)
                setListenerForToolbarButtons(mToolbar)
                DefaultWorkSpaceChooserFragment()

            }
            else -> {
                SettingsFragment()
            }
        }
        settingsFragment.arguments = arguments
        val manager: FragmentManager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.fragment_place, settingsFragment)
        transaction.commit()
    }

    /**
     * Configure the settings activity toolbar
     */
    private fun configureToolbar(toolbar: Toolbar, title: String) {
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar,1, title);
        setListenerForToolbarButtons(toolbar)
        setSupportActionBar(toolbar)
    }

    /**
     * Set listener for the back button in the settings activity toolbar.
     *
     * @param toolbar
     * [Toolbar]
     */
    private fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            val backCancelActionLayout =
                toolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout
            backCancelActionLayout.setOnClickListener { onBackPressed() }
        }
    }

    /***
     * Set the title for the activity
     * @param titleText
     * [String]
     */
    override fun setTitleInToolbar(titleText: String) {
        mToolbar?.apply {
            (findViewById<View>(R.id.actionBarTitle)as ZCCustomTextView).text = titleText
        }
    }

    /**
     * Handle the onBackPressed event and handle the fragment back behaviour
     */
    override fun onBackPressed() {
        // The fragment may consume the back press, for example to go back inside its own flow.
        // Only if it does not does the activity handle it.
        val aFragment = supportFragmentManager.findFragmentById(R.id.fragment_place)
        if (aFragment is ZCFragment) {
            val isIntercepted = aFragment.interceptBackPressed()
            if (isIntercepted) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun stopDownload(zcApplication: ZCApplication, zcComponent: ZCComponent) {
        // appOwner and appLinkName must be non-null here, or the !! throws.
        OfflineComponentSyncingServiceApplicationBindingHelper.stopJob(
            zcApplication.appOwner!!,
            zcApplication.appLinkName!!,
            zcComponent.componentLinkName
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        OfflineComponentSyncingServiceApplicationBindingHelper.unRegisterCallback(this)
    }

    override fun onInitializedFromDB() {
        // Seeds the view model's in-progress list with every job the helper currently holds.
        offlineViewModel?.addToInProgressList(
            OfflineComponentSyncingServiceApplicationBindingHelper.getAllJobs()
        )
    }

    override fun onJobFinished(zcApp: ZCApplication, zcComp: ZCComponent, e: Exception?) {
        // The component's type must be non-null. The exception e is passed through to the view
        // model as is.
        offlineViewModel?.markAsCompleted(zcApp, zcComp.componentLinkName, zcComp.componentName, zcComp.type!!, e)
    }

    override fun onJobCancelled(zcApp: ZCApplication, zcComp: ZCComponent) {
        offlineViewModel?.markAsCancelled(zcApp, zcComp)
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {

    }
    /**
     * Fragments added by the transaction in onCreate are attached here, which is where they get
     * this activity as their listener.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is ZCFragment) {
            fragment.zcFragmentListener = this
        }
        if (fragment is OfflineSetupInitialFragment) {
            // One offline setup fragment is given the listener through a setter and the other
            // through a property.
            fragment.setMActivityListener(this)
        } else if (fragment is OfflineSetupComponentListFragment) {
            fragment.mActivityListener = this
        }
    }

    /**
     * Assigned in onCreate before the theme is chosen.
     */
    private var isDashBoardTheme = false
    override fun getZCApplicationInstance(): ZCApplication? {
        val intent = intent
        // Reads the raw "IS_DASHBOARD_THEME" extra rather than isDashBoardTheme, so
        // "FROM_COMPONENTS" does not change this result.
        if (intent!=null && intent.getBooleanExtra("IS_DASHBOARD_THEME",false)) {
            return null
        }
        return super<AndroidUIModeOverridableHelper>.getZCApplicationInstance()
    }
}
