/*
 * Runs the main dashboard screen: a toolbar, a content container and a bottom bar of tabs that
 * swap fragments in that container. A tap sets the tab code in both bottomBarLayout.tag and
 * bottomBarSelectedOption, and selectOptionInDashboardOption changes the fragments. When leaving
 * the applications tab, the dashboard fragment is hidden on the back stack; popping that stack
 * shows it again. A shared view model supplies the notification count for the tab badge, and the
 * soft keyboard listener hides the bar while an EditText is being typed in. onCreate must find the
 * views before it wires listeners, sets up the badge or highlights the tab restored from saved
 * state.
 */
package com.zoho.creator.a

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.zoho.bookings.a.R
import com.zoho.creator.a.dashboard.CreatorAppSettingsFragment
import com.zoho.creator.a.dashboard.FavoritesFragment
import com.zoho.creator.a.dashboard.NotificationListFragment
import com.zoho.creator.a.dashboard.RecentlyVisitedComponentsFragment
import com.zoho.creator.a.dashboard.container.DashboardFragmentContainerImpl
import com.zoho.creator.a.viewmodel.DashboardViewModel
import com.zoho.creator.a.viewmodel.NotificationCountViewModel
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CommonInterfaceForJAnalyticsUtil
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.theme.setDashboardTheme

class ZohoCreatorDashBoardActivity : InAppUpdateActivity() {

    @JvmField
    var isFileDownloadDialogShown = false
    private var customToolbar: Toolbar? = null
    /**
     * The bar and its tab layouts stay null until onCreate looks them up, so every !! use of them
     * depends on onCreate having run first.
     */
    private var bottomBarLayout: LinearLayout? = null
    private var applicationsLayoutInBottomBar: LinearLayout? = null
    private var favoritesLayoutInBottomBar: LinearLayout? = null
    private var settingsLayoutInBottomBar: LinearLayout? = null
    private var recentlyVisitedLayoutInBottomBar: LinearLayout? = null
    private var softKeyboardHandledLinearLayout: SoftKeyboardHandledLinearLayout? = null
    private var notificationLayoutInBottomBar: LinearLayout? = null
    private var settingsIconTextView: ZCCustomTextView? = null
    /**
     * Holds a tab code from the table above the click listeners. It is kept in step with
     * bottomBarLayout.tag, saved in onSaveInstanceState, and used by onBackPressed to decide
     * whether back goes to the applications tab.
     */
    private var bottomBarSelectedOption: Int = 1
    /**
     * Set from the return value of the consent dialog call and cleared in its OnDismiss; while it
     * is true, canShowAppUpdateAlert returns false.
     */
    private var isConsentDialogShowing = false

    /**
     * Taken from the application delegate rather than from ViewModelProviders, so the instance
     * comes from the application and not from this activity's view model store.
     */
    private lateinit var notificationCountViewModel:NotificationCountViewModel
    private lateinit var viewModel:DashboardViewModel

    /**
     * Built with the activity when the activity is constructed, but its views are set up in
     * onCreate; onAttachFragment passes it to each attached ZCFragment.
     */
    private val fragmentContainerImpl = DashboardFragmentContainerImpl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setIsActivityCanChangeToOfflineMode(false)

