/*
 * Lists the applications available for offline setup, filters them by a search string, and opens a
 * component list for the chosen app. The list data and the search string come from an
 * OfflineSetupViewModel scoped to the activity, so they outlive this fragment's view. Both the
 * view model's applicationList LiveData and the toolbar search callback feed setDataToAdapter.
 * That method filters through the view model and then updates the adapter and the empty-state
 * text. The isMenuShouldShown flag, applied through invalidateOptionsMenu, hides the menu while
 * the toolbar search UI is open and shows it again once that UI closes.
 */
package com.zoho.creator.a

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.core.view.iterator
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.OfflineSetupViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper

class OfflineSetupAppListFragment : ZCFragment() {

    lateinit var mActivity: ZCBaseActivity
    lateinit var viewModel: OfflineSetupViewModel
    lateinit var recyclerView: CustomRecyclerView
    lateinit var noAppsTextView: ZCCustomTextView
    private var fragmentView: View? = null
    /**
     * Read by onPrepareOptionsMenu for every menu item. It is set false when the search UI opens
     * and true when it closes.
     */
    private var isMenuShouldShown: Boolean = true
    /**
     * Stays null until configureToolbarForSearch runs from onViewCreated, so the safe calls
     * through it do nothing before then.
     */
    private var searchUIClientHelper: SearchUIClientHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host activity to be a ZCBaseActivity, otherwise it throws. The
        // view model is scoped to that activity, so fragments in the same activity share one
        // instance and its appListSearchString.
        mActivity = activity as ZCBaseActivity
        viewModel = ViewModelProviders.of(mActivity).get(OfflineSetupViewModel::class.java)

        // Without this, the options-menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        zcFragmentListener?.setTitleInToolbar(mActivity.getString(R.string.offlinesetup_addcomponent_selectapp_screentitle))
        return LayoutInflater.from(activity).inflate(
            R.layout.layout_for_offline_setup_app_listing, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Kept for the observer's default screen handling, which uses it with !!, and for
        // getFragmentView.
        fragmentView = view
        recyclerView =
            view.findViewById<CustomRecyclerView>(R.id.offline_setup_app_list_recyclerview)
        noAppsTextView =
            view.findViewById<ZCCustomTextView>(R.id.offline_setup_app_list_no_apps_found_textView)

        // Must come after recyclerView and noAppsTextView are assigned, because an immediate
        // LiveData delivery reaches setDataToAdapter, and that method reads both lateinit fields.
        registerObservers()

        configureToolbarForSearch()
    }

