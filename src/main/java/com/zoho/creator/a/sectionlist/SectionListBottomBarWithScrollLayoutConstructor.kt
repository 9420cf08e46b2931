/*
 * Builds a dashboard layout that lists an app's visible components in a horizontally scrolling bar
 * at the bottom and shows the chosen component as a fragment in the container above it.
 * constructLayoutUI must run first, because it binds the lateinit views that setOrRefreshData,
 * loadComponent and showOrHideBottomBar use. setOrRefreshData counts the visible components and
 * picks one of three states: none (message shown, fragment removed), exactly one (bar hidden), or
 * several (adapter filled). Bar clicks and loadComponent both lead to loadComponentInternal, which
 * marks the selection, sets the title, informs the view model and posts a fragment replacement.
 * isBottomBarCanShow carries the chosen state over to showOrHideBottomBar.
 */
package com.zoho.creator.a.sectionlist

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.OnClickListener
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.ZCAppViewModelStoreOwners
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel
import com.zoho.creator.ui.form.FormFragment

/**
 * zcApp supplies the layout type, the app name, the view-model store owner and the adapter's data
 * context.
 */
class SectionListBottomBarWithScrollLayoutConstructor(activity: ZCBaseActivity, viewModel: ApplicationDashboardViewModel, private val zcApp: ZCApplication) :
        SectionListLayoutConstructor(activity, viewModel) {

    private lateinit var linearLayoutForBottomBar: LinearLayout
    private lateinit var bottomBarContainer: LinearLayout
    private lateinit var recyclerView: CustomRecyclerView
    private lateinit var fragmentContainer: FrameLayout
    private var actionBarTextView: ZCCustomTextView? = null
    private lateinit var offlineEntriesLayout: RelativeLayout
    private lateinit var noComponentsAvailableTxtView : ZCCustomTextView
    /**
     * Kept so the fragment lookup posted by loadComponentInternal searches the list from the
     * latest refresh.
     */
    private var sectionList: List<ZCSection> = emptyList()
    /**
     * Set to false by setOrRefreshData when there are zero or one visible components, so
     * showOrHideBottomBar cannot bring the bar back in those states.
     */
    private var isBottomBarCanShow = true


    override fun constructLayoutUI() {
        fragmentContainer = activity.findViewById(R.id.fragment_place)
        bottomBarContainer = activity.findViewById<LinearLayout>(R.id.bottomBarContainer)
        linearLayoutForBottomBar = bottomBarContainer.findViewById<LinearLayout>(R.id.containerscrollViewBottomBar)
        offlineEntriesLayout = activity.findViewById(R.id.offline_entries_layout_for_bottom_bar_layout)
        recyclerView = bottomBarContainer.findViewById<CustomRecyclerView>(R.id.bottom_bar_recycler_view)
        noComponentsAvailableTxtView = activity.findViewById(R.id.textview_to_display_no_components_available)
        // Density converts dp to pixels, so at a density of 2.0 the elevation of 15 becomes 30 px.
        val scale = activity.resources.displayMetrics.density
        // Elevation and outline providers exist only from API 21, so older devices get a flat bar.
        if(Build.VERSION.SDK_INT >= 21) {
            bottomBarContainer.elevation = 15 * scale
            bottomBarContainer.outlineProvider = android.view.ViewOutlineProvider.BOUNDS
        }
        linearLayoutForBottomBar.background  = ZCBaseUtilKt.getDrawableWithDarkModeSupport(activity, R.color.sectionlist_bottombar_bottombar_bg_color,R.color.twelve_percent_white)
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager


        // Only layout type 3 raises the offline-entries layout, by 3 dp.
        if (zcApp.sectionListLayoutType == 3) {
            if (Build.VERSION.SDK_INT >= 21) {
                offlineEntriesLayout.elevation = 3 * scale
            }
        }
        val environmentConfigureLayout = bottomBarContainer.findViewById<com.zoho.creator.ui.base.EnvironmentConfigureLayout>(R.id.environment_configure_layout_for_bottom_bar)
        environmentConfigureLayout.setViewModel(activity, ZCAppViewModelStoreOwners.of(activity, zcApp).get(ZCAppViewModel::class.java))
        // Runs after offlineEntriesLayout has been bound above, because the base class is handed
        // that view.
        super.configureOfflineEntriesLayout(offlineEntriesLayout)
    }



    override fun internalConfigureToolbar(toolbar: CustomSupportToolbar): Boolean {
        // The title view is looked up in mToolbar; if it is not found, actionBarTextView stays
        // null and later title writes are skipped through safe calls.
        actionBarTextView = mToolbar?.findViewById<ZCCustomTextView>(R.id.actionBarTitle)
        return super.internalConfigureToolbar(toolbar)
    }

    override fun onOfflineEntryDataUpdate(model: ApplicationDashboardViewModel.OfflineEntryDataModel?) {
        // unused for now
        return
    }



    override fun setOrRefreshData(sectionList: List<ZCSection>, hasChanged: Boolean) {
        this.sectionList = sectionList
        val scale = activity.resources.displayMetrics.density
        var allComponentReference : ZCComponent? = null
        var hasNoVisibleComponent = true
        // Stops early: allComponentReference ends non-null only when exactly one visible component
        // exists. For example, with a hidden section and a shown section holding hidden x and
        // visible y, the result is y; if that section also held a visible z, finding z resets the
        // reference to null and leaves both loops.
        loop@ for (section in sectionList) {
            if (section.isHidden) {
                continue
            }
            for (component in section.componentsWithSameInstance) {
                if(!component.isComponentHidden) {
                    if (allComponentReference != null) {
                        allComponentReference = null
                        break@loop
                    } else {
                        allComponentReference = component
                        hasNoVisibleComponent = false
                    }
                }

            }
        }

        // Everything is made visible first so that a previous empty or single-component state does
        // not linger after new data arrives.
        bottomBarContainer.visibility = View.VISIBLE
        linearLayoutForBottomBar.visibility = View.VISIBLE
        fragmentContainer.visibility = View.VISIBLE
        noComponentsAvailableTxtView.visibility = View.GONE

        isBottomBarCanShow = true
        if(hasNoVisibleComponent) {

            linearLayoutForBottomBar.visibility = View.GONE
            fragmentContainer.visibility = View.GONE
            // Drops any component fragment that is still shown, since nothing visible remains to
            // display.
            removeFragment()
            actionBarTextView?.text = zcApp.appName
            noComponentsAvailableTxtView.text = activity.resources.getString(R.string.sectionlist_nocomponents)
            noComponentsAvailableTxtView.visibility = View.VISIBLE

            isBottomBarCanShow = false


        } else if(allComponentReference != null) {
            // Only a single visible component, so no bottom bar is needed
            linearLayoutForBottomBar.visibility = View.GONE
            isBottomBarCanShow = false
            // Adding 0.5 before truncation rounds to the nearest pixel: at density 3.0, 40 * 3 +
            // 0.5 = 120.5 becomes 120 px.
            offlineEntriesLayout.layoutParams.height = (40 * scale + 0.5).toInt()
        } else {
            val allComponents = mutableListOf<ZCComponent>()
            ApplicationDashboardUtil.fillAllComponentsFromSectionList(allComponents, this.sectionList)
            // An existing adapter is reused and given the new items, so its selectedIndexUniqueKey
            // survives a refresh; only the first refresh creates one.
            val adapter = recyclerView.adapter as BottomBarWithScrollingLayoutAdapter<ZCComponent>?
            if (adapter != null) {
                adapter.setItemsForAdapter(allComponents)
                adapter.notifyDataSetChanged()
            } else {
                val adapterForComponents = getAdapterForComponents(allComponents)
                recyclerView.adapter = adapterForComponents
            }
        }
    }

    private fun getAdapterForComponents(
            listItem: MutableList<ZCComponent>
    ): BottomBarWithScrollingLayoutAdapter<ZCComponent> {
        val adapter = BottomBarWithScrollingLayoutAdapter(
                activity,
                zcApp,
                listItem
        )
        adapter.setOnItemClickListener(object: BottomBarWithScrollingLayoutAdapter.OnItemClickListener<ZCComponent> {
            override fun onItemClick(item: ZCComponent) {
                // Tapping the item that is already selected does nothing; items are matched by
                // componentLinkName.
                if(item.componentLinkName == adapter.selectedIndexUniqueKey) {
                    return
                }
                val fragmentByID = activity.supportFragmentManager.findFragmentById(R.id.fragment_place)
                val currentComponentInBottombar = ZOHOCreator.currentComponent
                // A form that asks for confirmation before exit gets a dialog first. OK clears
                // that flag so the form will not ask again, then loads the tapped item; Cancel
                // only closes the dialog and leaves the form open.
                if(currentComponentInBottombar?.type == ZCComponentType.FORM && fragmentByID is FormFragment && fragmentByID.isExitFormWithAlert) {
                    val message = activity.resources.getString(R.string.form_message_exitform_in_bottombar)
                    val alertDialog: AlertDialog = com.zoho.creator.ui.base.ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "", message, activity.resources.getString(R.string.ui_label_ok))
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    alertDialog.setCancelable(false)
                    val okButton = com.zoho.creator.ui.base.ZCBaseUtil.getAlertDialogButton(alertDialog, AlertDialog.BUTTON_POSITIVE)
                    okButton.setOnClickListener(OnClickListener {
                        (fragmentByID as FormFragment).isExitFormWithAlert = false
                        loadComponentInternal(item)
                        alertDialog.dismiss()
                    })
                    val cancelButton = com.zoho.creator.ui.base.ZCBaseUtil.getAlertDialogButton(alertDialog, AlertDialog.BUTTON_NEGATIVE)
                    cancelButton.setOnClickListener(OnClickListener {
                        alertDialog.dismiss()
                    })
                } else {
                    // Called without an index, so the default -1 skips scrolling, because the
                    // tapped item is already on screen.
                    loadComponentInternal(item)
                }
                return
            }
        })
        return adapter
    }



    override fun loadComponent(zcComponent: ZCComponent,isFromZcResult: Boolean) {
        val adapter = recyclerView.adapter as BottomBarWithScrollingLayoutAdapter<ZCComponent>?
        val index = if (adapter == null) -1 else adapter.getItemPosition(zcComponent.componentLinkName)
        loadComponentInternal(zcComponent, index, isFromZcResult)
    }

    private fun loadComponentInternal(component: ZCComponent, index: Int = -1, hasComeToPageFromResult: Boolean = false) {
        // Read before onOpeningComponent runs, so the comparison uses the reference as it stood
        // when this call began.
        val previousComponent = viewModel.loadedComponentReference
        val isNavigatingToActiveComponentPage = previousComponent?.componentLinkName == component.componentLinkName
        resetActionBarTitle()
        actionBarTextView?.text =  component.getCustomTitle()
        viewModel.onOpeningComponent(component, true)
        val adapter = recyclerView.adapter as BottomBarWithScrollingLayoutAdapter<ZCComponent>?
        adapter?.selectedIndexUniqueKey = component.componentLinkName
        // A full refresh redraws the bar so the highlight moves to the new selection.
        adapter?.notifyDataSetChanged()
        if (index != -1) {
            // Posted to the view so the scroll runs after the pending adapter refresh rather than
            // against the old layout.
            recyclerView.post(Runnable {
                recyclerView.scrollToPosition(index)
            })

        }

        // Fragment creation is queued on the main looper, so it runs after the current message
        // finishes; if no fragment is found for the component, nothing is replaced.
        Handler(Looper.getMainLooper()).post {
            val fragment = ApplicationDashboardUtil.getFragmentForComponent(
                sectionList,
                component,
                null,
                false
            )
            if(fragment == null) {
                return@post
            }
            val fragmentById = activity.supportFragmentManager.findFragmentById(R.id.fragment_place)
            // Keep the existing fragment when coming back from a result to the component that is already shown.
            if (!hasComeToPageFromResult || !isNavigatingToActiveComponentPage || fragmentById == null) {
                val transaction = activity.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fragment_place, fragment)
                // Commits at once and does not throw if the activity state has already been saved.
                transaction.commitNowAllowingStateLoss()
            }
        }
    }

    private fun removeFragment() {
        // Returns when the container is empty, so no empty transaction is committed.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place) ?: return
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.remove(fragment)
        transaction.commitNowAllowingStateLoss()
    }

    /**
     * Returns true when it has handled the back press itself, and false to let the caller proceed.
     */
    override fun interceptBackPress(): Boolean {
        val firstComponentInJourneyList = viewModel.toLoadInitialComponent
        val activeComponent = viewModel.loadedComponentReference
        // Back passes through when the feature is off, when there is no initial or loaded
        // component, or when the initial component is already the one shown.
        if (!viewModel.shouldNavigateToFirstComponentBeforeExit || firstComponentInJourneyList == null
                || activeComponent == null || firstComponentInJourneyList.componentLinkName == activeComponent.componentLinkName) {
            return false
        }
        // Another component is loaded, so back navigation goes to the initial component first
        loadComponent(firstComponentInJourneyList,false)
        return true
    }

    override fun getEnvironmentConfigureLayout(): com.zoho.creator.ui.base.EnvironmentConfigureLayout {
        // The view is looked up again on each call, within the bottom-bar container bound by
        // constructLayoutUI.
        return bottomBarContainer.findViewById<com.zoho.creator.ui.base.EnvironmentConfigureLayout>(R.id.environment_configure_layout_for_bottom_bar)
    }

    /**
     * Hiding always applies, while showing is ignored when the last data refresh chose a state
     * without a bar.
     */
    fun showOrHideBottomBar(shouldShow: Boolean) {
        if (shouldShow) {
            // Shown only when the current data allows a bottom bar
            if (isBottomBarCanShow) {
                bottomBarContainer.visibility = View.VISIBLE
            }

            return
        }
        bottomBarContainer.visibility = View.GONE
    }
}