        //Initialize In App Update
        checkForAppUpdate(object : InAppUpdateAlertShowHelper {
            // The in-app update alert is allowed only while the dashboard fragment is in the
            // content container and agrees to it, and no consent dialog is open; it is not shown
            // over the other bottom bar screens.
            override fun canShowAppUpdateAlert(): Boolean {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.main_Content_Layout)
                return (!isConsentDialogShowing && currentFragment is CreatorDashboardFragment  && currentFragment.canShowAppUpdateAlert())
            }
        })

        // Scoped to this activity, so the same DashboardViewModel is returned after a
        // configuration change.
        viewModel = ViewModelProviders.of(this).get(DashboardViewModel::class.java)
        notificationCountViewModel = ZCreatorApplication.delegate.notificationCountViewModel

        // Must come before the findViewById calls below and before
        // fragmentContainerImpl.initViews, which need the inflated layout.
        setContentView(R.layout.activity_zoho_creator_dashboard)

        val zcRecordsDBHelper = ZOHOCreator.recordDBHelper
        // The shared records helper is replaced when it is absent or when it reports that all its
        // tables were deleted.
        if (zcRecordsDBHelper == null || zcRecordsDBHelper.isAllTablesDeleted()) {
            ZOHOCreator.recordDBHelper = RecordsDBHelper(this)
        }

        customToolbar = findViewById<View>(R.id.activityToolBar) as Toolbar

        // The toolbar becomes the action bar first, so the theme and title set next apply to it.
        setSupportActionBar(customToolbar)

        setDashboardTheme()
        ZCBaseUtil.setTitleBarFromTheme(this, customToolbar, 0, "")

        AppShortcutsUtil.initializeAppShortcuts(this)
        fragmentContainerImpl.initViews()

        bottomBarLayout = findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Layout) as LinearLayout
        applicationsLayoutInBottomBar = findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Applications_Layout) as LinearLayout
        favoritesLayoutInBottomBar = findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Favorites_Layout) as LinearLayout
        settingsLayoutInBottomBar = findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Settings_Layout) as LinearLayout
        recentlyVisitedLayoutInBottomBar = findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Recently_Visited_Layout) as LinearLayout
        notificationLayoutInBottomBar = findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Notification_Layout) as LinearLayout
        softKeyboardHandledLinearLayout = findViewById<View>(R.id.activity_Dashboard_SoftKeyboardHandledLinearLayout) as SoftKeyboardHandledLinearLayout
        settingsIconTextView = findViewById(R.id.activity_Dashboard_Bottom_Bar_Settings_Icon_TextView)

        // Keyboard show and hide are paired. Showing it while an EditText has focus hides the bar
        // and any app refresh loader, and hiding it brings them back.
        softKeyboardHandledLinearLayout!!.setOnSoftKeyboardVisibilityChangeListener(object : SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardShow() {

                // Only EditText focus counts here, so a keyboard raised for any other view leaves
                // the bar as it is.
                if (currentFocus != null && currentFocus is EditText) {
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.main_Content_Layout)
                    if (currentFragment is CreatorDashboardFragment && CreatorDashboardFragment.isBackgroundAppRefreshRunning) {
                        currentFragment.hideAppRefreshLoader()
                    }
                    toggleBottomBarVisibility(false)
                }
            }

            override fun onSoftKeyboardHide() {

                // The refresh loader check runs on every hide, but the bar is restored only while
                // an EditText still holds focus.
                val currentFragment = supportFragmentManager.findFragmentById(R.id.main_Content_Layout)
                if (currentFragment is CreatorDashboardFragment && CreatorDashboardFragment.isBackgroundAppRefreshRunning) {
                    currentFragment.checkAndShowAppRefreshLoader()
                }
                if (currentFocus != null && currentFocus is EditText) {
                    toggleBottomBarVisibility(true)
                }
            }
        })

        // Until the offline setup flow is marked as notified, the settings icon carries a corner
        // badge; selectOptionInDashboardOption clears it on a later tab switch.
        if (!MobileUtil.isOfflineSetupFlowNotified(this)) {
            if (settingsIconTextView != null) {
                settingsIconTextView!!.setSupportForegroundDrawable(ContextCompat.getDrawable(this,R.drawable.dashboard_settings_new_feature_notification_drawable),Gravity.RIGHT or Gravity.TOP)
            }
        }

        // Ripple backgrounds are set only on API 21 and later; older devices keep the layouts' own
        // backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applicationsLayoutInBottomBar!!.background = ZCBaseUtil.getRippleDrawable(null)
            recentlyVisitedLayoutInBottomBar!!.background = ZCBaseUtil.getRippleDrawable(null)
            favoritesLayoutInBottomBar!!.background = ZCBaseUtil.getRippleDrawable(null)
            notificationLayoutInBottomBar!!.background = ZCBaseUtil.getRippleDrawable(null)
            settingsLayoutInBottomBar!!.background = ZCBaseUtil.getRippleDrawable(null)
        }

        val shapeDrawable = ShapeDrawable()
        shapeDrawable.paint.color = ContextCompat.getColor(this,R.color.dashboard_bottom_bar_bg_color)
        // Tinting with SRC_OVER draws the tint color over the shape color. An opaque tint covers
        // the shape completely, and a transparent tint lets the base bar color show through.
        val shapeDrawableWrappedForLightAndDarkAppearance : Drawable = DrawableCompat.wrap(shapeDrawable)
        DrawableCompat.setTint(shapeDrawableWrappedForLightAndDarkAppearance,ContextCompat.getColor(this,R.color.dashboard_bottom_bar_bg_tint_color))
        DrawableCompat.setTintMode(shapeDrawableWrappedForLightAndDarkAppearance,PorterDuff.Mode.SRC_OVER)

        val drawable = GradientDrawable().apply {
            setColor(ContextCompat.getColor(this@ZohoCreatorDashBoardActivity,R.color.dashboard_bottom_bar_top_stroke_color))

            // The top-stroke color gets the same tint color in dark mode, so both layers change
            // appearance together.
            ZCBaseUtilKt.applyTintIfDarkMode(this@ZohoCreatorDashBoardActivity, this, R.color.dashboard_bottom_bar_bg_tint_color)
        }
        // Layer 0 is the stroke-colored fill and layer 1 is the bar color drawn over it; the two
        // together make a one-line top border.
        val splitStrokeInTwoParts = arrayOfNulls<Drawable>(2)
        splitStrokeInTwoParts[0] = drawable
        splitStrokeInTwoParts[1] = shapeDrawableWrappedForLightAndDarkAppearance
        
        val layerDrawable = LayerDrawable(splitStrokeInTwoParts).apply {
            // One dp is converted to pixels and truncated. At density 2.75 this gives 2 px; at
            // density 0.75 it gives 0 px, and no border line shows.
            val inset = (1 * resources.displayMetrics.density).toInt()
            // Insetting only the top of layer 1 leaves an inset-high strip of layer 0 visible
            // along the bar's top edge.
            setLayerInset(1 ,0 ,inset ,0 ,0);
        }

        bottomBarLayout!!.background = layerDrawable

        // The badge view is set up and hidden before the observer is registered, so no count shows
        // until a SUCCESS result arrives.
        configureNotificationView()
        addObservers()

        // Bottom bar options: 1 applications, 2 favorites, 3 notifications, 4 settings, 5 sign out, 6 recently visited
        applicationsLayoutInBottomBar!!.setOnClickListener { setSelectedItemInBottomBarLayout(1) }
        // Code 3 is the notifications tab and code 4 is settings; no listener here uses code 5.
        favoritesLayoutInBottomBar!!.setOnClickListener { setSelectedItemInBottomBarLayout(2) }
        settingsLayoutInBottomBar!!.setOnClickListener { setSelectedItemInBottomBarLayout(4) }
        recentlyVisitedLayoutInBottomBar!!.setOnClickListener {
            ZOHOCreator.addJAnalyticsEvent(6009) //Open RecentlyVisitedScreen
            setSelectedItemInBottomBarLayout(6)
        }
        notificationLayoutInBottomBar!!.setOnClickListener {
            ZOHOCreator.addJAnalyticsEvent(6011) //Open Notification
            setSelectedItemInBottomBarLayout(3)
        }

        // On first creation the dashboard fragment is placed directly. On recreation the fragment
        // manager restores the fragments itself, and only the selected tab code is read back.
        if (savedInstanceState == null) {

            val creatorDashBoardFragment: Fragment = CreatorDashboardFragment()
            val bundle = Bundle()
            bundle.putBoolean("LOAD_APPS_FROM_CACHE", true)
            creatorDashBoardFragment.setArguments(bundle)

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.main_Content_Layout, creatorDashBoardFragment)
            fragmentTransaction.commit()

        } else {
            bottomBarSelectedOption = savedInstanceState.getInt("BOTTOM_BAR_SELECTED_OPTION", 1)
        }

        // Seeding the tag lets the first tap compare against the current tab. Highlighting through
        // setSelectionToBottomBarItem marks the tab without swapping fragments again.
        bottomBarLayout!!.tag = bottomBarSelectedOption
        setSelectionToBottomBarItem(bottomBarSelectedOption, true)

        // The request properties built from this view model turn off the loading display and the
        // screen resource fallback. The result reaches the badge through the observer in
        // addObservers.
        viewModel.asyncProperties {
            showLoading = false
            fallbackToScreenResource = false
        }.also {
            notificationCountViewModel.fetchNotificationCount(it)
        }
        // The signed-in user arrives here: the analytics library is asked for the user's choice
        // over the app list (a user it knows already is only made current); an update alert waits
        // until the choice is made.
        isConsentDialogShowing = CreatorJAnalyticsUtil.setUserInstanceAndShowConsentDialog(this, intent.getParcelableExtra("ZOHOUSER"),
            object : CommonInterfaceForJAnalyticsUtil.AnalyticsUserConsentDialog {
                override fun OnDismiss() {
                    isConsentDialogShowing = false
                    showPendingAppUpdateAlertIfAny()
                }
            })
    }

    private fun addObservers() {
        // Only SUCCESS results update the badge; loading and error states leave the last shown
        // count in place.
        notificationCountViewModel.notificationCountLiveData.observe(this) {
            when(it.status) {
                ResourceStatus.SUCCESS -> {
                    updateNotificationCountInBottomBar(it.data as Int)
                }
                else -> {}
            }
        }
    }

    private fun configureNotificationView() {
        val notificationActionView = notificationLayoutInBottomBar!!.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Notification_Menu_Icon_View)
        val notificationIcon = notificationLayoutInBottomBar!!.findViewById<View>(R.id.actionbar_menu_image) as ZCCustomTextView
        val notificationCountTextView = notificationActionView.findViewById<View>(R.id.actionbar_notifcation_textview) as ZCCustomTextView
        notificationIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
        ZCBaseUtilKt.setPropertiesToMenuIconView(this, notificationActionView, this.getString(R.string.icon_notification), Menu.NONE, ContextCompat.getColor(this,R.color.dashboard_bottom_bar_unselected_item_color), Color.WHITE, ContextCompat.getColor(this,R.color.default_creator_theme_color))
        notificationCountTextView.visibility = View.GONE
    }

    /**
     * Looks the badge up again from the notification layout each time rather than holding a
     * reference. A count of 5 shows "5", and 0 hides the badge.
     */
    private fun updateNotificationCountInBottomBar(notificationCount: Int) {

        val notificationActionView = notificationLayoutInBottomBar!!.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Notification_Menu_Icon_View)
        val notificationCountTextView = notificationActionView.findViewById<View>(R.id.actionbar_notifcation_textview) as ZCCustomTextView

        notificationCountTextView.text = notificationCount.toString()

        if (notificationCount == 0) {
            notificationCountTextView.visibility = View.GONE
        } else {
            notificationCountTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Internal wrapper that lets fragments in the same module show an update alert that was held
     * back, for example while the consent dialog was open.
     */
    internal fun showPendingAppUpdateAlertIfAny() {
        showPendingAppUpdateAlert()
    }

    /**
     * Goes through the same path as a tab tap, so nothing happens when the applications tab is
     * already selected.
     */
    fun openApplicationsList(){
        setSelectedItemInBottomBarLayout(1)
    }

    /**
     * Maps a tab code to a new fragment and its arguments, then picks one of three transaction
     * shapes depending on whether the current or the new fragment is the dashboard.
     */
    private fun selectOptionInDashboardOption(bottomBarOption: Int) {

        var fragment: Fragment? = null
        var bundle: Bundle? = null
        when (bottomBarOption) {
            1 -> {
                fragment = CreatorDashboardFragment()
                bundle = Bundle()
                bundle.putBoolean("LOAD_APPS_FROM_CACHE", true)
            }

            2 -> {
                fragment = FavoritesFragment()
            }

            3 -> {
                fragment = NotificationListFragment()
                bundle = Bundle()
                // The notifications list is told to load from cache only once the view model
                // records that notifications were opened before.
                bundle.putBoolean("LOAD_APPS_FROM_CACHE", viewModel.isNotificationAccessed)
            }

            4 -> {
                fragment = CreatorAppSettingsFragment()
            }

            5 -> {
                // A null value counts the same as true here and skips sign-out. The sign-out is
                // posted so it runs after the current click handling, and the content is left
                // unchanged.
                if(viewModel.isActionsAreDisabled.value == false){
                   val handler = Handler()
                   handler.post {
                       MobileUtil.signOut(this, false)
                   }

                }
                return
            }

            6 -> {
                fragment = RecentlyVisitedComponentsFragment()
            }

        }

        if (fragment != null) {

            // Once the offline setup flow has been notified, any tab switch removes the settings
            // badge set in onCreate.
            if (MobileUtil.isOfflineSetupFlowNotified(this)) {
                if (settingsIconTextView != null) {
                    settingsIconTextView!!.setSupportForegroundDrawable(null, 0)
                }
            }
            // A null bundle sets no arguments, which is what the favorites, settings and recently
            // visited fragments get.
            fragment.setArguments(bundle)
            val fragmentManager = supportFragmentManager

            val oldFragment = supportFragmentManager.findFragmentById(R.id.main_Content_Layout)
            val fragmentTransaction = fragmentManager.beginTransaction()

            // Leaving the dashboard: its views are cleared, the new tab is added over it, and the
            // dashboard stays alive but hidden in a back stack entry named
            // "creatorDashboardFragment".
            if (oldFragment is CreatorDashboardFragment) {
                oldFragment.clearAllViews()
                fragmentTransaction.add(R.id.main_Content_Layout, fragment)
                fragmentTransaction.hide(oldFragment)
                fragmentTransaction.addToBackStack("creatorDashboardFragment")
                fragmentTransaction.commit()
            } else if (fragment is CreatorDashboardFragment) {
                if (fragmentManager.backStackEntryCount > 0) {

                    // The visible tab is removed in its own synchronous commit, so the pop that
                    // follows only has to reverse the earlier hide and show the dashboard again.
                    fragmentTransaction.remove(oldFragment!!)
                    fragmentTransaction.commitNowAllowingStateLoss()
                    // A failed pop is logged as a non-fatal event with the old fragment's
                    // description, and control carries on to the checks below.
                    try {
                        fragmentManager.popBackStackImmediate()
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                        MobileUtil.addJAnalyticsNonFatalException("selectOptionInDashboardOption Old Fragment which is to be replaced$oldFragment", e)
                    }

                    val mainToolbar = this.findViewById<View>(R.id.activityToolBar) as Toolbar

                    val creatorDashboardFragment = fragmentManager.findFragmentById(R.id.main_Content_Layout)
                    // When the restored dashboard is still attached, it gets its toolbar layout,
                    // options menu, any pending update alert and an app list refresh instead of a
                    // new instance.
                    if (creatorDashboardFragment != null && creatorDashboardFragment is CreatorDashboardFragment ) {
                        if (creatorDashboardFragment.isAdded) {
                            creatorDashboardFragment.constructLayoutForToolbar(mainToolbar)
                            invalidateOptionsMenu()
                            showPendingAppUpdateAlertIfAny()
                            creatorDashboardFragment.refreshAppListIfNecessary()
                            return
                        }
                    }

                    // Fallback when no attached dashboard was found after the pop: the new
                    // dashboard instance replaces the container's contents.
                    fragmentTransaction.replace(R.id.main_Content_Layout, fragment)
                    fragmentTransaction.commitNowAllowingStateLoss()
                } else {
                    fragmentTransaction.replace(R.id.main_Content_Layout, fragment)
                    fragmentTransaction.commitNowAllowingStateLoss()
                }
            } else {
                // Switching between two non-dashboard tabs swaps them directly without a back
                // stack entry, so the dashboard entry below stays in place for the next return.
                fragmentTransaction.remove(oldFragment!!)
                fragmentTransaction.add(R.id.main_Content_Layout, fragment)
                fragmentTransaction.commitNowAllowingStateLoss()
            }
        }
    }

    /**
     * Runs for newly added fragments and also for fragments the manager restores on recreation, so
     * each ZCFragment gets the container before it uses it.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is ZCFragment){
            fragment.fragmentContainer = fragmentContainerImpl
        }
    }

    /**
     * With tag 1 and a tap on 2: tab 1 is unhighlighted, the tag and field become 2, the content
     * is swapped, and tab 2 is highlighted. A tap on the current tab returns early.
     */
    private fun setSelectedItemInBottomBarLayout(bottomBarSelectedOption: Int) {

        val currentSelectedBottomBarOption = bottomBarLayout!!.tag
        if (currentSelectedBottomBarOption != null) {
            // The tag is an Any holding a boxed Int, so this comparison is by value against the
            // requested code.
            if (currentSelectedBottomBarOption == bottomBarSelectedOption) {
                return
            } else {
                setSelectionToBottomBarItem(currentSelectedBottomBarOption as Int, false)
            }
        }

        bottomBarLayout!!.tag = bottomBarSelectedOption
        this.bottomBarSelectedOption = bottomBarSelectedOption
        selectOptionInDashboardOption(bottomBarSelectedOption)
        setSelectionToBottomBarItem(bottomBarSelectedOption, true)
    }

    /**
     * A selected tab shows its title in the theme color; an unselected one greys its icon and
     * hides the title, so only the selected tab is labelled.
     */
    private fun setSelectionToBottomBarItem(bottomBarSelectedOption: Int, isSelected: Boolean) {
        val bottomBarSelectedLayout = getViewGroupForBottomBarLayout(bottomBarSelectedOption)

        if (bottomBarSelectedLayout != null) {

            val menuIcon: TextView
            val menuTitle: TextView

            // The notification tab nests its icon inside a badge view, so its icon and title are
            // found by id. Other tabs are expected to hold the icon at child 0 and the title at
            // child 1.
            if (bottomBarSelectedLayout == notificationLayoutInBottomBar) {
                menuIcon = bottomBarSelectedLayout.findViewById<View>(R.id.actionbar_menu_image) as ZCCustomTextView
                menuTitle = bottomBarSelectedLayout.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Notification_Textview) as ZCCustomTextView
            } else {
                menuIcon = bottomBarSelectedLayout.getChildAt(0) as ZCCustomTextView
                menuTitle = bottomBarSelectedLayout.getChildAt(1) as ZCCustomTextView
            }

            if (isSelected) {
                menuIcon.setTextColor(ContextCompat.getColor(this, R.color.default_creator_theme_color))
                menuTitle.setTextColor(ContextCompat.getColor(this, R.color.default_creator_theme_color))
                menuTitle.visibility = View.VISIBLE
            } else {
                menuIcon.setTextColor(ContextCompat.getColor(this, R.color.dashboard_bottom_bar_unselected_item_color))
                menuTitle.setTextColor(ContextCompat.getColor(this, R.color.dashboard_bottom_bar_unselected_item_color))
                menuTitle.visibility = View.GONE
            }
        }
    }

    /**
     * Code 5 and any unknown code return null, which makes setSelectionToBottomBarItem do nothing
     * for them.
     */
    private fun getViewGroupForBottomBarLayout(bottomBarSelectedOption: Int): ViewGroup? {

        when (bottomBarSelectedOption) {

            1 -> return applicationsLayoutInBottomBar

            2 -> return favoritesLayoutInBottomBar

            4 -> return settingsLayoutInBottomBar

            6 -> return recentlyVisitedLayoutInBottomBar

            3 -> return notificationLayoutInBottomBar

            else -> return null
        }
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findFragmentById(R.id.main_Content_Layout)

        // The visible fragment can consume back first. From any other tab, back goes to the
        // applications tab, and only on that tab does the default back handling run.
        if (currentFragment is ZCFragment && currentFragment.interceptBackPressed()) return
        if(bottomBarSelectedOption != 1){
            openApplicationsList()
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {

        // The current application is cleared before super.onResume, so it is already null when the
        // base class resumes.
        ZOHOCreator.currentApplication = null

        setDashboardTheme()

        super.onResume()
        // Brings the bar back after returning from another screen, with the 300 ms delay used in
        // toggleBottomBarVisibility.
        toggleBottomBarVisibility(true)

        if (MobileUtil.isBaihui(this)) {
            // For this variant the language is the system locale's language and country joined by
            // an underscore, e.g. "zh_CN"; otherwise only the stored device locale's language is
            // passed.
            MobileUtil.changeLang(Resources.getSystem().configuration.locale.language + "_" + Resources.getSystem().configuration.locale.country, this)
        } else {
            MobileUtil.changeLang(ZOHOCreator.deviceLocale.language, this)
        }

        // The options menu is rebuilt so it picks up the theme and language applied above.
        invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Forwards the call only when the dashboard fragment is the one found in the content
     * container; on any other tab it does nothing.
     */
    fun showLayoutForOfflineOrFailedEntriesIfEntryExists() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.main_Content_Layout)
        if (currentFragment is CreatorDashboardFragment) {
            currentFragment.showLayoutForOfflineOrFailedEntriesIfEntryExists()
        }
    }

    fun toggleBottomBarVisibility(shouldBottomBarBeVisible: Boolean) {
        if (shouldBottomBarBeVisible) {

            // Showing is delayed by 300 ms while hiding is immediate; a hide that happens within
            // that window is undone when the posted show runs.
            Handler().postDelayed({
                if (bottomBarLayout != null) {
                    bottomBarLayout!!.visibility = View.VISIBLE
                }
            }, 300)

            if (softKeyboardHandledLinearLayout != null) {
                // Clears the layout's keyboard flag so its show/hide tracking starts fresh once
                // the bar is back.
                softKeyboardHandledLinearLayout!!.setKeyboardShown(false)
            }

        } else {
            if (bottomBarLayout != null) {
                bottomBarLayout!!.visibility = View.GONE
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key, defaulting to 1, to re-highlight the tab after
        // recreation.
        outState.putInt("BOTTOM_BAR_SELECTED_OPTION", bottomBarSelectedOption)
    }

    /**
     * Offline and online mode toggles cause no change on this screen.
     */
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {

    }

    fun touchEventEmptyOnSpaceGridView() {
    }
}
