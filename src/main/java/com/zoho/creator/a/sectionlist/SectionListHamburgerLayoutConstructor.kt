/*
 * Builds and runs the navigation-drawer form of an application dashboard's section list.
 * constructLayoutUI binds the drawer views from the activity and colours the header by network and
 * dark mode. It also points the notification and settings entries at DashboardOptionsActivity and
 * registers a drawer listener that refreshes offline state. setOrRefreshData feeds sections to a
 * HamburgerListAdapterKt in the drawer's RecyclerView, and a component click closes the drawer and
 * calls loadComponent, which updates the view model, title and selection and then posts a fragment
 * replacement into fragment_place. constructLayoutUI must run before setOrRefreshData,
 * loadComponent or interceptBackPress, since those read the lateinit views it assigns.
 */
package com.zoho.creator.a.sectionlist

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.DashboardOptionsActivity
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomLinearLayoutManager
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCAppViewModelStoreOwners
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.isDarkModeApplied
import com.zoho.creator.ui.base.ZCBaseUtilKt.convertNotificationCountIconToLeft
import com.zoho.creator.ui.base.ZCBaseUtilKt.isDarkModeApplied
import com.zoho.creator.ui.base.ZCBaseUtilKt.setPropertiesToMenuIconView
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.theme.ui.ZCTheme
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel

/**
 * Drawer-based SectionListLayoutConstructor; zcApp supplies the app name, the theme colour and the
 * key for the app-scoped view model.
 */