    private fun registerObservers() {
        // Tied to the view lifecycle, so the observer is dropped in onDestroyView and a new view
        // does not receive duplicate callbacks.
        viewModel.applicationList.observe(
            getViewLifecycleOwner(),
            androidx.lifecycle.Observer { applicationResource: Resource<List<ZCApplication>>? ->
                ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, fragmentView!!, applicationResource, null)
                // A null resource counts like SUCCESS and passes null data on. Other statuses are
                // left to the default screen handling above.
                if (applicationResource == null || applicationResource?.status == ResourceStatus.SUCCESS) {
                    // Applies the stored search string so that a recreated view shows the same
                    // filtered list.
                    setDataToAdapter(
                            viewModel.appListSearchString,
                            applicationResource?.data
                        )
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        // Density converts 38 dp to pixels for the icon's width; at density 2.0 the width is 76
        // px.
        val density = resources.displayMetrics.density
        val menuItemTextView = CreatorDashboardFragment.getTextViewForFontIconInMenu(
            mActivity,
            mActivity.getResources().getString(R.string.icon_search)
        )
        menuItemTextView.setLayoutParams(
            ActionBar.LayoutParams(
                (density * 38).toInt(), ActionBar.LayoutParams.MATCH_PARENT
            )
        )
        // With a custom action view, taps reach this click listener and not onOptionsItemSelected,
        // so both paths call onClickForSearchMenuItem.
        searchItem.actionView = menuItemTextView
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menuItemTextView.setOnClickListener {
            onClickForSearchMenuItem()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Toggles every item in the menu, not only the search item.
        for (menuItem in menu.iterator()) {
            menuItem.isVisible = isMenuShouldShown
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_search) {
            onClickForSearchMenuItem()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun configureToolbarForSearch() {
        val activityToolbar = mActivity.findViewById<CustomSupportToolbar>(R.id.activityToolbar)
        searchUIClientHelper = CustomToolbarUtil.configureAndGetSearchLayoutInToolbar(
            mActivity, this,
            activityToolbar, object : SearchUICallback {
                // Filters the latest LiveData value, which is null if nothing has been delivered
                // yet.
                override fun onTextChanged(searchString: String) {
                    setDataToAdapter(
                        searchString,
                        viewModel.applicationList.value?.data
                    )
                }

                override fun onEditorActionPerformed() {

                }

                // Leaving search through the back icon brings the menu back.
                override fun onBackIconPressed() {
                    isMenuShouldShown = true
                    mActivity.invalidateOptionsMenu()
                }
            },
            mActivity.getString(R.string.sectionlist_toolbarsearch_message_searchby)
        )
        // Reopen the search UI if a search string is still held by the view model
        if (viewModel.appListSearchString.isNotEmpty()) {
            // The menu is hidden only when the helper reports that the search UI was actually
            // shown.
            if (searchUIClientHelper?.showSearchUI(
                    this, viewModel.appListSearchString,
                    false
                ) == true
            ) {
                isMenuShouldShown = false
                mActivity.invalidateOptionsMenu()
            }
        }
    }


    private fun setDataToAdapter(searchText: String, applicationList: List<ZCApplication>?) {
        // Converts the list to a mutable copy before the search. The result must be non-null,
        // because !! throws otherwise.
        val searchedAppList = viewModel.searchAndGetApplicationList(searchText, applicationList?.toMutableList())!!
        // The first call creates the adapter and layout manager. Later calls only replace the
        // items and refresh the whole list.
        if (recyclerView.adapter == null) {
            val adapter = OfflineSetupAppListAdapter(mActivity, searchedAppList,
                object : OfflineSetupAppListAdapter.OnItemClickListener {
                    override fun onItemClick(zcApplication: ZCApplication) {
                        val bundle = Bundle()
                        bundle.putParcelable("ZC_APPLICATION", zcApplication)
                        val componentListFragment = OfflineSetupComponentListFragment()
                        componentListFragment.arguments = bundle
                        val supportFragmentManager = mActivity.supportFragmentManager
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(
                            R.anim.fragment_slide_in_from_right,
                            R.anim.fragment_slide_out_to_left, R.anim.fragment_slide_in_from_left,
                            R.anim.fragment_slide_out_to_right
                        )
                        // Uses this fragment's own container id, so the component list takes its
                        // place. The back stack entry lets Back return to this list.
                        transaction.replace(id, componentListFragment)
                        transaction.addToBackStack("Offline_Setup_App_List")
                        transaction.commit()
                    }
                })
            recyclerView.setAdapter(adapter)
            recyclerView.setLayoutManager(LinearLayoutManager(mActivity))
        } else {
            (recyclerView.adapter as OfflineSetupAppListAdapter).setItems(searchedAppList)
            recyclerView.adapter?.notifyDataSetChanged()
        }

        // An empty result shows "no results" while a search string is set, and "no apps"
        // otherwise.
        if (searchedAppList.isEmpty()) {
            noAppsTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            if (searchText.isNotEmpty()) {
                noAppsTextView.text = resources.getString(R.string.zc_message_no_results_found)
            } else {
                noAppsTextView.text = resources.getString(R.string.creatordashboard_message_noapps)
            }
        } else {
            noAppsTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun onClickForSearchMenuItem() {
        // Opens search with an empty string. As on restore, the menu is hidden only if the helper
        // reports success.
        if (searchUIClientHelper?.showSearchUI(this, "") == true) {
            isMenuShouldShown = false
            mActivity.invalidateOptionsMenu()
        }
    }

    /**
     * Returns true only when a visible search UI was closed, which lets interceptBackPressed
     * consume the back press.
     */
    private fun hideSearchUIIfShowing(): Boolean {
        if (searchUIClientHelper?.hideSearchUI(this) == true) {
            isMenuShouldShown = true
            mActivity.invalidateOptionsMenu()
            return true
        }
        return false
    }

    override fun getFragmentView(): View? {
        return fragmentView
    }

    /**
     * The toolbar belongs to the activity and outlives this view, so the search UI is hidden and
     * then removed from it here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideSearchUIIfShowing()
        searchUIClientHelper?.removeSearchUI(this)
    }

    /**
     * Returning true means the back press only closed search. Returning false leaves it to the
     * default handling.
     */
    override fun interceptBackPressed(): Boolean {
        return hideSearchUIIfShowing()
    }

    override fun reloadComponent() {

    }
}
