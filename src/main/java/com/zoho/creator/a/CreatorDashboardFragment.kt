/*
 * Shows the dashboard's application grid from the activity-scoped DashboardViewModel and reacts to
 * its LiveData. At view creation the list comes either from the cache, with a background refresh
 * thread started behind it, or straight from the network. The list observer redraws the grid and
 * ends the background refresh. The toolbar's search and filter actions feed the view model, and a
 * filter result that changes the workspace triggers a fresh fetch. Static fields let other code
 * reach the current instance, see whether the background refresh is running and drive the loading
 * text thread.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zoho.bookings.a.R
import com.zoho.creator.a.interfaces.SearchSupportedContainer
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.creator.a.viewmodel.DashboardViewModel
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper

/**
 * The applications tab of the dashboard: the user's applications in a grid, narrowed by the
 * chosen filter or workspace and by the search text. Tapping an application opens it (its splash,
 * then its sections).
 */
class CreatorDashboardFragment : ZCFragment() {

    /**
     * Scoped to the activity, so the list and filters outlive this fragment's views and are shared
     * with the activity.
     */
    lateinit var viewModel: DashboardViewModel
        private set
    private lateinit var mActivity: ZohoCreatorDashBoardActivity
    private lateinit var gridView: TouchyGridView
    private lateinit var noAppsTextView: ZCCustomTextView
    private lateinit var loadingTextView: ZCCustomTextView
    private var searchUIClientHelper: SearchUIClientHelper? = null

    companion object {
        /**
         * The most recent instance, for code that reaches the fragment statically; onDestroy
         * clears it only if it still points here.
         */
        @JvmStatic
        var fragmentInstance: CreatorDashboardFragment? = null

        /**
         * True from the start of AppBackgroundRefreshThread until the list observer sees a list
         * after the initial refresh. It stops a second thread from starting and holds back the
         * update alert.
         */
        @JvmStatic
        var isBackgroundAppRefreshRunning = false

        /**
         * At most one runs, because showLoadingBar stops the old thread before starting a new one.
         */
        @JvmStatic
        var loadingTextViewThread: LoadingTextViewThread? = null

        /** A toolbar action drawn with a glyph of the icon font. */
        @JvmStatic
        fun getTextViewForFontIconInMenu(context: Context, iconText: String): TextView {
            val textView = ZCCustomTextView(context)
            textView.text = iconText
            textView.gravity = Gravity.CENTER
            // The float setter takes scaled pixels, so the glyph follows the user's font size.
            textView.textSize = 20f
            textView.setTextColor(ZCBaseUtilKt.getThemeTextColor(context))
            textView.typeface = TypefaceManager.getInstance().getFontIconTypeface(context)
            return textView
        }

        @JvmStatic
        fun hideKeyboardAndClearFocus(activity: Activity, editText: EditText) {
            // Flag 0 asks for the keyboard to be hidden however it was opened.
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
            editText.clearFocus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be ZohoCreatorDashBoardActivity; any other host throws
        // ClassCastException.
        mActivity = requireActivity() as ZohoCreatorDashBoardActivity
        viewModel = ViewModelProvider(mActivity).get(DashboardViewModel::class.java)
        fragmentInstance = this
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_creator_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gridView = view.findViewById(R.id.dashboard_apps_gridview)
        noAppsTextView = view.findViewById(R.id.no_apps_textview)
        loadingTextView = view.findViewById(R.id.dashboard_loading_textview)
        fragmentContainer?.setTitleText(getString(R.string.creatordashboard_label_applications))

        // Set only once: the ZOHOUSER extra wins, then the framework's user; a null from both
        // leaves the value unset.
        if (viewModel.zohoUser.value == null) {
            (mActivity.intent.getParcelableExtra("ZOHOUSER") ?: ZOHOCreator.getZohoUser(false))?.let { viewModel.zohoUser.value = it }
        }
        // Each value redraws the whole grid with a new adapter.
        viewModel.dashboardAppList.observe(viewLifecycleOwner) {
            showApplications(it)
            // the background refresh ends with the list it fetched
            if (isBackgroundAppRefreshRunning && viewModel.isInitialAppListRefreshed) {
                isBackgroundAppRefreshRunning = false
                dismissLoadingBar()
            }
        }
        // Rebuilding the menu picks up the changed filter.
        viewModel.appFilterModifiedEvent.observe(viewLifecycleOwner) { mActivity.invalidateOptionsMenu() }

        // Error and progress layouts for the first fetch; retry fetches from the network again.
        val properties = viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
            retryFun = { reloadComponent() }
        }
        ZCBaseUtilKt.initViewModel(mActivity, viewModel, view, null, viewLifecycleOwner)
        // Skipped when the view model already holds a list, as after the view is recreated; the
        // observer then shows the kept list.
        if (viewModel.dashboardAppList.value == null) {
            if (arguments?.getBoolean("LOAD_APPS_FROM_CACHE", false) == true) {
                viewModel.fetchApplicationListFromCacheIfAvailable(viewModel.currentWorkSpace, properties)
                // the kept list shows at once; the server's is fetched behind it, with the loading bar
                if (!viewModel.isInitialAppListRefreshed && !isBackgroundAppRefreshRunning) {
                    isBackgroundAppRefreshRunning = true
                    // The static flag is set before the thread starts, so a second view creation
                    // in the meantime doesn't start another one.
                    AppBackgroundRefreshThread().start()
                }
            } else {
                viewModel.fetchApplicationListFromNetwork(viewModel.currentWorkSpace, properties)
            }
        }
    }

