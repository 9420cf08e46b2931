/*
 * Shows the user's notifications as a paged, swipeable list, with pull-to-refresh, a filter
 * picker, mark-all-read and per-item actions. onCreate gets the fragment-scoped list view model,
 * the application-wide count view model and the two bottom-sheet managers. onViewCreated binds the
 * views, sets up paging and refresh, registers observers and starts the first fetch, which must
 * follow observer registration. Every list result flows through the notificationListLiveData
 * observer into configureLayout, which builds the adapter once and later feeds it new data. The
 * selected filter lives in the view model and is read by paging, count updates and the menu;
 * isLoadMoreRunning and the saved application are fragment-local state.
 */
package com.zoho.creator.a.dashboard

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zoho.bookings.a.R
import com.zoho.creator.a.ZCreatorApplication
import com.zoho.creator.a.dashboard.adapters.NotificationListAdapter
import com.zoho.creator.a.utils.NotificationUtil
import com.zoho.creator.a.viewmodel.NotificationCountViewModel
import com.zoho.creator.a.viewmodel.NotificationViewModel
import com.zoho.creator.customviews.customrecyclerview.AbstractSwipeMenuBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.notification.UnreadNotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.detail.base.AbstractReportNotification
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observeUntilComplete
import com.zoho.creator.ui.base.theme.ui.ZCTheme

