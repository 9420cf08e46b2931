/*
 * Shows a related report's records as a paged list, using a holder read from the shared
 * user-object store under "RelatedBlockReport". onCreate builds the toolbar, a divided
 * RecyclerView, a load-more footer and the adapter, but only when every required piece of the
 * holder is present. Reaching the end of the list calls onLoadMore, which fetches the next page in
 * a coroutine and then refreshes the adapter and footer. The toolbar's add item starts the
 * add-record flow, and any RESULT_OK from a started activity is passed back to the caller before
 * this screen closes.
 */
package com.zoho.creator.ui.report.base

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.base.viewmodel.OpenUrlDefaultViewModel
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.base.utils.DetailViewUtil

import kotlinx.coroutines.launch

class RelatedRecordsListActivity : ZCBaseActivity(),
        CustomRecyclerView.OnLoadMoreListener, ReportActionClientUIHelper, AndroidUIModeOverridableHelper {

    /**
     * Obtained first in onCreate because initViewModel and the asyncProperties call in onLoadMore
     * both depend on it.
     */
    private lateinit var viewModel: OpenUrlDefaultViewModel
    private lateinit var mRecyclerView: PinnedHeaderRecyclerView
    private var mToolbar: Toolbar? = null
    private var mAdapter: RelatedRecordsRecyclerAdapter? = null

    /**
     * Filled only when the stored user object is a RelatedBlockInstanceHolder; relatedReport and
     * baseReport are copied from it so later code can read them directly.
     */
    private var mHolder: RelatedBlockInstanceHolder? = null
    private var relatedReport: ZCReport? = null
    private var baseReport: ZCReport? = null
    /**
     * Footer switcher: child 0 is shown while a page is loading and child 1 when there is no
     * network, and its retryLayout starts onLoadMore again.
     */
    private var loadMoreView: ViewSwitcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this)[OpenUrlDefaultViewModel::class.java]

        val userObject = ZCBaseUtil.getUserObject("RelatedBlockReport")
        if (userObject is RelatedBlockInstanceHolder) {
            mHolder = userObject
            relatedReport = mHolder!!.relatedReport
            baseReport = mHolder!!.baseReport
        }
        val instanceHolder = mHolder
        // The branches are checked in order, and only the last one builds the UI. A splash
        // restart, a missing holder, a null related report or a null parentDatablock each leave
        // the screen without a content view, and the later fields unset.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            //Started from Splash Activity
        } else if (instanceHolder == null) {

        } else if (relatedReport == null) {
        } else if (instanceHolder.parentDatablock != null) {
            // The theme is applied before setContentView so the inflated layout uses it.
            ZCBaseUtil.setTheme(ZCBaseUtil.getThemeColorType(), this)
            setContentView(R.layout.activity_related_records_list)
            ZCBaseUtilKt.initViewModel(this, viewModel, window.decorView)
            mToolbar = findViewById(R.id.toolBar)
            mRecyclerView = findViewById(R.id.related_records_recyclerView)
            setSupportActionBar(mToolbar)
            ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, instanceHolder.datablock.title)
            setListenerForToolbarButtons(mToolbar)
            ZCBaseUtilKt.initViewModel(this, viewModel, window.decorView)
            mRecyclerView.layoutManager = LinearLayoutManager(this)
            val divider = RecyclerViewItemDecoration(
                    this,
                    LinearLayoutManager.VERTICAL,
                    getDividerDrawable()
            )
            // Insets the divider by 8dp on the left and right.
            divider.setDrawableLeftRightMargin(ZCBaseUtil.dp2px(8, this), ZCBaseUtil.dp2px(8, this))

            mRecyclerView.addItemDecoration(divider)
            // This activity receives the list's end-of-scroll callbacks through onLoadMore.
            mRecyclerView.setLoadMoreListener(this)

            // Inflated with the RecyclerView as parent but not attached, so it gets matching
            // layout params and the adapter decides where to show it.
            loadMoreView = LayoutInflater.from(this).inflate(
                    R.layout.footer_loadmore_viewswitcher, mRecyclerView, false
            ) as ViewSwitcher
            loadMoreView!!.setBackgroundColor(
                    ContextCompat.getColor(
                            this,
                            R.color.detail_view_related_records_load_more_bg_color
                    )
            )
            // Retry only starts a fetch when the network is available; otherwise it shows the
            // no-network toast and leaves the retry view in place.
            loadMoreView!!.findViewById<View>(R.id.retryLayout).setOnClickListener {
                if (ZCBaseUtil.isNetworkAvailable(this)) {
                    onLoadMore(mRecyclerView)
                } else {
                    ZCToast.makeText(
                            this,
                            this@RelatedRecordsListActivity.resources.getString(R.string.commonerror_nonetwork),
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // The action handler targets the related report and is passed into the layout builder
            // that renders each row.
            val reportActionHandler = ReportActionHandler(this, null, null, instanceHolder.relatedReport, this)
            val detailViewUtil = DetailViewUtil

            // The adapter uses a layout builder built from the base report, the parent datablock,
            // the related report and its datablock, and starts with the records already loaded in
            // relatedReport.
            mAdapter = RelatedRecordsRecyclerAdapter(
                    this,
                    mHolder!!,
                    detailViewUtil.getLayoutBuilder(
                            this,
                            mHolder!!.baseReport,
                            null,
                            reportActionHandler,
                            LayoutBuilderHelper(this, null),
                            mHolder!!.parentDatablock!!,
                            mHolder!!.relatedReport,
                            mHolder!!.datablock),
                    relatedReport!!.records
            )
            // The footer is set before the adapter is attached, so a report already at its last
            // page shows no load-more row.
            setLoadMoreViewToAdapter()
            mRecyclerView.adapter = mAdapter
        }
    }

    private fun getDividerDrawable(): Drawable {
        val horizontal = ShapeDrawable(RectShape())
        horizontal.paint.color =
                ContextCompat.getColor(this, R.color.detail_view_related_records_list_divider_color)
        // An intrinsic height of 1 makes each divider one pixel thick, in the divider color.
        horizontal.intrinsicHeight = 1
        return horizontal
    }

    /**
     * The add item is added only when the datablock's action entry for key 8 is a ZCRecordAction
     * whose first action is ADD. The menu is cleared first, and true is returned in every case.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val bulkActionObj =
                mHolder?.datablock?.datablockActionsMap?.get(8) as ZCRecordAction?
        if (bulkActionObj != null && bulkActionObj.actions.size > 0
                && bulkActionObj.actions[0]!!.type === ZCActionType.ADD) {

            menu.clear()
            // Menu.NONE is 0, so this item's id is 54, the value onOptionsItemSelected checks.
            val item = menu.add(Menu.NONE, Menu.NONE + 54, Menu.NONE, resources.getString(R.string.ui_label_addrecord))
            item.icon = FontIconDrawable(this, resources.getString(R.string.icon_add), 17, Color.WHITE)
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == Menu.NONE + 54) {
            // mHolder can be dereferenced here because the item with this id is only added when
            // the holder's datablock is present.
            ZCViewUtil.addRecordToRelatedBlockView(this, baseReport, mHolder!!.record, mHolder!!.datablock, null)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            // The toolbar's back/cancel area shows the close icon, and tapping it behaves like the
            // back button.
            val backCancelLayout = toolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout
            (backCancelLayout.findViewById<View>(R.id.backCancelActionIcon) as TextView).text =
                    resources.getString(R.string.icon_close)
            backCancelLayout.setOnClickListener { onBackPressed() }
        }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
        ZCBaseUtil.changeToolbarDrawable(this, mToolbar, false, false)
    }

    /**
     * Two guards: isLoadMoreHandled stops a second fetch while one is running, and isLastReached
     * stops fetching once every page is loaded.
     */
    override fun onLoadMore(recyclerView: CustomRecyclerView) {
        if (!mRecyclerView.isLoadMoreHandled && !relatedReport!!.isLastReached) {

            if (ZCBaseUtil.isNetworkAvailable(this)) {
                // The loading child is shown and the flag is set before the coroutine starts, so
                // repeated scroll callbacks during the fetch are ignored.
                loadMoreView!!.displayedChild = 0
                mRecyclerView.isLoadMoreHandled = true
                lifecycleScope.launch {
                    val asyncProperties = viewModel.asyncProperties {}
                    this@RelatedRecordsListActivity.executeAsync(asyncProperties) {
                        // The report is read again inside the async block, and isLastReached is
                        // checked again, because its state can change between the scroll callback
                        // and the time the block runs.
                        val relatedReport = relatedReport ?: return@executeAsync
                        if (relatedReport.isLastReached) {
                            return@executeAsync
                        }
                        try {
                            // Fetches the next page for the parent record's id, passing the
                            // datablock and the current network state. The adapter is later given
                            // relatedReport.records, so the new page must show up in that list.
                            this@RelatedRecordsListActivity.relatedReport!!.loadMoreRelatedViewRecords(
                                    baseReport!!, mHolder!!.datablock,
                                    mHolder!!.record.recordId, ZCBaseUtil.isNetworkAvailable(this@RelatedRecordsListActivity)
                            )
                        } finally {
                            // The flag is cleared once the fetch ends, normally or by throwing; when the
                            // block returns early, this line is never reached.
                            mRecyclerView.isLoadMoreHandled = false
                        }
                    }
                    // If the activity is closing, the adapter is not touched after the fetch.
                    if (isFinishing) {
                        return@launch
                    }
                    ZOHOCreator.addJAnalyticsEvent(14001)
                    // The whole record list is handed over again, the footer is rechecked so it
                    // disappears after the last page, and the full list is redrawn.
                    mAdapter!!.setRecords(relatedReport!!.records)
                    setLoadMoreViewToAdapter()
                    mAdapter!!.notifyDataSetChanged()
                }
            } else {
                // With no network, the retry child is shown and the flag stays clear, so a retry
                // tap or a later scroll can try again.
                loadMoreView!!.displayedChild = 1
            }
        }
    }

    /**
     * The footer is attached only while more pages remain to be fetched.
     */
    private fun setLoadMoreViewToAdapter() {
        if (relatedReport!!.isLastReached) {
            mAdapter!!.setLoadMoreView(null)
        } else {
            mAdapter!!.setLoadMoreView(loadMoreView)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result is forwarded, together with its data, and this screen then
        // finishes; any other result code is ignored.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Bulk selection is not supported on this screen, so any request for it throws.
     */
    override fun showOptionForBulkSelection(action : ZCAction) {
        throw UnsupportedOperationException("Bulk action not support")
    }

    override fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>) {}

    override fun executeReportActionAsync(action: ZCAction) {}
}
