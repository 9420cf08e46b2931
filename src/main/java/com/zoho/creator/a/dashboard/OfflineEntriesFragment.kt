/*
 * Shows the components that have offline entries, as a list. It lists failed entries when the
 * network was available when the fragment was created, and stored offline entries otherwise.
 * onCreate picks the mode and the view model. onViewCreated sets up the list, registers the
 * observer and then starts fetchRequiredInfo. The observer builds the adapter on a successful
 * result. A click opens OfflineFormActivity with request code 1000. Returning from it, or calling
 * reloadComponent, fetches again through the same observer.
 */
package com.zoho.creator.a.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.dashboard.adapters.OfflineComponentListAdapter
import com.zoho.creator.a.viewmodel.OfflineEntriesViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.ResourceStatus

class OfflineEntriesFragment : ZCFragment() {

    /**
     * Set only in onCreate, so the mode is not changed if connectivity changes later. It also sets
     * the title, the adapter mode and the ISFAILEDENTRIES extra.
     */
    private var showFailedEntries: Boolean = false
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var viewModel: OfflineEntriesViewModel
    private lateinit var recyclerView: CustomRecyclerView
    private lateinit var noComponentsAvailableTextview: ZCCustomTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as ZCBaseActivity
        viewModel = ViewModelProvider(this).get(OfflineEntriesViewModel::class.java)
        // For example, if the network is up at creation this is true and the screen shows the
        // failed-entries title.
        showFailedEntries = ZCBaseUtil.isNetworkAvailable(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.dashboard_options_custom_recyclerview)
        noComponentsAvailableTextview = view.findViewById(R.id.noComponentsAvailableTextview)
        recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        noComponentsAvailableTextview.setText(R.string.offline_form_message_noentries)
        // The observer is registered before fetchRequiredInfo is called at the end of this method,
        // so the fetch result reaches it.
        addObservers(view)
        if (showFailedEntries) {
            fragmentContainer?.setTitleText(getString(R.string.ui_label_failedentries))
        } else {
            fragmentContainer?.setTitleText(getString(R.string.applicationlist_label_offlineentries))
        }
        // The network error and progress bar layout ids are passed with the fetch so the default
        // screen handling can use them.
        val asyncProperties = asyncProperties(viewModel) {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        }
        viewModel.fetchRequiredInfo(asyncProperties)
    }

    private fun addObservers(view: View) {
        viewModel.requiredInfoUpdatedLiveData.observe(viewLifecycleOwner, Observer {
            // Default handling runs for every status. The list is built only when the status is
            // SUCCESS.
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, it)
            if (it.status == ResourceStatus.SUCCESS) {
                constructLayout()
            }
        })
    }

    private fun constructLayout() {
        val componentsHashMap = viewModel.componentsHashMap
        // A null or empty map shows the no-entries message instead of the list.
        if (componentsHashMap.isNullOrEmpty()) {
            noComponentsAvailableTextview.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            noComponentsAvailableTextview.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            // A new adapter is created on each successful result, so every refresh rebuilds the
            // list from the view model's current map.
            val adapter = OfflineComponentListAdapter(mActivity, componentsHashMap, showFailedEntries)
            adapter.onItemClickListener = object : OfflineComponentListAdapter.OnItemClickListener {
                override fun onItemClick(component: ZCComponent) {
                    // In offline mode, clicks on components whose appOwner is "demoappowner" are
                    // ignored.
                    if (!showFailedEntries && "demoappowner" == component.appOwner) {
                        return
                    }
                    // Outside customer portal and individual apps, the current application is
                    // resolved from the view model's app list; otherwise the existing
                    // ZOHOCreator.currentApplication is kept. The !! on context and appName throws
                    // if either is null.
                    if (!ZCBaseUtil.isCustomerPortalApp(context!!) && !ZCBaseUtil.isIndividualMobileCreatorApp(context!!)) {
                        ZOHOCreator.currentApplication = ApplicationDashboardUtil.getZCApplicationObjectForCurrentApplication(viewModel.zcAppList, component.appOwner, component.appLinkName, component.zCApp.appName!!)
                    }
                    // Components other than forms take their offline flag from the current
                    // application, which must be set here or the !! throws.
                    if (component.type !== ZCComponentType.FORM)
                        component.shouldStoredInOffline = ZOHOCreator.currentApplication!!.isOfflineSupported
                    ZCTheme.layoutType = 1
                    val offlineEntryIntent = Intent(mActivity, OfflineFormActivity::class.java)
                    offlineEntryIntent.putExtra("ZCCOMPONENT", component)
                    offlineEntryIntent.putExtra("ISFAILEDENTRIES", showFailedEntries)
                    // The request code 1000 is the one onActivityResult checks before fetching
                    // again.
                    startActivityForResult(offlineEntryIntent, 1000)
                }
            }
            recyclerView.adapter = adapter
        }
    }

    override fun reloadComponent() {
        // Uses the same layout ids as onViewCreated, so reload shows progress and errors in the
        // same places.
        viewModel.fetchRequiredInfo(viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        })
    }

    override fun getFragmentView(): View? {
        // requireView throws if there is no view, that is, before onCreateView or after
        // onDestroyView.
        return requireView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload the entries after returning from the offline form screen
        if (requestCode == 1000) {
            // Any result code, including a cancel, triggers the fetch; the observer then rebuilds
            // the list.
            val asyncProperties = asyncProperties(viewModel) {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
            }
            viewModel.fetchRequiredInfo(asyncProperties)
        }
    }
}
