/*
 * Builds and drives a bottom tab bar for an app dashboard. Section data is flattened into a
 * component list, and one tab is inflated per component, up to four; with more than four
 * components the fourth tab becomes a "more" tab. Tapping a tab swaps that component's fragment
 * into the main container. constructLayoutUI must run first, because it binds the lateinit views
 * that setOrRefreshData and reBuildUI use. The selected tab index is shared between each rebuild
 * and every tab's click listener.
 */
package com.zoho.creator.a.sectionlist

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * zcApp supplies the app name shown when there are no components and the theme colour used to
 * highlight the selected tab.
 */
class SectionListBottomBarWithoutScrollConstructor(activity: ZCBaseActivity, 
                                                   viewModel: ApplicationDashboardViewModel, 
                                                   private val zcApp: ZCApplication) : SectionListLayoutConstructor(activity, viewModel)
{
    /**
     * Kept so loadComponent can build a fragment from it; it stays null until setSectionList runs.
     */
    private var sectionList: List<ZCSection>? = null

    private lateinit var fragmentContainer: FrameLayout
    
    private lateinit var bottomBarContainer: LinearLayout
    
    private lateinit var linearLayoutForTabMenu: LinearLayout
    
    private lateinit var noComponentsAvailableTxtView: ZCCustomTextView
    
    /**
     * Flattened components, cleared and refilled on every setSectionList call; tab index i shows
     * component i, except for the "more" tab.
     */
    private val zcComponents: MutableList<ZCComponent> = ArrayList()
    
    /**
     * Child index of the highlighted tab inside linearLayoutForTabMenu; reBuildUI resets it to 0
     * to match the first tab it highlights.
     */
    private var tabBarSelectionPosition: Int = 0

    /**
     * Every view is first made visible and the message hidden, then one case hides what does not
     * apply: zero components shows the message, one component hides the bar, and otherwise the
     * tabs are rebuilt only when their count differs from the component count.
     */
    override fun setOrRefreshData(sectionList: List<ZCSection>, isRefreshing: Boolean) {
        setSectionList(sectionList);
        bottomBarContainer.setVisibility(View.VISIBLE);
        linearLayoutForTabMenu.visibility = View.VISIBLE;
        fragmentContainer.visibility = View.VISIBLE;
        noComponentsAvailableTxtView.setVisibility(View.GONE)
        if (zcComponents.size <= 0) {
            linearLayoutForTabMenu.visibility = View.GONE;
            fragmentContainer.visibility = View.GONE;
            (activity.findViewById(R.id.actionBarTitle) as TextView).setText(zcApp.getAppName());
            noComponentsAvailableTxtView.setText(activity.getResources().getString(R.string.sectionlist_nocomponents));
            noComponentsAvailableTxtView.setVisibility(View.VISIBLE)
        } else if (zcComponents.size == 1) {
            bottomBarContainer.setVisibility(View.GONE); //To Hide BottomBar when single component
            linearLayoutForTabMenu.visibility = View.GONE;
        } else if (linearLayoutForTabMenu.childCount != zcComponents.size) {
            reBuildUI();
        }
    }

    /**
     * Returns true to consume the back press only when the view model asks to return to the first
     * component and the loaded component's link name differs from the initial one; either
     * reference being null lets the caller handle back normally.
     */
    override fun interceptBackPress(): Boolean {
        val toLoadInitialComponent = viewModel.toLoadInitialComponent
        val loadedComponentReference = viewModel.loadedComponentReference

        if (viewModel.shouldNavigateToFirstComponentBeforeExit &&
            toLoadInitialComponent != null &&
            loadedComponentReference != null &&
            toLoadInitialComponent.componentLinkName != loadedComponentReference.componentLinkName
        ) {
            loadComponent(toLoadInitialComponent, false)
            return true
        }
        return false
    }

    /**
     * The list must be non-null: the !! call throws otherwise, and it does so after zcComponents
     * has already been cleared.
     */
    fun setSectionList(sectionList: List<ZCSection>?){
        this.sectionList = sectionList;
        zcComponents.clear();
        ApplicationDashboardUtil.fillAllComponentsFromSectionList(zcComponents, sectionList!!);
    }
    /**
     * Binds the container, bar, tab row and empty-state views from the activity layout; later
     * calls rely on these lateinit fields being set here.
     */
    override fun constructLayoutUI() {
        fragmentContainer = activity.findViewById(R.id.fragment_place) as FrameLayout
        bottomBarContainer = activity.findViewById(R.id.bottomBarContainer) as LinearLayout
        linearLayoutForTabMenu = bottomBarContainer.findViewById(R.id.layoutForTabMenuStartScreen) as LinearLayout
        noComponentsAvailableTxtView = activity.findViewById(R.id.textview_to_display_no_components_available) as ZCCustomTextView

        // Elevation is given in dp and converted to pixels, for example 15 × 2.0 density = 30 px;
        // elevation and outline providers are API 21 features, hence the version guard.
        val dip = activity.resources.displayMetrics.density
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomBarContainer.elevation = 15 * dip
            bottomBarContainer.outlineProvider = ViewOutlineProvider.BOUNDS
        }
        reBuildUI()
    }

    /**
     * The value -1 in additionalItemInBottombar means there is no "more" tab. For example, with
     * six components and a 1080 px display, tabCount becomes 4 and each tab gets 270 px. Tabs 0–2
     * show components and tab 3 shows "more". With three components each tab gets 360 px.
     */
    protected fun reBuildUI() {
        val display = activity.windowManager.defaultDisplay
        var additionalItemInBottombar = -1
        var tabCount = zcComponents.size
        if (tabCount > 4) {
            additionalItemInBottombar = 4
            tabCount = additionalItemInBottombar
        }
        // Integer division leaves any remainder unused; for example, 1000 px across 3 tabs gives
        // 333 px each, so 1 px is left over.
        val widthList = IntArray(tabCount)
        for (i in 0 until tabCount) {
            widthList[i] = display.width / tabCount
        }
        val inflater = activity.getLayoutInflater()
        // Old tabs are dropped so the child indexes used by the click listeners line up with the
        // new tab order.
        linearLayoutForTabMenu.removeAllViews()
        tabBarSelectionPosition = 0
        val titleColor = ZCBaseUtil.getThemeColor(zcApp.getThemeColor(), activity)
        for (index in 0 until tabCount) {
            // Inflated with no parent, so the layout params are set explicitly below before the
            // tab is added.
            val singleTabLayout = inflater.inflate(R.layout.layout_for_single_tab_menu, null) as LinearLayout

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                singleTabLayout.background = ContextCompat.getDrawable(activity, R.drawable.bottom_bar_ripple_background)
            } else {
                singleTabLayout.background =ContextCompat.getDrawable(activity, R.drawable.bottom_bar_selector_background)
            }

            val tabMenuViewHolder = BottomBarViewHolder(singleTabLayout)
            if (index == 0) {
                tabMenuViewHolder.setSelected(true, titleColor)
            }

            singleTabLayout.layoutParams = LinearLayout.LayoutParams(widthList[index], ViewGroup.LayoutParams.MATCH_PARENT)
            if (index == tabCount - 1 && additionalItemInBottombar > 0) {//For more
                tabMenuViewHolder.nameTextView.setText(activity.resources.getString(R.string.ui_label_more) + " ")
                tabMenuViewHolder.iconTextView.setVisibility(View.VISIBLE)
                tabMenuViewHolder.iconTextView.setText(activity.resources.getString(R.string.icon_more_components))
            } else {
                tabMenuViewHolder.nameTextView.setText(zcComponents[index].getComponentName())
                tabMenuViewHolder.nameTextView.setVisibility(View.VISIBLE)
                ApplicationDashboardUtil.setSectionOrComponentIconInTextView(activity, zcComponents[index], tabMenuViewHolder.iconTextView)
            }
            // The tag stores the view holder so a click listener can reach the previously selected
            // tab's holder by its child index.
            singleTabLayout.setTag(tabMenuViewHolder)
            linearLayoutForTabMenu.addView(singleTabLayout);

            // Read-only copies freeze the values the click listener compares against when it runs
            // later.
            val finalTabCount = tabCount
            val finalAdditionalItemInBottombar = additionalItemInBottombar
            // A click removes the highlight from the tab at the stored index, highlights this tab,
            // records its index, then opens either the more option or this tab's component.
            singleTabLayout.setOnClickListener(View.OnClickListener { view ->
                val selectedViewHolder = linearLayoutForTabMenu.getChildAt(tabBarSelectionPosition).getTag() as BottomBarViewHolder
                selectedViewHolder.setSelected(false, titleColor)
                tabMenuViewHolder.setSelected(true, titleColor)
                tabBarSelectionPosition = linearLayoutForTabMenu.indexOfChild(view)
                if (index == finalTabCount - 1 && finalAdditionalItemInBottombar > 0) {//To launch moreoption fragment
                    loadMoreOptionFragment()
                } else {
                    loadComponent(zcComponents[index], false)
                }
            })
        }
    }

    private fun loadMoreOptionFragment() {
    }

    /**
     * The view model is told about the component at once, while the fragment swap is posted to the
     * main looper. If no fragment is returned for the component, the post returns without changing
     * the container.
     */
    override fun loadComponent(selectedComponent: ZCComponent, toRefreshComponent: Boolean) {
        viewModel.onOpeningComponent(selectedComponent, true)

        Handler(Looper.getMainLooper()).post(Runnable {
            val componentFragment = ApplicationDashboardUtil.getFragmentForComponent(sectionList!!, selectedComponent, null,
                false) ?: return@Runnable

            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_place, componentFragment)

            // The transaction runs immediately rather than being queued, and it does not throw if
            // the activity state has already been saved.
            transaction.commitNowAllowingStateLoss()
        })
    }

    /**
     * Caches a tab's name, icon and image views plus its context. setSelected switches between the
     * theme colour with the larger size and the default bar colours with the normal size.
     */
    private class BottomBarViewHolder(parentLayout: LinearLayout) {
        val nameTextView: TextView
        val iconTextView: ZCCustomTextView
        private val imgView: ZCCustomTextView
        private val context: Context
        fun setSelected(isSelected: Boolean, titleColor: Int) {
            if (isSelected) {
                nameTextView.setTextColor(titleColor)
                imgView.setTextColor(titleColor)
                iconTextView.setTextColor(titleColor)
                // getDimension returns pixels, so the size is applied in pixel units; otherwise
                // the already-scaled value would be scaled again.
                nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.seleceted_bottom_bar_textsize))
            } else {
                nameTextView.setTextColor(ContextCompat.getColor(context,R.color.bottom_bar_text_color))
                imgView.setTextColor(ContextCompat.getColor(context,R.color.bottom_bar_text_icon_color_))
                iconTextView.setTextColor(ContextCompat.getColor(context, R.color.bottom_bar_text_icon_color_))
                nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.bottom_bar_textsize))
            }
        }

        init {
            nameTextView = parentLayout.findViewById(R.id.textViewSec1) as TextView
            iconTextView = parentLayout.findViewById(R.id.textViewSecIcon) as ZCCustomTextView
            imgView = parentLayout.findViewById(R.id.imgViewSec1) as ZCCustomTextView
            context = parentLayout.context
        }
    }

}