open class SectionListHamburgerLayoutConstructor(
    activity: ZCBaseActivity,
    viewModel: ApplicationDashboardViewModel,
    zcApp: ZCApplication
) : SectionListLayoutConstructor(activity, viewModel) {

    /**
     * Holds the list last passed to setOrRefreshData; the adapter is built from it and
     * loadComponent resolves fragments against it, so it is empty until the first refresh.
     */
    private var sectionList: List<ZCSection> = emptyList()
    /**
     * Assigned in constructLayoutUI; the null-safe calls elsewhere make drawer open/close requests
     * do nothing before that.
     */
    private var mSlideHolder: DrawerLayout? = null
    /**
     * Reading this before constructLayoutUI assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var hamburgerListView: CustomRecyclerView

    private lateinit var noComponentsAvailableTxtView: ZCCustomTextView
    /**
     * onOfflineEntryDataUpdate returns at once while this is null.
     */
    private var actionBarNotificationTextView: ZCCustomTextView? = null
    private var actionBarTextView: ZCCustomTextView? = null
    /**
     * Set only by configureNotificationView, so it stays null when the notification layout is not
     * shown and updateNotificationCount then does nothing.
     */
    private var notificationCountView: ZCCustomTextView? = null
    private val zcApp = zcApp

    /**
     * Looks up every drawer view from the activity's layout, so the activity must already have its
     * content view with these ids set.
     */
    override fun constructLayoutUI() {
        mSlideHolder = activity.findViewById(R.id.startup_drawer_layout) as DrawerLayout
        val startupDrawerLayout: RelativeLayout = activity.findViewById(R.id.drawerHeaderLayout)
        val drawerTitleTextView: ZCCustomTextView = activity.findViewById(R.id.drawerTitleTextview)
        drawerTitleTextView.text = zcApp.appName
        mSlideHolder?.setScrimColor(0x4c000000)
        if (isShowNotificationLayout(activity)) {
            val notificationLayout =
                activity.findViewById<ConstraintLayout>(R.id.drawerNotificationListIconLayout)
            // The badge is moved before configureNotificationView styles the same layout.
            ZCBaseUtilKt.convertNotificationCountIconToLeft(notificationLayout)
            configureNotificationView(notificationLayout)
            notificationLayout.visibility = View.VISIBLE
        }
        // Header colour rule: online with dark mode gives the dark-mode drawable, online without
        // it gives the app theme colour, and offline gives a fixed colour;
        // onToggleOfflineAndOnlineSectionList repeats this rule, so both must change together.
        if (ZCBaseUtil.isNetworkAvailable(activity)) {
            if(activity.isDarkModeApplied()){
                startupDrawerLayout.background =
                    ZCBaseUtilKt.getDrawableWithDarkModeSupport(activity, 
                        R.color.dark_mode_black_color_code,
                        R.color.sixteen_percent_white
                    )
            }
            else{
                val themeColor =
                    ZCBaseUtil.getThemeColor(zcApp.themeColor, activity)
                startupDrawerLayout.background = ColorDrawable(themeColor)
            }
        } else {
            startupDrawerLayout.background = ColorDrawable(-0x1000000)
        }

        val offlineEntriesLayout =
            activity.findViewById<RelativeLayout>(R.id.offline_entries_layout_hamburger)
        // The offline entries row is set up by the base class; only its lookup is specific to the
        // drawer layout.
        super.configureOfflineEntriesLayout(offlineEntriesLayout)

        if (isShowSettingsLayout(activity)) {
            val settingsLayout =
                activity.findViewById<RelativeLayout>(R.id.footerLayout)
            settingsLayout.visibility = View.VISIBLE

            // View elevation exists only from API 21, so older devices skip it.
            if (Build.VERSION.SDK_INT >= 21) {
                settingsLayout.elevation = ZCBaseUtil.dpToPx(60, activity).toFloat()
            }
            val settingsIconTextView: ZCCustomTextView =
                activity.findViewById(R.id.settingsIconTextView)

            // The settings icon carries a new-feature badge until MobileUtil reports the offline
            // setup flow as notified.
            if (!MobileUtil.isOfflineSetupFlowNotified(activity)) {
                settingsIconTextView.setSupportForegroundDrawable(
                    ContextCompat.getDrawable(
                        activity,
                        R.drawable.dashboard_settings_new_feature_notification_drawable
                    ), Gravity.TOP or Gravity.RIGHT
                )
            }

            settingsLayout.setOnClickListener {
                // The badge is cleared 500 ms after the click, and only while the flow is still
                // reported as not notified.
                if (!MobileUtil.isOfflineSetupFlowNotified(activity)) {
                    settingsIconTextView.postDelayed({
                        settingsIconTextView.setSupportForegroundDrawable(
                            null, 0
                        )
                    }, 500)
                }
                // Settings opens DashboardOptionsActivity with LOAD_SCREEN 2, whereas the
                // notification icon passes 1.
                val dashboardIntent = Intent(activity, DashboardOptionsActivity::class.java)
                dashboardIntent.putExtra("FROM_COMPONENTS", true)
                dashboardIntent.putExtra(
                    "LOAD_SCREEN",
                    2
                )
                activity.startActivity(dashboardIntent)
            }
            // The current background is wrapped in a ripple first and then read back, so the
            // dark-mode tint lands on the ripple rather than on the old background.
            val settingsIconLayoutBg = settingsLayout.background
            settingsLayout.background =
                ZCBaseUtil.getRippleDrawable(settingsIconLayoutBg)
            val rippleDrawable = settingsLayout.background
            ZCBaseUtilKt.applyTintIfDarkMode(activity, rippleDrawable, R.color.sixteen_percent_white)

        }

        hamburgerListView =
            activity.findViewById(R.id.lstViewStratScreenHamburger)
        hamburgerListView.layoutManager =
            CustomLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)


        noComponentsAvailableTxtView = activity.findViewById(
            R.id.textview_to_display_no_components_available
        )

        val navigationDrawerLayout: RelativeLayout = activity.findViewById(
            R.id.navigationDrawerLayout
        )
        navigationDrawerLayout.background =
            ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(activity, 
                R.color.hamburger_drawer_bg,
                R.color.twelve_percent_white
            )
        // Slide, open and close each refresh the offline entry count when the offline layout is
        // shown; onDrawerSlide fires on every drag step, so one gesture can call
        // updateOfflineEntry many times.
        mSlideHolder?.setDrawerListener(object :DrawerLayout.DrawerListener{
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
         if (isShowOfflineLayout(activity)) {
                    viewModel.updateOfflineEntry()
                }
            }

            override fun onDrawerOpened(drawerView: View) {

                // Bringing the drawer panel to the front and then requesting layout keeps it drawn
                // above the content once fully open.
                navigationDrawerLayout.bringToFront()
                mSlideHolder?.requestLayout()
                // Open and close both re-sync the activity's offline/online mode with the current
                // network state.
                activity.toggleOfflineAndOnlineMode(false, ZCBaseUtil.isNetworkAvailable(activity))
                if (isShowOfflineLayout(activity)) {
                    viewModel.updateOfflineEntry()
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                activity.toggleOfflineAndOnlineMode(false, ZCBaseUtil.isNetworkAvailable(activity))
                if (isShowOfflineLayout(activity)) {
                    viewModel.updateOfflineEntry()
                }
            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        })
        val environmentConfigureLayout =
            activity.findViewById<EnvironmentConfigureLayout>(R.id.section_list_environment_configure_layout)
        // This view model is scoped to the activity and this application, so the environment
        // layout shares its state with other users of the same owner.
        val appViewModel =
            ZCAppViewModelStoreOwners.of(activity, zcApp)[ZCAppViewModel::class.java]

        environmentConfigureLayout.setViewModel(activity, appViewModel)
    }

    /**
     * Text is updated even when hidden; for example 3 shows "3", while 0 sets "0" and hides the
     * badge.
     */
    override fun updateNotificationCount(count: Int) {
        val notificationCountView = notificationCountView ?: return
        notificationCountView.text = count.toString()
        if (count == 0) {
            notificationCountView.visibility = View.GONE
        } else {
            notificationCountView.visibility = View.VISIBLE
        }
    }

    /**
     * Styles the drawer's notification icon, keeps its count view for later updates, and makes the
     * icon open the notification screen.
     */
    private fun configureNotificationView(drawerNotificationListIconLayout: ViewGroup) {
        val notificationMenuIconView = drawerNotificationListIconLayout.findViewById<ZCCustomTextView>(
            R.id.actionbar_menu_image
        )
        val notificationCountView = drawerNotificationListIconLayout.findViewById<ZCCustomTextView>(
            R.id.actionbar_notifcation_textview
        )
        // Stored so updateNotificationCount can reach the badge after setup.
        this.notificationCountView = notificationCountView
        notificationMenuIconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24F)

        // The initial count comes from the view model and falls back to 0 when it returns null.
        ZCBaseUtilKt.setPropertiesToMenuIconView(activity, drawerNotificationListIconLayout, activity.getString(
            R.string.icon_notification),viewModel.getNotificationCount() ?: 0,
            Color.WHITE,Color.WHITE,
            ContextCompat.getColor(activity,R.color.notification_icon_count_bg_color))

        // The badge starts hidden here; only a later updateNotificationCount with a non-zero count
        // shows it.
        notificationCountView.visibility = View.GONE
        val drawable = ShapeDrawable()
        drawable.shape = OvalShape()
        drawable.paint.color = Color.parseColor("#d6d6d6")
        // The oval ShapeDrawable acts as the ripple mask, and the layout's previous background
        // stays as the ripple content.
        drawerNotificationListIconLayout.background = RippleDrawable(
            ColorStateList.valueOf(Color.parseColor("#d6d6d6")),
            drawerNotificationListIconLayout.background, drawable
        )
        val padding = ZCBaseUtil.dp2px(5, activity)
        drawerNotificationListIconLayout.setPadding(padding, padding, padding, padding)
        drawerNotificationListIconLayout.setOnClickListener {
            val dashboardIntent = Intent(
                activity,
                DashboardOptionsActivity::class.java
            )
            dashboardIntent.putExtra(
                "LOAD_SCREEN",
                1
            )
            dashboardIntent.putExtra("FROM_COMPONENTS", true)
            activity.startActivity(dashboardIntent)
        }


    }
    /**
     * Sets the toolbar title from the loaded component's name (empty when none is loaded) and
     * turns the navigation slot into a drawer toggle; returning true reports the toolbar as
     * configured.
     */
    override fun internalConfigureToolbar(toolbar: CustomSupportToolbar): Boolean {
        val option = 0
        val applicationTitle = viewModel.loadedComponentReference?.componentName ?: ""

        ZCBaseUtil.setTitleBarFromTheme(activity, mToolbar, option, applicationTitle);
        actionBarTextView = mToolbar?.findViewById(R.id.actionBarTitle)
        val mSlideHolder: DrawerLayout = activity.findViewById(R.id.startup_drawer_layout);
        val navigationLayout: LinearLayout =
            toolbar.findViewById(R.id.navigationLayout)
        val navigationIcon: ZCCustomTextView =
            toolbar.findViewById(R.id.navigationIcon)
        navigationLayout.visibility = View.VISIBLE

        val themeColor =
            ZCBaseUtilKt.getThemeColorForMenuIcon(activity,zcApp.themeColor)
        val menuIconThemeColor = ZCTheme.getMenuIconColor(activity)
        // A theme menu colour starting with "#" is parsed and used, as in "#FF0000"; any other
        // value falls back to the app's menu-icon theme colour.
        val menuIconColor = if (menuIconThemeColor.startsWith("#")) Color.parseColor(menuIconThemeColor)
        else themeColor
        navigationIcon.setText(activity.resources.getString(R.string.icon_humberger))
        navigationIcon.setTextColor(menuIconColor)

        // Opening the drawer also hides the soft keyboard when a view has focus, so the keyboard
        // does not cover the drawer.
        navigationLayout.setOnClickListener { v: View? ->
            mSlideHolder.openDrawer(GravityCompat.START)

            actionsToExecuteWhenDrawerOpened()
            if (activity.getCurrentFocus() != null) {
                val inputManager = activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus()!!.getWindowToken(),
                    0
                )
            }
        }
        return true
    }

    /**
     * The first call creates and attaches the adapter; later calls swap its list and notify it, so
     * the RecyclerView keeps one adapter instance.
     */
    override fun setOrRefreshData(sectionList: List<ZCSection>, shouldRefresh: Boolean) {

        // Must be assigned before getAdapterForHamburgerDrawer, which builds the new adapter from
        // this field.
        this.sectionList = sectionList
       var hamburgerListAdapter: HamburgerListAdapterKt? =
            hamburgerListView.getAdapter() as HamburgerListAdapterKt?
        if (hamburgerListAdapter == null) {
            hamburgerListAdapter = getAdapterForHamburgerDrawer()
            hamburgerListView.setAdapter(hamburgerListAdapter)
        } else {
            hamburgerListAdapter.setSectionList(sectionList)
            hamburgerListAdapter.notifyDataSetChanged()
        }

        // With no sections, any shown fragment is removed, the title reverts to the app name, the
        // empty message is shown and the drawer selection is cleared.
        if (sectionList.isEmpty()) {
            val fragment =
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place)
            if (fragment != null) {
                val transaction =
                    activity.getSupportFragmentManager().beginTransaction()
                transaction.remove(fragment)
                transaction.commit()
            }

            actionBarTextView?.setText(zcApp.getAppName())

            noComponentsAvailableTxtView.setText(
                activity.getResources()
                    .getString(R.string.sectionlist_nocomponents)
            )
            noComponentsAvailableTxtView.setVisibility(View.VISIBLE)

            hamburgerListAdapter.setSelectedComponentLinkName("")
            hamburgerListAdapter.notifyDataSetChanged()
        } else {
            noComponentsAvailableTxtView.setVisibility(View.GONE)
        }

    }


    /**
     * Click callbacks close the drawer through a Handler bound to the current thread's looper, so
     * the close runs after the click has been handled.
     */
    private fun getAdapterForHamburgerDrawer(): HamburgerListAdapterKt {
        val hamburgerListAdapter =
            HamburgerListAdapterKt(
                activity,
                sectionList
            )
        hamburgerListAdapter.setOnItemClickListener(object : HamburgerListAdapterKt.OnItemClickListener {
            override fun onSectionClick(selectedSection: ZCSection) {
                val handler = Handler()
                handler.post(Runnable {
                    mSlideHolder?.closeDrawer(GravityCompat.START)
                })

            }


            // Unlike onSectionClick, which only closes the drawer, an item click also loads the
            // chosen component.
            override fun onItemClick(selectedSection: ZCSection, zcComponent: ZCComponent) {
                val handler = Handler()
                handler.post(Runnable {
                    mSlideHolder?.closeDrawer(GravityCompat.START)
                })

                loadComponent(zcComponent, false)
            }
        })
        return hamburgerListAdapter
    }


    /**
     * The title, selection and view-model updates happen at once, but the fragment swap is posted
     * to the main looper and so runs after the current call.
     */
    override fun loadComponent(zcComponent: ZCComponent, isFragmentRecreated: Boolean) {
        val loadedComponentReference = viewModel.loadedComponentReference
        // Captured before onOpeningComponent runs, so the comparison uses the component that was
        // loaded before this call.
        val sameComponent = loadedComponentReference?.componentLinkName == zcComponent.componentLinkName


        noComponentsAvailableTxtView.visibility = View.GONE
        resetActionBarTitle()

        actionBarTextView?.setText(zcComponent.getCustomTitle())
        viewModel.onOpeningComponent(zcComponent, true)
        val adapter = hamburgerListView.getAdapter() as HamburgerListAdapterKt?
        adapter?.setSelectedComponentLinkName(zcComponent.componentLinkName)
        adapter?.notifyDataSetChanged()

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(Runnable {
            val fragment = ApplicationDashboardUtil
                .getFragmentForComponent(sectionList, zcComponent, null,
                    false)
            // With no fragment for the component, nothing is replaced, though the title and drawer
            // selection have already changed.
            if (fragment == null) {
                return@Runnable
            }
            val existingLoadedFragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_place)
            // Skips the swap when a recreated screen reopens the same component and fragment_place
            // still holds a fragment; for example, after recreation with link name "x" loaded and
            // requested again, the restored fragment is kept.
            if (isFragmentRecreated && sameComponent && existingLoadedFragment != null) {
                return@Runnable
            }
            val transaction =
                activity.getSupportFragmentManager().beginTransaction()
            transaction.replace(R.id.fragment_place, fragment)
            // commitAllowingStateLoss lets the posted swap still commit if the activity state was
            // saved before the runnable ran.
            transaction.commitAllowingStateLoss()
        })
    }

    /**
     * A null model hides the badge; otherwise the badge shows recordsCount, with the
     * failed-entries background when isFailedEntries is set and the offline background otherwise.
     */
    override fun onOfflineEntryDataUpdate(offlineBatchDataModel: ApplicationDashboardViewModel.OfflineEntryDataModel?) {
        val notificationTextView = actionBarNotificationTextView ?: return
        if (offlineBatchDataModel != null) {
            notificationTextView.visibility = View.VISIBLE
            if (offlineBatchDataModel.isFailedEntries) {
                notificationTextView.background =
                    ContextCompat.getDrawable(activity, R.drawable.bg_falied_entries_batch_icon)
            } else {
                notificationTextView.background =
                    ContextCompat.getDrawable(activity, R.drawable.bg_offline_batch_icon)
            }
            notificationTextView.text = offlineBatchDataModel.recordsCount.toString()
        } else {
            notificationTextView.visibility = View.GONE
        }
    }

    /**
     * Returns true when the back press is consumed here; false lets the activity handle it.
     */
    override fun interceptBackPress(): Boolean {
        val mainParentFragment = activity.
        getSupportFragmentManager()
            .findFragmentById(R.id.fragment_place)
        if (mSlideHolder?.isDrawerOpen(GravityCompat.START) == true) {
            if (activity.getCurrentFocus() != null) {
                val inputManager = activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus()!!.getWindowToken(),
                    0
                )
            }
            // When the drawer is open, a ZCFragment in fragment_place receives the back press; any
            // other fragment leads to the drawer closing 150 ms later.
            if (mainParentFragment is ZCFragment) {
                (mainParentFragment as ZCFragment).interceptBackPressed()
            } else {
                Handler().postDelayed(Runnable {
                    mSlideHolder?.closeDrawer(GravityCompat.START)
                }, 150)
            }
        } else {
            val componentOnTheVeryBegining = viewModel.toLoadInitialComponent
            val loadedComponent = viewModel.loadedComponentReference
            // With the drawer closed and navigation-before-exit enabled, back first returns to the
            // initial component; for example, initial "a" with "b" loaded loads "a" and consumes
            // the press, and the next press goes to the fragment.
            return if (viewModel.shouldNavigateToFirstComponentBeforeExit && componentOnTheVeryBegining != null && loadedComponent != null &&
                componentOnTheVeryBegining.componentLinkName != loadedComponent.componentLinkName
            ) {
                loadComponent(componentOnTheVeryBegining, false)
                true
            } else {
                mainParentFragment is ZCFragment && mainParentFragment.interceptBackPressed()
            }
        }
        // Reached only from the drawer-open branch, so back is always consumed while the drawer is
        // open.
        return true
    }
    /**
     * After the base handling, re-applies the header colour rule used in constructLayoutUI for the
     * new online state.
     */
    override fun onToggleOfflineAndOnlineSectionList(isOnline: Boolean) {
        super.onToggleOfflineAndOnlineSectionList(isOnline)
        val startupDrawerLayout: RelativeLayout = activity.findViewById(R.id.drawerHeaderLayout)
        if (isOnline) {
            if (activity.isDarkModeApplied()) {
                startupDrawerLayout.background =
                    ZCBaseUtilKt.getDrawableWithDarkModeSupport(activity, 
                        R.color.dark_mode_black_color_code,
                        R.color.sixteen_percent_white
                    )
            } else {
                val themeColor = ZCBaseUtil.getThemeColor(zcApp.themeColor, activity)
                startupDrawerLayout.background = ColorDrawable(themeColor)
            }
        } else {
            startupDrawerLayout.background = ColorDrawable(-0x1000000)
        }
    }
    private fun actionsToExecuteWhenDrawerOpened() {
        activity.getSupportFragmentManager()
            .findFragmentById(R.id.fragment_place)
    }

    /**
     * Looks the view up again on each call, returning the same layout that constructLayoutUI binds
     * to the app view model.
     */
    override fun getEnvironmentConfigureLayout(): EnvironmentConfigureLayout {
        return activity.findViewById<EnvironmentConfigureLayout>(R.id.section_list_environment_configure_layout)
    }
}