    private fun showApplications(applications: List<ZCApplication>?) {
        // A null list is shown like an empty one, with the no-apps message.
        val list = applications ?: emptyList()
        noAppsTextView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // An active search text switches the message to the no-matching one.
        noAppsTextView.text = getString(
            if (viewModel.searchString.isNullOrEmpty()) R.string.creatordashboard_message_noapps else R.string.creatordashboard_message_nomatchingapps
        )
        // A fresh adapter is built on each call, and clicks read the item from this adapter, so
        // positions match what is shown.
        val adapter = ZohoCreatorDashBoardAdapter(mActivity, list, HashMap())
        adapter.mItemClickListener = object : ZohoCreatorDashBoardAdapter.OnItemClickListener {
            override fun onItemClick(item: View, position: Int) {
                openApplication(adapter.getItem(position))
            }

            // Returning false leaves long clicks unconsumed.
            override fun onItemLongClick(item: View, position: Int): Boolean = false
        }
        // The column count is taken from the adapter on each redraw.
        gridView.numColumns = adapter.noOfColumns
        gridView.adapter = adapter
    }

    /** Opens the application: its splash loads the sections and then shows them. */
    private fun openApplication(application: ZCApplication) {
        // An application that carries an installationTaskId does not open.
        if (application.installationTaskId != null) {
            return
        }
        // The splash is started without extras, so the application is handed over through
        // ZOHOCreator.currentApplication, which is set first.
        ZOHOCreator.currentApplication = application
        ZOHOCreator.addJAnalyticsEvent(6001)
        startActivity(Intent(mActivity, ApplicationSplashScreen::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_creator_dashboard, menu)
        val searchItem = menu.findItem(R.id.action_search)
        // Both actions are icon-font text views set as action views, so taps reach these click
        // listeners rather than onOptionsItemSelected.
        val searchTextView = getTextViewForFontIconInMenu(mActivity, getString(R.string.icon_search))
        searchTextView.setOnClickListener { showSearch() }
        searchItem.actionView = searchTextView
        val filterItem = menu.findItem(R.id.action_filter)
        val filterTextView = getTextViewForFontIconInMenu(mActivity, getString(R.string.icon_filter))
        filterTextView.setOnClickListener { openFilter() }
        filterItem.actionView = filterTextView
    }

    private fun showSearch() {
        // Search is offered only when the container supports it; otherwise the tap does nothing.
        val container = fragmentContainer as? SearchSupportedContainer ?: return
        // Configured once and reused on later taps.
        if (searchUIClientHelper == null) {
            searchUIClientHelper = container.configureSearchLayout(this, object : SearchUICallback {
                override fun onBackIconPressed() {
                    searchUIClientHelper?.hideSearchUI(this@CreatorDashboardFragment)
                    // Leaving search clears it by searching with null.
                    viewModel.performSearch(null)
                }

                override fun onTextChanged(searchString: String) {
                    viewModel.performSearch(searchString)
                }
            }, getString(R.string.creatordashboard_label_searchapps))
        }
        // Reopens with the current search text.
        searchUIClientHelper?.showSearchUI(this, viewModel.searchString, true)
    }

    /** The filter screen: all, own, shared or one workspace's applications. */
    private fun openFilter() {
        val intent = Intent(mActivity, DashboardOptionsActivity::class.java)
        intent.putExtra("LOAD_APPLICATION_FILTER_SCREEN", true)
        intent.putExtra("Selected_Option", viewModel.currentAppsFilterId)
        val workSpaces = viewModel.workSpaceListLiveData.value ?: emptyList()
        // The name of the filtered workspace, or null when no workspace matches its id.
        intent.putExtra("Selected_Workspace_Name", workSpaces.firstOrNull { it.workSpaceId == viewModel.currentAppsFilteredWorkSpaceId }?.name)
        val filters = ArrayList<Int>()
        // Falls back to filter 1 alone when no filters are loaded yet.
        filters.addAll(viewModel.zcApplicationFilters.value ?: listOf(1))
        intent.putIntegerArrayListExtra("Available_Filters", filters)
        intent.putStringArrayListExtra("WorkspaceNameList", ArrayList(workSpaces.map { it.name }))
        // Request code 1001 is matched in onActivityResult.
        startActivityForResult(intent, 1001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            val workSpaceName = data.getStringExtra("Selected_Workspace_Name")
            // The workspace is found again by name; the first match wins, and a missing name gives
            // null.
            val workSpace = viewModel.workSpaceListLiveData.value?.firstOrNull { it.name == workSpaceName }
            // A result without Selected_Option keeps the current filter id.
            viewModel.setFilter(data.getIntExtra("Selected_Option", viewModel.currentAppsFilterId), workSpace?.workSpaceId)
            // The list holds one workspace's applications: another workspace's are fetched.
            val listed = workSpace ?: viewModel.defaultWorkspace
            // Example: with workspace A listed, picking B sets B and fetches; picking A again, or
            // no workspace while the default is A, only changes the filter.
            if (listed != null && listed.workSpaceId != viewModel.currentWorkSpace?.workSpaceId) {
                viewModel.currentWorkSpace = listed
                reloadComponent()
            }
        }
    }

    override fun interceptBackPressed(): Boolean {
        // Back is consumed only when the search UI is showing and hideSearchUI reports it handled;
        // otherwise the container handles it.
        return searchUIClientHelper?.let { it.isSearchUIShowing() && it.hideSearchUI(this) } ?: false
    }

    /**
     * The update alert waits while the background refresh runs or the fragment is detached.
     */
    fun canShowAppUpdateAlert(): Boolean = isAdded && !isBackgroundAppRefreshRunning

    fun showLoadingBar() {
        if (!isAdded) return
        loadingTextView.visibility = View.VISIBLE
        // Stops any earlier thread, so only one updates the text.
        loadingTextViewThread?.stopThread()
        loadingTextViewThread = LoadingTextViewThread(getString(R.string.creatordashboard_label_refreshing)).also { it.start() }
    }

    fun dismissLoadingBar() {
        loadingTextViewThread?.stopThread()
        loadingTextViewThread = null
        if (isAdded) loadingTextView.visibility = View.GONE
    }

    fun setTextToLoading(text: String) {
        // Can be called from a background thread: the text is set on the UI thread, and only while
        // the fragment is attached.
        activity?.runOnUiThread { if (isAdded) loadingTextView.text = text }
    }

    fun hideAppRefreshLoader() {
        if (isAdded) loadingTextView.visibility = View.GONE
    }

    fun checkAndShowAppRefreshLoader() {
        if (isAdded && isBackgroundAppRefreshRunning) loadingTextView.visibility = View.VISIBLE
    }

    /** Drops the grid's views while another tab covers this one. */
    fun clearAllViews() {
        // Detaching the adapter drops its item views; constructLayoutForToolbar rebuilds them.
        if (isAdded) gridView.adapter = null
    }

    fun constructLayoutForToolbar(toolbar: Toolbar) {
        fragmentContainer?.setTitleText(getString(R.string.creatordashboard_label_applications))
        // Rebuilds the grid from the list kept in the view model, without fetching.
        showApplications(viewModel.dashboardAppList.value)
    }

    /** Fetches the list again when it was never fetched from the server in this session. */
    fun refreshAppListIfNecessary() {
        if (!viewModel.isInitialAppListRefreshed) {
            // Set before the fetch, so a second call while it runs doesn't fetch again.
            viewModel.isInitialAppListRefreshed = true
            viewModel.fetchApplicationListFromNetwork(viewModel.currentWorkSpace, viewModel.asyncProperties {
                // Refreshes quietly, without the progress layout.
                showLoading = false
            })
        }
    }

    fun showLayoutForOfflineOrFailedEntriesIfEntryExists() {
        val offlineLayout = view?.findViewById<View>(R.id.dashboard_offline_entries_layout) ?: return
        val dbHelper = ZOHOCreator.recordDBHelper
        // Shown only when the record database exists and holds at least one entry made offline.
        offlineLayout.visibility = if (dbHelper != null && dbHelper.getAllEntriesMadeOfflineCount() > 0) View.VISIBLE else View.GONE
    }

    /**
     * Throws if the fragment has no view yet.
     */
    override fun getFragmentView(): View = requireView()

    override fun reloadComponent() {
        viewModel.fetchApplicationListFromNetwork(viewModel.currentWorkSpace, viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
            retryFun = { reloadComponent() }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check keeps a newer instance registered when an older one is destroyed
        // later.
        if (fragmentInstance === this) {
            fragmentInstance = null
        }
    }
}
