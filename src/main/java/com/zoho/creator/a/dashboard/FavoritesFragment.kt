/*
 * Shows the user's favorite components as a vertical list loaded through FavoritesViewModel, and
 * lets the user open a favorite, remove one by swiping, or add more. onViewCreated registers the
 * observer and then asks the view model to fetch. Each SUCCESS result enables the menu and
 * rebuilds the list from the view model's app list and favorites list. The add action starts
 * MarkFavoritesActivity with request code 1000. A RESULT_OK return from it, a resume with the
 * ISAPPLINKNAMEERROR flag set, or reloadComponent each run the same fetch again. Two flags carry
 * the menu state into onPrepareOptionsMenu.
 */
package com.zoho.creator.a.dashboard

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zoho.bookings.a.R
import com.zoho.creator.a.CreatorDashboardFragment
import com.zoho.creator.a.MarkFavoritesActivity
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.dashboard.adapters.FavoritesComponentListAdapter
import com.zoho.creator.a.viewmodel.FavoritesViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AndroidViewUtil
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.asyncProperties

class FavoritesFragment : ZCFragment() {

    private lateinit var viewModel: FavoritesViewModel
    /**
     * True only while the latest resource status is SUCCESS. onPrepareOptionsMenu copies it to
     * every menu item and to any item's action view.
     */
    private var isMenuItemEnabled = false
    /**
     * Set to true once a non-empty app list arrives and never reset in this class. Until then,
     * every item except the overflow item stays hidden.
     */
    private var isMenuShouldShown = false
    lateinit var mActivity: ZCBaseActivity
    lateinit var noComponentsAvailableTextview: ZCCustomTextView
    lateinit var recyclerView: CustomRecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must be a ZCBaseActivity, or this cast throws a ClassCastException.
        mActivity = requireActivity() as ZCBaseActivity
        // Scoped to this fragment, so the same view model and its loaded lists are reused while
        // the fragment exists.
        viewModel = ViewModelProvider(this).get(FavoritesViewModel::class.java)
        // Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.dashboard_options_custom_recyclerview)
        noComponentsAvailableTextview = view.findViewById(R.id.noComponentsAvailableTextview)
        // Pull-to-refresh is turned off, so reloads come only from the fetch calls in this class.
        view.findViewById<SwipeRefreshLayout>(R.id.dashboard_options_SwipeRefreshLayout).isEnabled = false
        noComponentsAvailableTextview.text = mActivity.resources.getString(R.string.favouritescreen_label_nofavorites)
        recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        val verticalItemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        recyclerView.addItemDecoration(verticalItemDecoration)
        // The observer is attached before the first fetch request below.
        addObservers(view)

