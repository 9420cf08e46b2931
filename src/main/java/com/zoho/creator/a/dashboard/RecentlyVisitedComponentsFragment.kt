/*
 * Shows the user's recently visited components, grouped into sections by date label, with a search
 * box supplied by the hosting container. onViewCreated binds the views, starts observing the view
 * model, sets up search and starts a fetch; each successful result rebuilds the list in
 * constructLayout, and every result updates whether the menu is enabled. Tapping or swiping a row
 * calls setComponentConfig, which sets the global current application and component, before an
 * activity is started with request code 1000. When that activity returns, the data is fetched
 * again. isMenuShouldShown and isMenuItemEnabled are set in several places and only take effect in
 * onPrepareOptionsMenu after invalidateOptionsMenu is called.
 */
package com.zoho.creator.a.dashboard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.bookings.a.R
import com.zoho.creator.a.AccessedComponents
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.CreatorDashboardFragment
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.ZohoCreatorDashBoardActivity
import com.zoho.creator.a.dashboard.adapters.RecentlyVisitedComponentsAdapter
import com.zoho.creator.a.interfaces.SearchSupportedContainer
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.viewmodel.RecentlyVisitedComponentsViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomLinearLayoutManager
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCDemoUser
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AndroidViewUtil
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper
import java.sql.Timestamp

