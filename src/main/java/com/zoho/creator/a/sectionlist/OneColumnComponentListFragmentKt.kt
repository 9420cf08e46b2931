/*
 * Shows an app's sections as a one-column list of their components, taking the section list,
 * search string and queued calls from a dashboard view model scoped to the host activity.
 * onViewCreated binds the views, swipe-to-refresh and toolbar search, then replays any section
 * list, pending component load or pending error already held by the view model. setSectionList
 * rebuilds a filtered data set and either builds an adapter for the current layout type or pushes
 * the new data into the existing one. The isMenuShouldShown flag, read back in
 * onPrepareOptionsMenu after each invalidateOptionsMenu, controls whether the search menu item is
 * visible. handleError replaces the list with an error or message view, or queues the error in the
 * view model when the views are not bound yet.
 */
package com.zoho.creator.a.sectionlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.view.iterator
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.CreatorDashboardFragment
import com.zoho.creator.a.CustomToolbarUtil
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.a.viewmodel.WorkAppDashboardViewModel
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCAppViewModelStoreOwners
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.observerOnce
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel

class OneColumnComponentListFragmentKt : ZCFragment() {
    private lateinit var viewModel: ApplicationDashboardViewModel
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var customRecyclerView: CustomRecyclerView
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var messageLayout: ViewStub
    private lateinit var noFormsOrReportsAvailableTextView: ZCCustomTextView
    /**
     * The same list object is cleared and refilled on every rebuild, and it is this object that is
     * handed to the adapters.
     */
    private val adapterDataSetHolder: MutableList<OneColumnComponentsListAdapter.DataHolder> = mutableListOf()
    /**
     * -1 means no layout has been applied yet. setSectionList compares this with the app's current
     * type to detect a change.
     */
    private var loadedSectionListLayoutType:Int = -1
    private var searchUIClientHelper: SearchUIClientHelper? = null
    /**
     * Read only in onPrepareOptionsMenu, so each change here is followed by invalidateOptionsMenu
     * for it to take effect.
     */
    private var isMenuShouldShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = getActivity() as ZCBaseActivity
        // Scoped to the activity, so the section list, search string and pending calls outlive
        // this fragment's view. The concrete class comes from
        // ApplicationDashboardActivityKt.getViewModelClass().
        viewModel = ViewModelProvider(mActivity).get(ApplicationDashboardActivityKt.getViewModelClass())
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.one_column_component_frag_layout_new, container, false)
    }

    override fun getFragmentView(): View? {
        return null
    }

    override fun reloadComponent() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an app, every lateinit view field stays unset. handleError detects this and
        // queues errors instead of touching views.
        if (viewModel.zcApp == null) {
            return
        }
        loadedSectionListLayoutType = viewModel.zcApp!!.sectionListLayoutType
        // Resize mode lets the list shrink above the keyboard opened by the toolbar search.
        mActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        swipeRefreshLayout = view.findViewById(R.id.swiperefreshlayout)
        noFormsOrReportsAvailableTextView = view.findViewById(R.id.noFormsOrReportsAvailableTextView)
        customRecyclerView = view.findViewById(R.id.sectionsCustomRecyclerView)
        messageLayout = view.findViewById(R.id.message_layout_container)
        val zcBaseActivityViewModel = ZCAppViewModelStoreOwners.of(mActivity, viewModel.zcApp!!)[ZCAppViewModel::class.java]
        view.findViewById<EnvironmentConfigureLayout>(R.id.environment_configure_layout).setViewModel(viewLifecycleOwner, zcBaseActivityViewModel)

        swipeRefreshLayout.isEnabled = true
        swipeRefreshLayout.setColorSchemeColors(ZCBaseUtil.getThemeColor(viewModel.zcApp!!.getThemeColor(), activity))

        val layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        customRecyclerView.layoutManager = layoutManager
        // Runs here because updateLayout looks views up through the fragment's view, which now
        // exists.
        updateLayout()
        customRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // While a refresh is in progress, the enabled state is left alone so the running
                // indicator is not cut off.
                if (swipeRefreshLayout.isRefreshing) {
                    return
                }
                // Pull-to-refresh is armed only when the first row is fully visible. A downward
                // drag further down the list scrolls instead of refreshing.
                swipeRefreshLayout.isEnabled =
                    layoutManager.findFirstCompletelyVisibleItemPosition() == 0
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            val asyncProperties = viewModel.asyncProperties { }
            // The spinner stops on the first emission only, because observerOnce detaches after
            // one result. The fetch is told whether the network is available.
            viewModel.fetchSectionList(ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties).observerOnce(this) {
                swipeRefreshLayout.isRefreshing = false
            }
        }

        configureSearchLayout()

        // Reuses a list loaded before this view existed, for example after the view was recreated.
        viewModel.sectionList.value?.let { setSectionList(it) }
        // A component open requested while no view was bound runs once here with isPendingCall
        // true, then is cleared so it does not repeat.
        viewModel.pendingLoadComponentCall?.let {
            loadComponent(it, true)
            viewModel.pendingLoadComponentCall = null
        }
        viewModel.pendingErrorCall?.let {
            handleError(it)
            viewModel.pendingErrorCall = null
        }
        // Only an explicit false shows the incomplete-setup message. A null value leaves the list
        // as it is.
        if(viewModel is WorkAppDashboardViewModel){
            if((viewModel as WorkAppDashboardViewModel).workAppSetupCompleted.value == false){
                handleError(WorkAppSetupInCompleteError())
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.sectionlist_menu, menu)
        val density = resources.displayMetrics.density
        val searchItem: MenuItem = menu.findItem(R.id.sectionlist_search)
        val textViewForFontIconInMenu = CreatorDashboardFragment.getTextViewForFontIconInMenu(mActivity, mActivity.getResources().getString(R.string.icon_search))
        // The icon is 38 dp wide, so at density 2.0 it is 76 px, and it fills the toolbar height.
        textViewForFontIconInMenu.layoutParams = ActionBar.LayoutParams((38 * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        searchItem.setActionView(textViewForFontIconInMenu)

        // Clicks go to the custom action view rather than through onOptionsItemSelected, so it
        // gets a listener calling the same handler.
        textViewForFontIconInMenu.setOnClickListener {
            onClickForSearchMenuItem()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Only the search item is touched. Its visibility simply mirrors isMenuShouldShown.
        for (item in menu) {
            if (item.itemId == R.id.sectionlist_search) {
                item.isVisible = isMenuShouldShown
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.sectionlist_search -> {
                onClickForSearchMenuItem()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun configureSearchLayout() {
        val activityToolbar = mActivity.getActivityToolbar()
        // Search is only built into a CustomSupportToolbar. Otherwise the icon is hidden and
        // searchUIClientHelper stays null, so every later helper call through ?. does nothing.
        if (activityToolbar !is CustomSupportToolbar) {
            isMenuShouldShown = false
            mActivity.invalidateOptionsMenu()
            return
        }

        searchUIClientHelper = CustomToolbarUtil.configureAndGetSearchLayoutInToolbar(
            mActivity, this, activityToolbar,
            object :SearchUICallback{
                override fun onTextChanged(searchString: String) {
                    // The list is rebuilt only on a real change. With no stored string, typing ""
                    // does nothing. With "ab" stored, clearing to "" rebuilds and shows all
                    // components, since an empty string means no filter.
                    if(viewModel.searchString != null && viewModel.searchString != searchString
                        || viewModel.searchString == null && searchString.length > 0){
                        viewModel.searchString = searchString
                        setSectionList(viewModel.sectionList.value)
                    }
                }

                // Leaving the search UI brings the search icon back.
                override fun onBackIconPressed() {
                    isMenuShouldShown = true
                    mActivity.invalidateOptionsMenu()
                }

                override fun onEditorActionPerformed() {

                }
            },
            mActivity.getString(R.string.ui_label_search)
        )

        // Reopens the search UI with a search string kept from before the view was recreated. The
        // icon is hidden only if the helper reports it showed the UI.
        if(!viewModel.searchString.isNullOrEmpty()){
            val showed = searchUIClientHelper?.showSearchUI(this, viewModel.searchString, false) ?: false
            if(showed) {
                isMenuShouldShown = false
                mActivity.invalidateOptionsMenu()
            }
        }
    }

    /**
     * When the fragment has no view, the lookup yields null and the background is left unchanged.
     */
    private fun updateLayout() {
        val componentsParentLayout =
            view?.findViewById<LinearLayout>(R.id.componentsParentLayout)
        // Layout type 6 is the card layout
        if (loadedSectionListLayoutType == 6
        ) {
            componentsParentLayout?.setBackgroundColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.sectionlist_one_column_card_layout_bg
                )
            )
        }
        else{
            componentsParentLayout?.setBackgroundColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.sectionlist_one_column_normal_layout_bg
                )
            )
        }
    }

    /**
     * Called from onViewCreated, from search text changes and from outside. It needs
     * viewModel.zcApp to be non-null and the views bound.
     */
    fun setSectionList(sectionList: List<ZCSection>?) {
        swipeRefreshLayout.isRefreshing = false
        // A changed layout type drops the adapter so that a new one of the matching class is built
        // below.
        if (loadedSectionListLayoutType != viewModel.zcApp!!.getSectionListLayoutType()) {
            loadedSectionListLayoutType = viewModel.zcApp!!.getSectionListLayoutType()
            updateLayout()
            customRecyclerView.adapter = null
        }
        constructAdapterDataSet(sectionList, viewModel.searchString)
        // If the search filters out every component, the data set is empty and the "no components"
        // text is shown even though sections exist.
        if (adapterDataSetHolder.isNotEmpty() && sectionList != null && sectionList.isNotEmpty()) {
            // A null helper gives null here, not false, so the menu flag is left untouched when
            // there is no search support.
            if(searchUIClientHelper?.isSearchUIShowing() == false) {
                isMenuShouldShown = true
                mActivity.invalidateOptionsMenu()
            }
            customRecyclerView.visibility = View.VISIBLE
            noFormsOrReportsAvailableTextView.visibility = View.GONE
            val adapter = customRecyclerView.adapter
            if (adapter == null) {
                val newAdapter: AbstractBaseAdapter<*> = getAdapterForRecyclerView()
                customRecyclerView.adapter = newAdapter
            } else {
                // Both adapter classes are fed the same refilled data set. Any other adapter type
                // only receives the notify call.
                if (adapter is OneColumnComponentsListNewCardLayoutAdapter) {
                    adapter.setSectionList(adapterDataSetHolder)
                } else if (adapter is OneColumnComponentsListAdapter) {
                    adapter.setSectionList(adapterDataSetHolder)
                }
                adapter.notifyDataSetChanged()
            }
        } else {
            customRecyclerView.visibility = View.GONE
            noFormsOrReportsAvailableTextView.text = mActivity.getResources().getString(R.string.sectionlist_nocomponents)
            noFormsOrReportsAvailableTextView.visibility = View.VISIBLE
            if(searchUIClientHelper?.isSearchUIShowing() == false) {
                isMenuShouldShown = false
                mActivity.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Keeps only components whose componentName contains the search string, ignoring case, and
     * drops sections left with none. For example, searching "ord" in a section holding "Orders"
     * and "Customers" keeps a holder with just "Orders". A null sectionList leaves the data set
     * empty.
     */
    private fun constructAdapterDataSet(sectionList: List<ZCSection>?, searchString: String?) {
        adapterDataSetHolder.clear()

        sectionList?.let { sections ->
            for (section in sections) {
                val componentsWithSameInstance = when {
                    searchString.isNullOrEmpty() -> {
                        section.getComponentsWithSameInstance()
                    }
                    else -> {
                        section.getComponentsWithSameInstance().filter { component ->
                            component.componentName.contains(searchString!!, true)
                        }.toMutableList()
                    }
                }
                if (componentsWithSameInstance.isNotEmpty()) {
                    val holder = OneColumnComponentsListAdapter.DataHolder(section, componentsWithSameInstance)
                    adapterDataSetHolder.add(holder)
                }
            }
        }
    }

    /**
     * Picks the card adapter for layout type 6 and the plain adapter otherwise. Both share one
     * listener, where a component click opens it and a section click does nothing.
     */
    private fun getAdapterForRecyclerView(): AbstractBaseAdapter<*> {
        val adapter: AbstractBaseAdapter<*>
        val itemClickListener: OneColumnComponentsListAdapter.OnItemClickListener = object :
            OneColumnComponentsListAdapter.OnItemClickListener {
            override fun onComponentClick(section: ZCSection, component: ZCComponent) {
                loadComponent(component, false)
            }

            override fun onSectionClick(section: ZCSection) {
            }
        }
        if (loadedSectionListLayoutType == 6) {
            OneColumnComponentsListNewCardLayoutAdapter(mActivity, adapterDataSetHolder).also {
                adapter = it
                it.setItemClickListener(itemClickListener)
            }
        } else {
            OneColumnComponentsListAdapter(
                mActivity,
                adapterDataSetHolder,
                loadedSectionListLayoutType == 6
            ).also {
                adapter = it
                it.setItemClickListener(itemClickListener)
            }
        }

        return adapter
    }

    /**
     * Opens search with an empty string. The icon is hidden only if the helper confirms the UI was
     * shown.
     */
    private fun onClickForSearchMenuItem() {
        if (searchUIClientHelper?.showSearchUI(this, "") == true) {
            isMenuShouldShown = false
            mActivity.invalidateOptionsMenu()
        }
    }

    /**
     * Returns true only when a helper exists and actually hid the search UI. In that case it also
     * restores the search icon.
     */
    private fun hideSearchUIIfShowing(): Boolean {
        return searchUIClientHelper?.hideSearchUI(this)?.also { isHidden ->
            if (isHidden) {
                isMenuShouldShown = true
                mActivity.invalidateOptionsMenu()
            }
        } ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The toolbar belongs to the activity and outlives this view, so the search UI is hidden
        // and detached from it here.
        hideSearchUIIfShowing()
        searchUIClientHelper?.removeSearchUI(this)
    }

    override fun interceptBackPressed(): Boolean {
        // Back first closes an open search. Only when none was open does it fall through to the
        // default handling.
        if(hideSearchUIIfShowing()) return true
        return super.interceptBackPressed()
    }

    fun handleError(errorData: ErrorData) {
        // Views are not bound yet. onViewCreated replays this error once it has set them up.
        if(!this::noFormsOrReportsAvailableTextView.isInitialized){
            viewModel.pendingErrorCall = errorData
            return
        }
        when (errorData) {
            is ZCExceptionError -> {
                customRecyclerView.visibility = View.GONE
                noFormsOrReportsAvailableTextView.visibility = View.GONE
                messageLayout.visibility = View.GONE
                // An exception of type 5 is shown inside the message display layout, and any other
                // type inside the network error layout. Both are looked up in the activity, not
                // the fragment view.
                if (errorData.exception.type == 5) {
                    ZCBaseUtil.showReloadPageForKotlinCoroutine(
                        mActivity,
                        mActivity.findViewById<RelativeLayout>(R.id.relativelayoutformessagedisplay),
                        errorData.exception,
                        errorData.asyncProperties
                    )
                } else {
                    ZCBaseUtil.showReloadPageForKotlinCoroutine(
                        mActivity,
                        mActivity.findViewById<RelativeLayout>(R.id.networkerrorlayout),
                        errorData.exception,
                        errorData.asyncProperties
                    )
                }
            }

            is WorkAppSetupInCompleteError -> {
                customRecyclerView.visibility = View.GONE
                noFormsOrReportsAvailableTextView.visibility = View.GONE
                // Making the ViewStub visible inflates it, so the title and description text views
                // can then be found in the fragment view.
                messageLayout.visibility = View.VISIBLE
                view?.findViewById<ZCCustomTextView>(R.id.title_msg_textview)?.setText(R.string.sectionlist_workapp_incompletesetup_titlemsg)
                view?.findViewById<ZCCustomTextView>(R.id.description_msg_textview)?.setText(R.string.sectionlist_workapp_incompletesetup_errormsg)
            }

            is GenericError -> {
                // The message is shown without hiding the list, unlike the other two error kinds.
                noFormsOrReportsAvailableTextView.text = errorData.message
                noFormsOrReportsAvailableTextView.visibility = View.VISIBLE
            }
        }
        // The refresh spinner is stopped for every handled error kind.
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Requires the view model's section list to be loaded, because it is dereferenced with !!.
     */
    fun loadComponent(zcComponent: ZCComponent, isPendingCall: Boolean) {
        val sectionList = viewModel.sectionList.value!!
        ApplicationDashboardUtil.startComponentIntent(
            mActivity,
            this,
            sectionList,
            zcComponent,
            viewModel.zohoUser,
            isPendingCall
        )
        // The view model is told about the opened component after the intent is started.
        viewModel.onOpeningComponent(zcComponent, false)
        if (!viewModel.isSingleCreatorWorkApp && !ZCBaseUtil.isCustomerPortalApp(mActivity)) {
            if (!ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
                // For a workspace app that is not a customer portal or individual app, opening the
                // only component of the only section finishes the activity, unless environments
                // exist.
                if (sectionList.size == 1 && sectionList[0].componentsWithSameInstance.size == 1) {
                    val envCondition =
                        viewModel.zcApp?.listOfEnvironments != null && viewModel.zcApp?.listOfEnvironments?.isEmpty() != true
                    if (!envCondition) mActivity.finish()
                }
            }
        }
    }

    /**
     * Returns null before the view is created or after it is destroyed.
     */
    fun getEnvironmentConfigureLayout(): EnvironmentConfigureLayout? {
        return view?.findViewById(R.id.environment_configure_layout)
    }

}
