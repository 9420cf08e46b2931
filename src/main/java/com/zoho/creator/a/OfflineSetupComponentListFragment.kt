/*
 * Lists an application's sections and components so the user can choose which ones to download for
 * offline use, with a toolbar search that filters the list. The fragment reads a ZCApplication
 * from its arguments and shares an OfflineSetupViewModel with its host activity. It fetches the
 * section list only when the view model holds none. LiveData observers feed the sections, the
 * in-progress downloads and the unsupported components into one OfflineSetupComponentListAdapter,
 * which is built on the first result and updated in place after that. The isMenuShouldShown flag
 * and invalidateOptionsMenu keep the options menu hidden for as long as the search UI is open.
 */
package com.zoho.creator.a

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.iterator
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.OfflineSetupViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper

class OfflineSetupComponentListFragment : ZCFragment() {

    private lateinit var mActivity: AppCompatActivity
    private lateinit var noComponentsTextView: ZCCustomTextView
    private lateinit var customRecyclerView: CustomRecyclerView
    private var fragmentView: View? = null
    lateinit var viewModel: OfflineSetupViewModel
    /**
     * False while the search UI is open. onPrepareOptionsMenu copies it onto every menu item, so
     * the whole menu is hidden during a search.
     */
    private var isMenuShouldShown = true
    private var searchUIClientHelper: SearchUIClientHelper? = null
    var zcApplication: ZCApplication? = null

    var mActivityListener: OfflineSyncingFragmentListener? = null