class RecentlyVisitedComponentsFragment : ZCFragment() {
    private lateinit var mActivity : ZCBaseActivity  
    private lateinit var recyclerView: CustomRecyclerView  
    private lateinit var viewModel: RecentlyVisitedComponentsViewModel
    /**
     * False while the search UI is open; onPrepareOptionsMenu then hides every menu item except
     * the overflow item.
     */
    private var isMenuShouldShown = true
    private lateinit var softKeyboardHandledLinearLayout: SoftKeyboardHandledLinearLayout
    /**
     * True only while the latest fetch result is SUCCESS; it gates both the menu items and their
     * action views.
     */
    private var isMenuItemEnabled = false  
    private lateinit var noComponentsAvailableTextview: ZCCustomTextView
    private lateinit var noResultsFoundLayout: LinearLayout
    private lateinit var searchStringTextViewInNoResultLayout: ZCCustomTextView 
    /**
     * Stays null when the container is not a SearchSupportedContainer, so the search menu click
     * and the hide calls do nothing.
     */
    private var searchUIClientHelper: SearchUIClientHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as ZCBaseActivity
        viewModel = ViewModelProvider(this)[RecentlyVisitedComponentsViewModel::class.java]
        // This global flag stays true while the fragment is in use; onDestroyView sets it back to
        // false.
        ZOHOCreator.accessedComponents = true
        setHasOptionsMenu(true)
    }
  
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recently_visited_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.dashboard_options_custom_recyclerview)
        softKeyboardHandledLinearLayout = view.findViewById(R.id.softKeyboardHandledLinearLayout)
        noComponentsAvailableTextview = view.findViewById(R.id.noComponentsAvailableTextview)
        noResultsFoundLayout = view.findViewById(R.id.listAppNoResultsFound)
        searchStringTextViewInNoResultLayout = view.findViewById(R.id.searchStringTextView)
        recyclerView.layoutManager = CustomLinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        // Observers are bound to viewLifecycleOwner, so they are dropped with the view and
        // re-added when the view is recreated.
        addObservers(view)

        fragmentContainer?.setTitleText(getString(R.string.creatordashboard_label_recentlyvisited))
        configureSearchLayout()

        // The network-error and progress-bar layout ids travel with the request, so loading and
        // failure states can be shown in this fragment's view.
        val requiredInfoLiveDataConfig = asyncProperties(viewModel) {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        }
        viewModel.fetchRequiredInfo(requiredInfoLiveDataConfig)
    }

    private fun addObservers(view: View) {
        viewModel.requiredInfoUpdatedLiveData.observe(viewLifecycleOwner) { resource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, resource)
            if (resource.status == ResourceStatus.SUCCESS) {
                isMenuItemEnabled = true
                constructLayout()
            }
            else {
                isMenuItemEnabled = false
            }
            // Forces onPrepareOptionsMenu to run again so the new enabled state reaches the search
            // item.
            mActivity.invalidateOptionsMenu()
        }
    }

    /**
     * Sets up one of three screen states: a "nothing visited" message, a "no results" message, or
     * the sectioned list.
     */
    private fun constructLayout() {
        val accessedComponentsList = viewModel.componentListForUI
        val zcAppList = viewModel.zcAppList

        // An empty list with no search text means nothing has been visited; with search text it
        // means the search matched nothing.
        if(accessedComponentsList == null || accessedComponentsList.isEmpty()) {
            if (viewModel.searchString.isNullOrEmpty()) {
                noComponentsAvailableTextview.visibility = View.VISIBLE
                noResultsFoundLayout.visibility = View.GONE
            }
            else {
                noResultsFoundLayout.visibility = View.VISIBLE
                noComponentsAvailableTextview.visibility = View.GONE
                // Wraps the query in double quotes, so abc is shown as "abc".
                searchStringTextViewInNoResultLayout.setText("\"" + viewModel.searchString + "\"")
            }
            recyclerView.visibility = View.GONE
            return
        }

        noResultsFoundLayout.visibility = View.GONE
        noComponentsAvailableTextview.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        // Three lookups are built: section index to timestamp (list position equals section
        // index), section index to its components, and date label to section index.
        val appsTimeStampList = ArrayList<Timestamp>()
        val appsHashMap = HashMap<Int, MutableList<AccessedComponents>>()
        var index = -1
        val timeStampsList = HashMap<String, Int>()

        // Group the components into sections by their date label
        for (i in accessedComponentsList.indices)  {
            val timeLabel = accessedComponentsList[i].dateValue
            // Sections follow the order in which labels first appear, so the input order decides
            // section order. For example, labels Today, Today, Yesterday give Today index 0 with
            // two items and Yesterday index 1. Each section's timestamp is taken from its first
            // item.
            if (!timeStampsList.containsKey(timeLabel)) {
                timeStampsList[timeLabel] = ++index
                val accessComponentInfos = ArrayList<AccessedComponents>()
                appsHashMap[index] = accessComponentInfos
                val timeStamp = accessedComponentsList[i].timeStamp
                appsTimeStampList.add(timeStamp)
                accessComponentInfos.add(accessedComponentsList[i])
            }
            else {
                // The label was already registered, so this lookup finds the existing section
                // list; the safe call only guards the map's nullable type.
                val temp: MutableList<AccessedComponents>? = appsHashMap[timeStampsList[timeLabel]]
                temp?.add(accessedComponentsList[i])
            }
        }

        // The adapter is created once. Later results replace its data and redraw every row,
        // because the sections may have changed completely.
        if (recyclerView.adapter == null) {
            val recentlyVisitedComponentsAdapter = RecentlyVisitedComponentsAdapter(mActivity, zcAppList, appsTimeStampList, appsHashMap)
            setAdapterListener(recentlyVisitedComponentsAdapter)
            recyclerView.adapter = recentlyVisitedComponentsAdapter
        }
        else {
            val adapter = recyclerView.adapter as RecentlyVisitedComponentsAdapter
            adapter.setDataToAdapter(appsTimeStampList, appsHashMap)
            adapter.notifyDataSetChanged()
        }
    }

    private fun setAdapterListener(adapter: RecentlyVisitedComponentsAdapter) {
        adapter.onItemClickListener = object :  RecentlyVisitedComponentsAdapter.OnItemClickListener  {
            override fun onItemClick(accessedComponents: AccessedComponents) {
                // Hides the keyboard and restores the bottom bar before leaving this screen.
                clearFocus()
                // A null result means the component type has no matching activity, and then the
                // tap does nothing.
                val intentClass = setComponentConfig(accessedComponents)
                intentClass?.let {
                    ApplicationDashboardUtil.doTranslationRelatedWork(mActivity, ZOHOCreator.currentApplication)
                    ZOHOCreator.addJAnalyticsEvent(6013)
                    val intent = Intent(mActivity, it)
                    intent.putExtra("isAccessedComponent",true)
                    val bundle = Bundle()
                    bundle.putParcelable("ZCCOMPONENT", ZOHOCreator.currentComponent)
                    intent.putExtras(bundle)
                    // Request code 1000 is what onActivityResult checks before it refreshes the
                    // list.
                    startActivityForResult(intent, 1000)
                }
            }

            // A swipe action opens the application dashboard instead of the component itself. The
            // section list is loaded from cache, and the component link name is passed so the
            // dashboard can open that component.
            override fun onSwipeActionClicked(accessedComponents: AccessedComponents) {
                clearFocus()
                // Only a non-null result matters here; the activity class is ignored because the
                // target is always ApplicationDashboardActivityKt.
                setComponentConfig(accessedComponents)?.let {
                    ZOHOCreator.addJAnalyticsEvent(6014)
                    val intent = Intent(mActivity, ApplicationDashboardActivityKt::class.java)
                    val bundle = Bundle()
                    bundle.putParcelable("ZCCOMPONENT", ZOHOCreator.currentComponent)
                    intent.putExtra("LOAD_SECTIONLIST_FROM_CACHE", true)
                    intent.putExtra("DEEPLINKING_COMPONENT_LINK_NAME", accessedComponents.componentLinkName)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, 1000)
                }
            }
        }
    }

    /**
     * Builds a ZCComponent from a stored visit and records the access again. It also sets the
     * global current application, environment, demo user and component. The activity class is
     * chosen before anything is recorded or changed globally, so an unsupported type returns null
     * with no side effects.
     */
    private fun setComponentConfig(accessedComponents: AccessedComponents?): Class<*>? {
        if (accessedComponents != null) {
            val zcAppList = viewModel.zcAppList
            val application = ApplicationDashboardUtil.getZCApplicationObjectForCurrentApplication(zcAppList, accessedComponents.appOwner, accessedComponents.appLinkName, accessedComponents.appName)
            val component = ZCComponent(application, accessedComponents.componentType, accessedComponents.componentName,
                accessedComponents.componentLinkName, -1)
            component.setShouldStoredInOffline(accessedComponents.isStoredOffline)
            accessedComponents.setComponentSpecificPropertiesInZCComponent(component)
            clearFocus()
            val intentClass = ZCBaseUtil.chooseActivity(component.type) ?: return null
            MobileUtil.insertAccessedComponents(mActivity, accessedComponents.appName, accessedComponents.currentEnvironment, accessedComponents.demoUserId, component)

            // A visit saved without an environment falls back to PRODUCTION.
            val zcEnvironment = accessedComponents.currentEnvironment ?: ZCEnvironment.PRODUCTION
            application.currentEnvironment = zcEnvironment
            val demoUserList: List<ZCDemoUser>? = application.envdemoUsersListMap[application.currentEnvironment]
            // The demo user is matched by id within the chosen environment; if no user matches,
            // currentDemoUser becomes null.
            val currentDemoUser: ZCDemoUser? = demoUserList?.find { it.id == accessedComponents.demoUserId }

            application.currentDemoUser = currentDemoUser
            ZOHOCreator.currentApplication = application
            // For every type except FORM, the offline flag copied from the visit is replaced by
            // the application's offline support.
            if (component.type != ZCComponentType.FORM) {
                component.setShouldStoredInOffline(application.isOfflineSupported)
            }
            ZOHOCreator.currentComponent = component
            ZCTheme.layoutType = 1
            return intentClass
        }
        return null
    }

    /**
     * Hides the soft keyboard and clears focus from the focused view. On the dashboard activity it
     * also shows the bottom bar again and tells the layout the keyboard is closed.
     */
    private fun clearFocus() {
        if (mActivity.currentFocus != null) {
            val inputMethodManager = mActivity.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(mActivity.currentFocus!!.windowToken, 0)
            mActivity.currentFocus!!.clearFocus()
        }
        if (mActivity is ZohoCreatorDashBoardActivity) {
            (mActivity as ZohoCreatorDashBoardActivity).toggleBottomBarVisibility(true)
            softKeyboardHandledLinearLayout.setKeyboardShown(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Density converts dp to pixels. At density 2 the action view is 76 px wide, and the right
        // padding is (10 + 0.5).toInt() = 10 px.
        val density = resources.displayMetrics.density
        inflater.inflate(R.menu.search, menu)
        val itemSearch = menu.findItem(R.id.action_search)
        itemSearch.apply {
            icon = FontIconDrawable(mActivity, getString(R.string.icon_search), 16, Color.parseColor("#DE000000"))
            val searchTextView = CreatorDashboardFragment.Companion.getTextViewForFontIconInMenu(mActivity, getString(R.string.icon_search))
            searchTextView.apply {
                gravity = Gravity.CENTER
                val lllp = ActionBar.LayoutParams((density * 38).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(0, 0, (0 + density * 5 + 0.5f).toInt(), 0)
                layoutParams = lllp
            }
            // A custom action view receives the taps itself, so search opens through the click
            // listener below and not through onOptionsItemSelected.
            actionView = searchTextView
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            searchTextView.setOnClickListener { onClickForSearchMenuItem() }
        }
    }

    /**
     * This runs after every invalidateOptionsMenu. Visibility follows the search state, and
     * enabled follows the fetch state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.itemId != R.id.action_overflow) {
                item.isVisible = isMenuShouldShown
            }
            if (item.actionView != null) {
                // The action view's enabled state is set separately, because a custom view does
                // not follow the menu item's isEnabled.
                AndroidViewUtil.setEnabledPropertyForView(item.actionView, isMenuItemEnabled)
            }
            item.isEnabled = isMenuItemEnabled
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from a launched component or dashboard, any open swipe menu is closed and the
        // list is fetched again. The relaunch recorded a new access, so the order may have
        // changed.
        if (requestCode == 1000) {
            (recyclerView.adapter as? RecentlyVisitedComponentsAdapter)?.smoothCloseSwipeMenu()
            val requiredInfoLiveDataConfig = asyncProperties(viewModel) {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
            }
            viewModel.fetchRequiredInfo(requiredInfoLiveDataConfig)
        }
    }

    /**
     * requireView throws if it is called when the fragment has no view.
     */
    override fun getFragmentView(): View? {
        return requireView()
    }

    override fun reloadComponent() {
        viewModel.fetchRequiredInfo(viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        })
    }

    /**
     * The async config is built once and reused for every search text change.
     */
    private fun configureSearchLayout() {
        val requiredInfoLiveDataConfig = asyncProperties(viewModel) {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        }
        searchUIClientHelper = (fragmentContainer as? SearchSupportedContainer)?.configureSearchLayout (
            this,
            object : SearchUICallback {
                override fun onTextChanged(searchStr: String) {
                    // Each change to the search text starts a search in the view model; the result
                    // reaches constructLayout through the observer.
                    viewModel.performSearch(searchStr, requiredInfoLiveDataConfig)
                }

                override fun onEditorActionPerformed() {
                    // no-op
                }

                // Leaving search brings the menu items back.
                override fun onBackIconPressed() {
                    isMenuShouldShown = true
                    mActivity.invalidateOptionsMenu()
                }
            },
            mActivity.getString(R.string.ui_label_search)
        )
    }

    private fun onClickForSearchMenuItem() {
        // Search opens with empty text, and the menu is hidden only if the container actually
        // showed the search UI.
        val isSearchUIShown = searchUIClientHelper?.showSearchUI(this, "") ?: false
        if(isSearchUIShown) {
            isMenuShouldShown = false
            mActivity.invalidateOptionsMenu()
        }
    }

    /**
     * Returns true only when an open search UI was closed. interceptBackPressed uses this, so a
     * back press closes search first and otherwise passes through.
     */
    private fun hideSearchUIIfShowing(): Boolean {
        val isSearchUIHidden = searchUIClientHelper?.hideSearchUI(this) ?: false
        if(isSearchUIHidden) {
            isMenuShouldShown = true
            mActivity.invalidateOptionsMenu()
            return true
        }
        return false
    }

    /**
     * Closes any open search UI and detaches it from the container before clearing the global
     * recently-visited flag set in onCreate.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideSearchUIIfShowing()
        searchUIClientHelper?.removeSearchUI(this)
        ZOHOCreator.accessedComponents = false
    }

    override fun interceptBackPressed(): Boolean {
        return hideSearchUIIfShowing()
    }
}