        fragmentContainer?.setTitleText(getString(R.string.creatordashboard_label_Favorites))
        // Gives the view model the ids of the network-error layout and the progress layout inside
        // this view.
        val asyncProperties = viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        }
        viewModel.fetchRequiredInfo(asyncProperties)
    }

    private fun addObservers(view: View){
        viewModel.requiredInfoLiveData.observe(viewLifecycleOwner) {
            // Every resource goes to the shared default handler, together with the root view,
            // before its status is checked.
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, it)
            if (it.status == ResourceStatus.SUCCESS) {
                isMenuItemEnabled = true
                // The list is rebuilt only on SUCCESS. Any other status disables the menu and
                // leaves the current list as it is.
                configureLayout(viewModel.zcAppList, viewModel.favoriteComponentsList)
            }else
                isMenuItemEnabled = false
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Converts dp to pixels. For example, at density 2.0 the action view is 76 px wide with a
        // 10 px right margin.
        var scale = mActivity.resources.displayMetrics.density
        inflater.inflate(R.menu.add_record, menu)
        val item = menu.findItem(R.id.action_add)
        item.icon = FontIconDrawable(mActivity, getString(R.string.icon_add_dashboard), 16, Color.parseColor("#DE000000"))
        val actionBarIconTextView = CreatorDashboardFragment.getTextViewForFontIconInMenu(mActivity,
            getString(R.string.icon_add_dashboard))
        var layoutParams = ActionBar.LayoutParams((38 * scale).toInt(), ActionBar.LayoutParams.MATCH_PARENT)
        layoutParams.rightMargin = (5 * scale).toInt()
        actionBarIconTextView.setPadding(0, 0, layoutParams.rightMargin, 0)
        actionBarIconTextView.gravity = Gravity.CENTER
        actionBarIconTextView.layoutParams = layoutParams
        // Taps are handled by the click listener on this text view, which starts
        // MarkFavoritesActivity.
        item.actionView = actionBarIconTextView
        actionBarIconTextView.setOnClickListener {
            val intent = Intent(mActivity, MarkFavoritesActivity::class.java)
            intent.putParcelableArrayListExtra("ZCAPPLICATIONLIST", viewModel.zcAppList as ArrayList<ZCApplication>?)
            // The value 1000 must match the request code checked in onActivityResult.
            startActivityForResult(intent, 1000)
        }
    }
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            // The overflow item keeps its own visibility. All items, including overflow, still
            // take the enabled state below.
            if (!item.itemId.equals(R.id.action_overflow)) {
                item.isVisible = isMenuShouldShown
            }
            if (item.actionView != null) {
                AndroidViewUtil.setEnabledPropertyForView(item.actionView, isMenuItemEnabled)
            }
            item.isEnabled = isMenuItemEnabled
        }
    }

    private fun configureLayout(
        zcApplicationList: List<ZCApplication>?, favoriteComponentList: MutableList<ZCComponent>?) {
        var appOwner: String? = null
        // If the app list is null, appOwner stays null and the menu stays hidden.
        if (null != zcApplicationList) {
            if (zcApplicationList.isNotEmpty()) {
                isMenuShouldShown = true
                mActivity.invalidateOptionsMenu()
            }
            // Passes the owner of the first app whose appCategory is 1 to the adapter. If no app
            // matches, this is null.
            appOwner = zcApplicationList.firstOrNull { it.appCategory == 1 }?.appOwner
        }
        if (
            null != favoriteComponentList && favoriteComponentList.isNotEmpty()){
            recyclerView.visibility = View.VISIBLE
            noComponentsAvailableTextview.visibility = View.GONE
            // Each successful load builds a new adapter, which replaces the previous one.
            val favoritesComponentListAdapter =
                FavoritesComponentListAdapter(mActivity, favoriteComponentList, appOwner)
            favoritesComponentListAdapter.itemClickListener = object : FavoritesComponentListAdapter.OnItemClickListener {
                override fun onItemClick(component: ZCComponent) {
                    ZCTheme.layoutType = 1
                    // Global current application and component are set before the target activity
                    // is chosen. The non-null assertion below throws if no matching application
                    // was found.
                    ZOHOCreator.currentApplication = ApplicationDashboardUtil.getZCApplicationObjectForCurrentApplication(
                            zcApplicationList, component.appOwner, component.appLinkName, component.zCApp.appName)
                    ZOHOCreator.currentComponent = component
                    // Forms keep their existing offline flag. Every other type follows the current
                    // application's offline support.
                    if(component.type != ZCComponentType.FORM){
                        component.shouldStoredInOffline = ZOHOCreator.currentApplication!!.isOfflineSupported
                    }
                    // A null class means nothing happens: no translation work, no analytics event
                    // and no activity is started.
                    val cls = ZCBaseUtil.chooseActivity(component.type)
                    cls?.apply {
                        ApplicationDashboardUtil.doTranslationRelatedWork(mActivity, ZOHOCreator.currentApplication)
                        ZOHOCreator.addJAnalyticsEvent(6017);
                        var intent = Intent(mActivity,cls)
                        val extras = Bundle()
                        extras.putParcelable("ZCCOMPONENT", component)
                        extras.putBoolean("isFavoriteComponent", true)
                        intent.putExtras(extras)
                        startActivity(intent)
                    }
                }

                override fun onRightSwipeMenuClicked(position: Int, component: ZCComponent) {
                    // Removes the favorite from the database first, then from the list given to
                    // the adapter, then notifies the adapter of the removed position.
                    ZOHOCreator.recordDBHelper!!.removeComponentFromFavorites(component)
                    favoriteComponentList.remove(component)
                    favoritesComponentListAdapter.notifyItemRemoved(position)
                    // When the last favorite is removed, the list is swapped for the empty-state
                    // text without a new fetch.
                    if (favoriteComponentList.isEmpty()){
                        recyclerView.visibility = View.GONE
                        noComponentsAvailableTextview.visibility = View.VISIBLE
                    }
                }
            }
            recyclerView.adapter = favoritesComponentListAdapter
        } else {
            // The text is reset here as well as in onViewCreated, so the empty state always shows
            // the no-favorites message.
            noComponentsAvailableTextview.text = mActivity.resources.getString(R.string.favouritescreen_label_nofavorites)
            recyclerView.visibility = View.GONE
            noComponentsAvailableTextview.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from MarkFavoritesActivity reloads. A cancelled return keeps the
        // current list.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            val asyncProperties = viewModel.asyncProperties {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
            }
            viewModel.fetchRequiredInfo(asyncProperties)
        }
    }

    override fun onResume() {
        super.onResume()
        // A missing or non-Boolean value counts as false. The flag is not cleared here, so each
        // resume refetches while it stays true.
        if (ZCBaseUtil.getUserObject("ISAPPLINKNAMEERROR") as? Boolean ?: false){
            val asyncProperties = viewModel.asyncProperties {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
            }
            viewModel.fetchRequiredInfo(asyncProperties)
        }
    }

    /**
     * Runs the same fetch, with the same error and progress ids, as the initial load.
     */
    override fun reloadComponent() {
        viewModel.fetchRequiredInfo(viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        })
    }

    override fun getFragmentView(): View {
        // requireView throws an IllegalStateException if this is called before the view is created
        // or after it is destroyed.
        return requireView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