    /**
     * Pairs a section with the mutable list of its components.
     */
    class SearchableSectionList(val section: ZCSection, val components: MutableList<ZCComponent>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as ZCBaseActivity
        /**
         * The view model is scoped to the activity, not the fragment, so its data outlives the
         * fragment's view and is shared with anything else using the same activity.
         */
        viewModel =   ViewModelProviders.of(mActivity)[OfflineSetupViewModel::class.java]
        /**
         * Stays null when the argument is absent. onViewCreated then returns before looking up
         * views or registering observers.
         */
        zcApplication = arguments?.getParcelable("ZC_APPLICATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //setAppNameAsTitle in ToolBar Start
        val appName = zcApplication?.appName.orEmpty()
        zcFragmentListener?.setTitleInToolbar(appName)
        //setAppNameAsTitle in ToolBar End

        return LayoutInflater.from(mActivity).inflate(R.layout.layout_for_offline_setup_components_listing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentView = view

        if (zcApplication == null) {
            return
        }

        // Runs before any observer is attached, so the observers only see what the view model
        // holds after this call.
        viewModel.clearOldApplicationDetails()
        noComponentsTextView = view.findViewById(R.id.offline_setup_components_list_no_components_found_textView)
        customRecyclerView = view.findViewById(R.id.offline_setup_components_list_recyclerview)
        registerObserver()
        configureToolbarForSearch()
    }

    private fun registerObserver() {
        viewModel.sectionList.observe(viewLifecycleOwner) { resource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, fragmentView!!, resource, null)
            if (resource == null || resource.status == ResourceStatus.SUCCESS) {
                setDataToAdapter(viewModel.componentListSearchString, resource?.data)
            }
        }

        // Changes only reach an adapter that already exists. Before the adapter exists,
        // setDataToAdapter reads the current value straight from the view model when it builds the
        // adapter.
        viewModel.offlineInProgressList.observe(viewLifecycleOwner) { list ->
            customRecyclerView.adapter?.let {
                (it as OfflineSetupComponentListAdapter).setOfflineInProgressList(list)
                it.notifyDataSetChanged()
            }
        }

        viewModel.unSupportedComponentList.observe(viewLifecycleOwner) { unSupportedMap ->
            customRecyclerView.adapter?.let {
                (it as OfflineSetupComponentListAdapter).setOfflineUnSupportedList(unSupportedMap)
                it.notifyDataSetChanged()
            }
        }

        // Binds the progress and network-error layouts to the fetch. On retry, the same properties
        // object is passed back to fetchSectionList through this.
        val asyncProps = asyncProperties(viewModel) {
            progressbarId = R.id.relativelayout_progressbar
            networkErrorId = R.id.networkerrorlayout
            retryFun = { viewModel.fetchSectionList(zcApplication!!, this) }
        }

        // Skips the network fetch when the shared view model already holds section data, for
        // example when the view is recreated.
        if (viewModel.sectionList.value?.data == null) {
            viewModel.fetchSectionList(zcApplication!!, asyncProps)
        }

        viewModel.errorInfo.observe(viewLifecycleOwner) {
            it?.let {
                val componentDisplayName = it.componentDisplayName.orEmpty()
                // 5003: download failed, 5001: offline not supported for the component
                when (it.errorCode ?: -1) {
                    5003 -> {
                        ZCBaseUtil.showAlertDialogWithOneButton(activity, resources.getString(R.string.offlinesetup_download_error_form),componentDisplayName)
                    }
                    5001 -> {
                        ZCBaseUtil.showAlertDialogWithOneButton(activity, resources.getString(R.string.offlinesetup_download_offlinenotsupported_alert_form),componentDisplayName)
                    }
                }
                //Reset the value to null so that the same error is not shown again
                viewModel.errorInfo.setValue(null)
            }

        }
    }

    /**
     * Intentionally left empty for this screen.
     */
    override fun reloadComponent() {

    }

    override fun getFragmentView(): View? {
        return fragmentView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
        val menuItem: MenuItem = menu.findItem(R.id.action_search)
        val density = resources.displayMetrics.density
        val iconAlignText = mActivity.resources.getString(R.string.icon_search)
        val textView: TextView = CreatorDashboardFragment.getTextViewForFontIconInMenu(mActivity, iconAlignText)
        // Sets the icon width to 38dp converted to pixels; at density 2.0 that gives (38 *
        // 2.0).toInt() = 76 px.
        val params = ActionBar.LayoutParams((38 * density).toInt(), ActionBar.LayoutParams.MATCH_PARENT)
        textView.layoutParams = params
        menuItem.actionView = textView
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // A custom action view takes the clicks for this item, so clicks on it do not reach
        // onOptionsItemSelected and need their own listener.
        textView.setOnClickListener {
            onClickForSearchMenuItem()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (item in menu) {
            item.isVisible = isMenuShouldShown
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_search) {
            onClickForSearchMenuItem()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun configureToolbarForSearch() {
        val toolbar = mActivity.findViewById<CustomSupportToolbar>(R.id.activityToolbar)
        val callback: SearchUICallback = object : SearchUICallback {
            // Each keystroke refilters the cached section list without refetching it.
            override fun onTextChanged(searchString: String) {
                setDataToAdapter(searchString, viewModel.sectionList.value?.data)
            }

            override fun onEditorActionPerformed() {
            }

            override fun onBackIconPressed() {
                isMenuShouldShown = true
                mActivity.invalidateOptionsMenu()
            }
        }
        val hintText = mActivity.getString(R.string.ui_label_search)
        searchUIClientHelper = CustomToolbarUtil.configureAndGetSearchLayoutInToolbar(mActivity, this, toolbar, callback, hintText)
    }

    private fun onClickForSearchMenuItem() {
        // The menu is hidden only when the helper reports that it actually showed the search UI.
        if (searchUIClientHelper?.showSearchUI(this, "") == true) {
            isMenuShouldShown = false
            mActivity.invalidateOptionsMenu()
        }
    }

    private fun setDataToAdapter(searchString: String, list: MutableList<ZCSection>?) {
        // A null result from the search leaves the current list and empty-state untouched.
        val searchableSectionList = viewModel.searchAndGetComponentList(searchString, list) ?: return
        // The adapter is built once, on the first non-null result, using the in-progress and
        // unsupported lists as they stand at that moment. Later calls only swap the items.
        if (customRecyclerView.adapter == null) {
            val offlineInProgressList = viewModel.offlineInProgressList.value
            val unSupportedComponentList = viewModel.unSupportedComponentList.value
            val onItemClickListener = object : OfflineSetupComponentListAdapter.OnItemClickListener {
                override fun onItemClick(section: ZCSection, component: ZCComponent) {
                    // Taps on components already stored offline, or whose unique key is already in
                    // the in-progress list, are ignored. This prevents starting a second download
                    // for the same component.
                    if (!component.isStoredInOffline) {
                        val isInProgress = viewModel.offlineInProgressList.value.orEmpty().contains(OfflineSetupViewModel.getUniqueKeyForComponent(component))
                        if (!isInProgress) {
                            downloadComponent(section, component)
                        }
                    }
                }

                override fun onDeleteIconClicked(section: ZCSection, component: ZCComponent) {
                    // Does nothing when no listener is attached.
                    mActivityListener?.stopDownload(zcApplication!!, component)

                }

                private fun downloadComponent(section: ZCSection, component: ZCComponent) {
                    if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
                        val intent = Intent(mActivity, OfflineComponentSyncingService::class.java)
                        intent.putExtra("ZC_APPLICATION", zcApplication)
                        intent.putExtra("ZC_COMPONENT", component)
                        // From API 26 a service started from the background must go through
                        // startForegroundService, and the service must then call startForeground.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mActivity.startForegroundService(intent)
                        } else {
                            mActivity.startService(intent)
                        }
                        // Marking the component in progress fires the offlineInProgressList
                        // observer. That refreshes the adapter and makes further taps on this
                        // component no-ops.
                        viewModel.addToInProgressList(component)
                        return
                    }
                    ZCBaseUtil.showAlertDialog(mActivity, mActivity.getString(R.string.commonerror_nonetwork), "")

                }
            }
            customRecyclerView.adapter = OfflineSetupComponentListAdapter(mActivity, zcApplication!!, searchableSectionList, offlineInProgressList, unSupportedComponentList, onItemClickListener)
            customRecyclerView.layoutManager = LinearLayoutManager(mActivity)
        } else {
            (customRecyclerView.adapter as OfflineSetupComponentListAdapter).setItems(searchableSectionList)
            customRecyclerView.adapter?.notifyDataSetChanged()
        }

        // Lack of offline support takes precedence over the list's contents. For example, an
        // unsupported app with three sections still shows only the subscription message.
        if (searchableSectionList.isNullOrEmpty() || !zcApplication!!.isOfflineSupported) {
            noComponentsTextView.visibility = View.VISIBLE
            customRecyclerView.visibility = View.GONE
            if (!zcApplication!!.isOfflineSupported) {
                // Categories 1 and 3 get the plain message; every other category gets an HTML
                // message that includes the app name.
                if (zcApplication!!.appCategory == 1 || zcApplication!!.appCategory == 3) {
                    noComponentsTextView.text = mActivity.getString(R.string.offlinesetup_subscription_message_foradmin)
                } else {
                    noComponentsTextView.text = Html.fromHtml(mActivity.getString(R.string.offlinesetup_subscription_message_forshareduser, zcApplication!!.appName))
                }
            } else if (searchString.isNotEmpty()) {
                noComponentsTextView.text = mActivity.getString(R.string.zc_message_no_results_found)
            } else {
                noComponentsTextView.text = mActivity.getString(R.string.sectionlist_nocomponents)
            }
        } else {
            noComponentsTextView.visibility = View.GONE
            customRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true only when the helper reports that it hid the search UI. In that case the menu
     * is also restored.
     */
    private fun hideSearchUIIfShowing(): Boolean {
        val searchUIHelper = searchUIClientHelper
        if (searchUIHelper?.hideSearchUI(this) == true) {
            isMenuShouldShown = true
            mActivity.invalidateOptionsMenu()
            return true
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The search UI is hidden first so the menu flag is reset, and is then removed from the
        // toolbar along with this fragment's view.
        hideSearchUIIfShowing()
        searchUIClientHelper?.removeSearchUI(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Runs only when an application was passed in; this is keyed to that application.
        zcApplication?.let {
            //clear all unsupported while leaving the list
            viewModel.clearUnSupportedComponents(it)
        }
    }

    /**
     * The back press is consumed only when it closed an open search UI; otherwise it falls through
     * to normal handling.
     */
    override fun interceptBackPressed(): Boolean {
        return hideSearchUIIfShowing()
    }
}