class NotificationListFragment : ZCFragment() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: CustomRecyclerView
    private lateinit var noComponentsAvailableTextview: ZCCustomTextView
    /**
     * Set in openNotification from the current application just before leaving for a notification,
     * and written back in onResume, but only when isFromComponents is true.
     */
    private var oldZCAppBeforeNotificationClick: ZCApplication? = null

    private lateinit var viewModel: NotificationViewModel
    private lateinit var countViewModel: NotificationCountViewModel
    private lateinit var filterBottomSheetManager: NotificationFilterBottomSheetManager
    private lateinit var itemBottomSheetManager: NotificationPreferredReportBottomSheetManager
    /**
     * Read from the activity intent's "FROM_COMPONENTS" extra; it picks the refresh spinner colour
     * and decides whether onResume restores the saved application.
     */
    private var isFromComponents: Boolean = false
    /**
     * Keeps load-more to one request at a time: set in initiateLoadMore and cleared once that
     * request reaches any status other than LOADING.
     */
    private var isLoadMoreRunning: Boolean = false

    /**
     * requireView throws if this is called when no view exists, so callers must only use it
     * between onCreateView and onDestroyView.
     */
    override fun getFragmentView(): View {
        return requireView()
    }

    /**
     * This reload passes no actionID, so on success the observer neither clears nor refetches the
     * unread count.
     */
    override fun reloadComponent() {
        viewModel.fetchNotificationList(viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        })
    }

    internal lateinit var mActivity: ZCBaseActivity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a ZCBaseActivity; the cast throws otherwise.
        mActivity = requireActivity() as ZCBaseActivity
        // The list view model is scoped to this fragment, while the count view model comes from
        // the application delegate and is shared beyond this screen.
        viewModel = ViewModelProvider(this).get(NotificationViewModel::class.java)
        countViewModel = ZCreatorApplication.delegate.notificationCountViewModel
        isFromComponents = mActivity.intent.getBooleanExtra("FROM_COMPONENTS", false)
        filterBottomSheetManager = NotificationFilterBottomSheetManager(mActivity)
        itemBottomSheetManager = NotificationPreferredReportBottomSheetManager(mActivity)
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // be invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_notification_list_layout,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.dashboard_options_SwipeRefreshLayout)
        recyclerView = view.findViewById(R.id.dashboard_options_custom_recyclerview)
        noComponentsAvailableTextview = view.findViewById(R.id.noComponentsAvailableTextview)
        // Screens opened from components use the app's theme colour for the spinner; otherwise the
        // default creator colour is used.
        if (isFromComponents) {
            swipeRefreshLayout.setColorSchemeColors(*intArrayOf(ZCBaseUtil.getThemeColor(mActivity)))
        } else {
            swipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.default_creator_theme_color))
        }
        // Pull-to-refresh tags its request with actionID 101, so on success the observer refetches
        // the unread count from the server rather than clearing it.
        swipeRefreshLayout.setOnRefreshListener {
            val refreshProperties = viewModel.asyncProperties {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
                loaderType = 1000
                actionID = 101
            }
            viewModel.fetchNotificationList(refreshProperties)
        }
        val layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // One listener does two jobs: it gates pull-to-refresh by scroll position and triggers
        // paging near the end of the list.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Refresh is allowed only while the first row is fully visible, so a downward drag
                // in the middle of the list scrolls instead of refreshing.
                swipeRefreshLayout.isEnabled =
                    layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                // Until an adapter and a loaded list both exist there is nothing to page.
                val adapter = recyclerView.adapter ?: return
                val notificationList = viewModel.notificationListLiveData.value?.data ?: return
                // Once the server reports the last page, scrolling never requests more.
                if (notificationList.isLastReached) {
                    // No more data
                } else {
                    // Paging is skipped while a full refresh runs, so an appended page cannot race
                    // a reload of the whole list.
                    if (swipeRefreshLayout.isRefreshing) {
                        // Refresh already in progress
                    } else {
                        val lastPosition =
                            layoutManager.findLastCompletelyVisibleItemPosition()
                        // The last row index is compared with itemCount - 1; with 21 adapter
                        // items, paging starts when position 20 is fully visible. Repeated scroll
                        // events are absorbed by the guard inside initiateLoadMore.
                        if (lastPosition == adapter.itemCount - 1) {
                            initiateLoadMore()
                        }
                    }
                }
            }
        })
        noComponentsAvailableTextview.setText(R.string.notificationlist_nonotifications)
        // Observers are registered before any fetch, so the first LOADING emission already drives
        // the progress and error handling.
        addObservers(view)
        fragmentContainer?.setTitleText(getString(R.string.appsettings_label_notifications))

        // When the caller asks to load from cache and the view model still holds a list, for
        // example after the view is recreated while the fragment's view model lives on, no request
        // is made; the observer just registered receives that stored value.
        val load_apps_from_cache =
            arguments?.getBoolean("LOAD_APPS_FROM_CACHE", false) ?: false
        // The first load uses actionID 100, so on success the observer clears the unread count.
        // The retry callback repeats the same request with the same ids and actionID.
        val properties = viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
            actionID = 100
            retryFun = {
                viewModel.fetchNotificationList(viewModel.asyncProperties {
                    networkErrorId = R.id.networkerrorlayout
                    progressbarId = R.id.relativelayout_progressbar
                    actionID = 100
                })
            }
        }
        if (load_apps_from_cache) {
            val notifications = viewModel.notificationListLiveData.value
            if (notifications != null) {
                return
            }
        }
        viewModel.fetchNotificationList(properties)
    }

    private fun addObservers(rootView: View) {
        viewModel.notificationListLiveData.observe(viewLifecycleOwner) {
            // Each emission goes to the shared screen helper first, before the fragment's own
            // handling below.
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, rootView, it)
            // The spinner stops on any settled status, success or error, so a failed refresh does
            // not leave it spinning.
            if (it.status != ResourceStatus.LOADING) {
                swipeRefreshLayout.isRefreshing = false
            }
            if (it.status == ResourceStatus.SUCCESS) {
                // A SUCCESS resource is assumed to always carry data; the !! throws otherwise.
                val data = it.data!!
                configureLayout(data)
                // 100: initial load, 101: pull to refresh
                if (it.asyncProperties.actionID == 100) {
                    updateNotificationCount()
                }
                if (it.asyncProperties.actionID == 101) {
                    fetchNotificationCount()
                }
            }
            // The menu is rebuilt after every emission so the filter icon's marker and the filter
            // item's visibility follow the latest state.
            mActivity.invalidateOptionsMenu()
        }
        // Only the menu depends on the filter list; it decides in onPrepareOptionsMenu whether the
        // filter item is shown.
        viewModel.notificationFilterListLiveData.observe(viewLifecycleOwner) {
            mActivity.invalidateOptionsMenu()
        }
    }

    /**
     * Asks the shared count view model to reload the unread count, so other observers of that
     * count pick up the new value.
     */
    private fun fetchNotificationCount() {
        val properties = viewModel.asyncProperties {
            loaderType = 1000
        }
        countViewModel.fetchNotificationCount(properties)
    }

    /**
     * Marks notifications as seen on the server and sets the shared count to 0 locally. It is
     * skipped while any filter is selected, or when the count is already known to be 0. A count
     * that has not loaded yet (null) does not stop it. Example: a count of 5 with no filter leads
     * to the server call, and on success the count becomes 0, reusing the existing properties, or
     * these ones if none exist.
     */
    private fun updateNotificationCount() {
        val selectedFilter = viewModel.selectedFilter
        if (selectedFilter != null) return
        val countResource = countViewModel.notificationCountLiveData.value
        val isEmpty = countResource?.data?.let { it == 0 } ?: false
        if (isEmpty) return
        val properties = viewModel.asyncProperties {
            loaderType = 1000
        }
        viewModel.updateNotificationCount(properties)
            .observeUntilComplete(this) { resource ->
                if (resource.status == ResourceStatus.SUCCESS) {
                    countViewModel.notificationCountLiveData.value =
                        Resource.success(
                            0, countViewModel.notificationCountLiveData.value?.asyncProperties
                                ?: properties
                        )
                }
            }
    }

    /**
     * Appends a loaded page to the existing adapter. If no NotificationListAdapter exists yet, for
     * example because the first result was empty, the page is dropped without any error.
     */
    private fun addDataToAdapter(data: ZCNotificationListInfo) {
        val adapter = recyclerView.adapter as? NotificationListAdapter ?: return
        adapter.addItemsToAdapter(data)
    }

    /**
     * The first non-empty result creates and fully wires the adapter; later results reuse it. An
     * empty result only swaps the list for the empty-state text and keeps any existing adapter.
     */
    private fun configureLayout(data: ZCNotificationListInfo) {
        val notifications = data.notifications
        if (notifications.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            noComponentsAvailableTextview.visibility = View.GONE
            val adapter = recyclerView.adapter as? NotificationListAdapter
            if (adapter == null) {
                val notificationListAdapter =
                    NotificationListAdapter(mActivity, data, viewLifecycleOwner)
                notificationListAdapter.setHeaderFooterHelper(
                    NotificationAdapterFooterImpl(mActivity, recyclerView, data)
                )
                // Rows ask the view model for mention images through this helper; the cast narrows
                // the view model's LiveData to Bitmap.
                notificationListAdapter.containerHelper = object :
                    NotificationListAdapter.NotificationAdapterContainerHelper {
                    override fun getCommentImage(id: Long): LiveData<Bitmap>? {
                        @Suppress("UNCHECKED_CAST") return viewModel.getCommentMentionImage(id) as LiveData<Bitmap>
                    }
                }
                notificationListAdapter.itemClickListener = object : NotificationListAdapter.OnItemClickListener {
                    override fun onItemClick(
                        position: Int, sectionInfo: Int,
                        notification: ZCNotification
                    ) {
                        ZOHOCreator.addJAnalyticsEvent(6018)
                        handleNotificationOnClick(position, sectionInfo, notification)
                    }

                    // After the view model toggles the read state, the row is redrawn on success.
                    // A notification that is now read is removed when the Unread filter is active,
                    // because it no longer matches that filter.
                    override fun markReadUnReadClicked(
                        position: Int, sectionInfo: Int,
                        notification: ZCNotification
                    ) {
                        val properties = viewModel.asyncProperties {
                            networkErrorId = R.id.networkerrorlayout
                            progressbarId = R.id.relativelayout_progressbar
                            loaderType = 999
                            isShowAlertDialogForErrorOccurredCase = true
                            fallbackToScreenResource = false
                        }
                        viewModel.markReadOrUnReadNotification(notification, properties)
                            .observeUntilComplete(this@NotificationListFragment) {
                                ZCBaseUtilKt.doDefaultScreenHandlingForResource(
                                    mActivity, requireView(), it, null
                                )
                                if (it.status != ResourceStatus.LOADING) {
                                    // The swipe menu closes once the request settles, whether it
                                    // succeeded or failed.
                                    notificationListAdapter.smoothCloseSwipeMenu()
                                }
                                // A null result counts as failure, since only an exact true is
                                // treated as success.
                                val success: Boolean = it.data == true
                                if (success) {
                                    notificationListAdapter.notifyItemChanged(position)
                                }
                                if (notification.isRead) {
                                    val viewModelFilter = viewModel.selectedFilter
                                    if (viewModelFilter is UnreadNotificationFilter) {
                                        removeNotificationFromAdapter(
                                            position, sectionInfo, notification
                                        )
                                    }
                                }
                            }
                    }

                    // The row is removed only when the server reports true; on failure it stays
                    // and only the swipe menu closes.
                    override fun onClearClicked(
                        position: Int, sectionInfo: Int,
                        notification: ZCNotification
                    ) {
                        val properties = viewModel.asyncProperties {
                            networkErrorId = R.id.networkerrorlayout
                            progressbarId = R.id.relativelayout_progressbar
                            loaderType = 999
                            isShowAlertDialogForErrorOccurredCase = true
                            fallbackToScreenResource = false
                        }
                        viewModel.clearNotification(notification, properties)
                            .observeUntilComplete(this@NotificationListFragment) {
                                ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, requireView(), it, null)
                                if (it.status != ResourceStatus.LOADING) {
                                    notificationListAdapter.smoothCloseSwipeMenu()
                                }
                                val success = it.data == true
                                if (success) {
                                    removeNotificationFromAdapter(
                                        position, sectionInfo, notification
                                    )
                                }
                            }
                    }

                }
                // Pull-to-refresh is turned off while a row is being swiped, so a swipe with some
                // vertical drift is not taken as a refresh.
                notificationListAdapter.setSwipeTouchClientListener(object :
                    AbstractSwipeMenuBaseAdapter.OnSwipeMenuTouchClientListener {
                    override fun onSwipeChanged(swiping: Boolean) {
                        swipeRefreshLayout.isEnabled = !swiping
                    }
                })
                recyclerView.adapter = notificationListAdapter
            } else {
                // The whole new list goes to the existing adapter, unlike paging, which appends
                // through addItemsToAdapter. The footer is given the same data so its state
                // follows the latest list.
                adapter.setItemsToAdapter(data)
                val footerHelper =
                    adapter.headerFooterHelper as NotificationAdapterFooterImpl
                footerHelper.notificationInfo = data
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val first = layoutManager.findFirstVisibleItemPosition()
                // If the user is at or near the top (first visible position 0 or 1), the list
                // jumps to position 0 so refreshed items at the top are seen. A user scrolled to
                // position 10 keeps their place.
                if (first <= 1) {
                    layoutManager.scrollToPosition(0)
                }
            }
        } else {
            recyclerView.visibility = View.GONE
            noComponentsAvailableTextview.visibility = View.VISIBLE
        }
    }

    /**
     * There are three outcomes. An UNKNOWN category shows the update-app dialog. A read
     * notification with actionType 0 does nothing. Anything else fetches the record detail. The
     * read state is captured before the request, so the later check uses the state at tap time.
     */
    private fun handleNotificationOnClick(
        position: Int, sectionInfo: Int, notification: ZCNotification
    ) {
        val isUnReadNotification = !notification.isRead
        val category = notification.category
        if (category == ZCNotificationCategory.UNKNOWN) {
            showUnSupportedNotificationDialog()
        } else if (!isUnReadNotification && notification.actionType == 0) {
        } else {
            val properties = viewModel.asyncProperties {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
                loaderType = 999
                isShowAlertDialogForErrorOccurredCase = true
                isShowCrouton = true
                fallbackToScreenResource = false
            }
            val recordDetailLiveData =
                viewModel.fetchNotificationRecordDetails(notification, properties)
            // Observed with the fragment itself as owner, not the view lifecycle. The observer
            // removes itself once a non-LOADING status arrives, so it handles a single result per
            // tap.
            recordDetailLiveData.observe(this, object : Observer<Resource<ZCAbstractNotificationDetail>> {
                override fun onChanged(resource: Resource<ZCAbstractNotificationDetail>) {
                    ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, requireView(), resource, null)
                    if (resource.status == ResourceStatus.SUCCESS) {
                        // An unread notification that was opened is redrawn. It is also removed
                        // from the list when the Unread filter is active.
                        if (isUnReadNotification) {
                            val adapter = recyclerView.adapter as NotificationListAdapter
                            adapter.notifyItemChanged(position)
                            val viewModelFilter = viewModel.selectedFilter
                            if (viewModelFilter is UnreadNotificationFilter) {
                                removeNotificationFromAdapter(position, sectionInfo, notification)
                            }
                        }
                        // actionType 0 means the tap only marks the notification read; nothing is
                        // opened.
                        if (notification.actionType == 0) return
                        val data = resource.data!!
                        openNotification(data)
                    }
                    if (resource.status != ResourceStatus.LOADING) {
                        recordDetailLiveData.removeObserver(this)
                    }
                }
            })
        }
    }

    /**
     * Removing the last row shows the empty-state text. This is posted to the RecyclerView so it
     * runs after the removal's own layout pass.
     */
    internal fun removeNotificationFromAdapter(
        position: Int, sectionInfo: Int, notification: ZCNotification
    ) {
        val adapter = recyclerView.adapter as NotificationListAdapter
        adapter.removeNotification(position, sectionInfo, notification)
        if (adapter.itemCount == 0) {
            recyclerView.post {
                noComponentsAvailableTextview.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }
    }

    /**
     * The current application is saved before navigating away so onResume can restore it. A report
     * notification with preferred reports first shows the bottom sheet, whose callback starts the
     * intent. Every other case starts the intent directly.
     */
    private fun openNotification(data: ZCAbstractNotificationDetail) {
        oldZCAppBeforeNotificationClick = ZOHOCreator.currentApplication
        if (data is AbstractReportNotification) {
            val preferredReportList = data.preferredReportList
            if (!preferredReportList.isNullOrEmpty()) {
                itemBottomSheetManager.showBottomSheet(data) {
                    startIntentForNotification(data)
                }
                return
            }
        }
        startIntentForNotification(data)
    }

    /**
     * The "notificationList" flag is put into the bundle passed along with the notification.
     */
    internal fun startIntentForNotification(data: ZCAbstractNotificationDetail) {
        val bundle = Bundle()
        bundle.putBoolean("notificationList", true)
        NotificationUtil.startIntentForNotification(mActivity, data, bundle)
    }

    /**
     * Items are taken by index, 0 for mark-all-read and 1 for the filter, so this depends on the
     * item order in add_and_delete_menu. A theme icon colour starting with "#" is parsed directly;
     * anything else falls back to the theme's menu-icon colour. A selected filter adds a marker
     * drawable to the filter icon.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.add_and_delete_menu, menu)
        val density = mActivity.resources.displayMetrics.density
        val menuIconColor = ZCTheme.getMenuIconColor(mActivity)
        val iconColor: Int
        if (menuIconColor.startsWith("#")) {
            iconColor = Color.parseColor(menuIconColor)
        } else {
            iconColor = ZCBaseUtilKt.getThemeColorForMenuIcon(mActivity)
        }
        val themeColor = ZCBaseUtil.getThemeColor(1, mActivity)
        val markAllAsRead = menu.getItem(0)
        ZCBaseUtilKt.setNavigationMenuIconView(
            mActivity, markAllAsRead, getString(R.string.icon_notification_all_read),
            0, iconColor, -1, themeColor
        ).setOnClickListener {
            performMarkAllAsReadAction()
        }
        val filterItem = menu.getItem(1)
        val filterMenuView = ZCBaseUtilKt.setNavigationMenuIconView(
            mActivity, filterItem, getString(R.string.icon_notification_filter),
            0, iconColor, -1, themeColor
        )
        val filterIcon =
            filterMenuView.findViewById<ZCCustomTextView>(R.id.actionbar_menu_image)
        val selectedFilter = viewModel.selectedFilter
        if (selectedFilter != null) {
            val drawable = ContextCompat.getDrawable(
                mActivity,
                R.drawable.dashboard_apps_filtered_notification_drawable
            )
            filterIcon.setSupportForegroundDrawable(drawable, 0)
        }
        filterItem.setActionView(filterMenuView)
        filterMenuView.setOnClickListener {
            openFilterBottomSheet()
        }
    }

    /**
     * The filter item is hidden when the filter list is null or empty; this method never sets it
     * visible.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.getItem(1)
        val filterList = viewModel.notificationFilterListLiveData.value
        if (filterList.isNullOrEmpty()) {
            item.isVisible = false
        }
    }

    /**
     * The positive button opens the app's store page and then closes the dialog.
     */
    private fun showUnSupportedNotificationDialog() {
        val message = mActivity.getString(
            R.string.
            notificationscreen_message_unsupported_notification_access
        )
        val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
            mActivity, "", message,
            mActivity.getString(R.string.ui_label_update_app)
        )
        val positiveButton = dialog.getButton(BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            ZCBaseUtilKt.openAppInPlayStore(mActivity)
            dialog.dismiss()
        }
    }

    /**
     * After confirmation, the mark-all request runs and the dialog closes right away. On success
     * the list is refetched with the same properties, which carry no actionID, so the observer
     * leaves the unread count alone.
     */
    private fun performMarkAllAsReadAction() {
        val message = mActivity.getString(
            R.string.
            notificationscreen_message_mark_all_read_confirmation
        )
        val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
            mActivity, "", message,
            mActivity.getString(R.string.notificationscreen_label_mark_all_read)
        )
        val positiveButton = dialog.getButton(BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            val properties = viewModel.asyncProperties {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
                loaderType = 999
                isShowAlertDialogForErrorOccurredCase = true
                fallbackToScreenResource = false
            }
            viewModel.markAllNotificationAsRead(properties)
                .observeUntilComplete(this) { resource ->
                    ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, requireView(), resource, null)
                    val success = resource.data == true
                    if (success) {
                        viewModel.fetchNotificationList(properties)
                    }
                }
            dialog.dismiss()
        }
    }

    /**
     * The picked filter is stored in the view model before the fetch. Paging, count updates and
     * the menu marker then all read this filter.
     */
    private fun openFilterBottomSheet() {
        val notificationFilterList = viewModel.notificationFilterListLiveData.value
        filterBottomSheetManager.showBottomSheet(
            notificationFilterList,
            viewModel.selectedFilter
        ) { filter ->
            val filterProperties = viewModel.asyncProperties {
                networkErrorId = R.id.networkerrorlayout
                progressbarId = R.id.relativelayout_progressbar
                loaderType = 999
                fallbackToScreenResource = false
            }
            viewModel.selectedFilter = filter
            viewModel.fetchNotificationList(filterProperties)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * When the screen was opened from components and a notification has been opened, the
     * application saved before that click is written back as the current one.
     */
    override fun onResume() {
        super.onResume()
        if (isFromComponents && oldZCAppBeforeNotificationClick != null) {
            ZOHOCreator.currentApplication = oldZCAppBeforeNotificationClick!!
        }
    }

    /**
     * Pages by cursor: the rfId of the last loaded notification, with the current filter, is sent
     * to fetch the next page. Example: with 20 loaded items, the 20th item's rfId is sent. An
     * empty list or a request already running stops it.
     */
    private fun initiateLoadMore() {
        val data = viewModel.notificationListLiveData.value?.data ?: return
        val notifications = data.notifications
        if (notifications.isEmpty() || isLoadMoreRunning) return
        isLoadMoreRunning = true
        val properties = viewModel.asyncProperties {
            loaderType = 1000
        }
        val rfId = notifications.last().rfId
        val selectedFilter = viewModel.selectedFilter
        viewModel.loadMoreNotificationList(properties, rfId, selectedFilter)
            .observeUntilComplete(this) {
                if (it.status == ResourceStatus.SUCCESS) {
                    // Success appends the page; any settled status, success or error, frees the
                    // guard so scrolling can try again.
                    addDataToAdapter(it.data!!)
                }
                if (it.status != ResourceStatus.LOADING) {
                    isLoadMoreRunning = false
                }
            }
    }

}
