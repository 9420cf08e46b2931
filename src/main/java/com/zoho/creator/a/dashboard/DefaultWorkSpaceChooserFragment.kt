/*
 * Lets the user pick a default workspace from a list and save it. A DashboardOptionViewModel
 * scoped to the host activity holds the list, the current choice and the save result as LiveData,
 * and the fragment observes both streams. Tapping a row records the choice and enables the
 * toolbar's done button, which starts the save. On success the activity finishes with RESULT_OK.
 * onCreate must run before onViewCreated, since it sets mActivity and viewModel, which the later
 * steps use.
 */
package com.zoho.creator.a.dashboard

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.a.dashboard.adapters.WorkSpaceListAdapter
import com.zoho.creator.a.viewmodel.DashboardOptionViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus

class DefaultWorkSpaceChooserFragment : ZCFragment(){
    private lateinit var viewModel: DashboardOptionViewModel
    private var doneLayoutInToolbar: RelativeLayout?=null
    private lateinit var mActivity: ZCBaseActivity

    override fun getFragmentView(): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as ZCBaseActivity
        // Scoping to the activity lets the fetched list outlive this fragment's view, which the
        // null check before fetching relies on.
        viewModel = ViewModelProviders.of(activity!!).get(DashboardOptionViewModel::class.java)
    }

    override fun reloadComponent() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_default_workspace_chooser, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wiring the toolbar first leaves the done button disabled until a row is tapped.
        setListenerForToolbarButtons(mActivity.activityToolbar)
        val workSpaceListProgressBarLayout : RelativeLayout = view.findViewById(R.id.workspace_list_progressbar)
        val networkErrorLayout : RelativeLayout = view.findViewById(R.id.workspace_list_network_error_layout)
        val workSpaceListRecyclerView : CustomRecyclerView = view.findViewById(R.id.workspace_list_recyclerview)
        workSpaceListRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        viewModel.workSpaceList.observe(viewLifecycleOwner, Observer {
            // Any non-loading status hides the progress bar first, so each branch below only shows
            // its own state.
            if(it.status!=ResourceStatus.LOADING)workSpaceListProgressBarLayout.visibility = View.GONE
            when(it.status){
                ResourceStatus.LOADING -> workSpaceListProgressBarLayout.visibility = View.VISIBLE
                ResourceStatus.SUCCESS -> {
                    val workSpaceList = it.data!!.workSpaceList
                    val currentWorkSpace = viewModel.currentDefaultWorkSpace
                    // A new adapter is built on every success, seeded with the view model's
                    // current default so an earlier pick stays selected.
                    val listAdapter = WorkSpaceListAdapter(mActivity, workSpaceList,currentWorkSpace)
                    listAdapter.onItemClickListener = object : WorkSpaceListAdapter.OnItemClickListener{
                        override fun onItemClick(workSpace: ZCWorkSpace) {
                            // Keeping the pick in the view model preserves it when the adapter is
                            // rebuilt; notifyDataSetChanged rebinds every row against the new
                            // currentWorkSpace.
                            viewModel.currentDefaultWorkSpace = workSpace
                            listAdapter.currentWorkSpace = workSpace
                            setDoneLayoutEnabled(true)
                            listAdapter.notifyDataSetChanged()
                        }
                    }
                    workSpaceListRecyclerView.adapter = listAdapter
                }
                ResourceStatus.ERROR -> {
                    // An exception of type 5 shows the reload page in the message display layout;
                    // every other error uses the network error layout.
                    if(it.zcException!!.type==5){
                        val messageDisplayLayout : RelativeLayout = view.findViewById(R.id.relativelayoutformessagedisplay)
                        ZCBaseUtil.showReloadPageForKotlinCoroutine(mActivity, messageDisplayLayout, it.zcException, it.asyncProperties)
                    }else{
                        ZCBaseUtil.showReloadPageForKotlinCoroutine(mActivity, networkErrorLayout, it.zcException, it.asyncProperties)
                    }
                }
            }

        })
        // Success hands RESULT_OK back to the caller and closes the screen; errors go to the
        // shared default handler with the network error layout. A loading status does nothing
        // here.
        viewModel.defaultWorkSpaceChangeLiveDataEvent.observe(viewLifecycleOwner, Observer {
            if(it.status==ResourceStatus.SUCCESS){
                mActivity.setResult(Activity.RESULT_OK)
                mActivity.finish()
            }else if(it.status==ResourceStatus.ERROR){
                ZCBaseUtilKt.doDefaultHandlingForError(mActivity, view, it.zcException!!, networkErrorLayout, it.asyncProperties)
            }
        })
        // Fetches only when nothing has been posted yet, so a recreated view reuses the
        // activity-scoped list instead of loading it again.
        if(viewModel.workSpaceList.value==null){
            viewModel.fetchWorkSpaceList()
        }
    }

    /**
     * With no toolbar nothing is wired and doneLayoutInToolbar stays null, which turns
     * setDoneLayoutEnabled into a no-op.
     */
    private fun setListenerForToolbarButtons(activityToolbar: Toolbar?) {
        activityToolbar?.let {
            val backLayout : RelativeLayout = it.findViewById(R.id.backCancelActionLayout)
            backLayout.setOnClickListener {
                mActivity.onBackPressed()
            }
            doneLayoutInToolbar = it.findViewById<View>(R.id.doneActionLayout) as RelativeLayout
            setDoneLayoutEnabled(false)
            doneLayoutInToolbar?.setOnClickListener {
                // Each tap builds fresh async properties and starts the save; its outcome arrives
                // through defaultWorkSpaceChangeLiveDataEvent.
                val asyncFetchProperties = viewModel.asyncProperties { }
                viewModel.setDefaultWorkSpace(asyncFetchProperties)
            }
        }
    }

    /**
     * The disabled state both blocks clicks and dims the button to 0.54 alpha; full alpha restores
     * it when enabled.
     */
    fun setDoneLayoutEnabled(shouldEnable : Boolean) {
        doneLayoutInToolbar?.let{
            it.isEnabled = shouldEnable

            if (shouldEnable) {
                it.alpha = 1f
            } else {
                it.alpha = 0.54f
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
