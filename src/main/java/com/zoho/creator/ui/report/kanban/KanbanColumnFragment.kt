/*
 * Shows one kanban column as a vertical record list inside a parent fragment. That parent must
 * implement KanbanColumnHelper and owns the KanbanReportViewModel that every column shares. The
 * parent hands over the column through setKanbanColumnData or setUpdatedZCKanbanColumn; until it
 * does, onCreateView returns a blank View. buildListView chooses between a progress bar, a
 * no-records message and the list, and feeds RecordListAdapter a local copy of the column's
 * records. Scrolling near the end starts a load-more through the view model, whose status comes
 * back on recordsUpdateEvent, while long-press drags are coordinated with the parent, which calls
 * back here to move records between columns on drop or on failure.
 */
package com.zoho.creator.ui.report.kanban

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.customviews.customrecyclerview.AbstractHeaderFooterRecyclerViewAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerViewHeaderFooterHelper
import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.report.base.RecordListAdapter
import com.zoho.creator.ui.report.base.RecordListAdapterHeaderFooterImpl
import com.zoho.creator.ui.report.base.ZCViewUtil

import java.util.ArrayList

/**
 * Registers itself with the adapter as the long-click listener, so a long press on a record row is
 * where a drag begins.
 */
class KanbanColumnFragment : Fragment(), RecordListAdapter.AdapterItemLongClickListener {

	private lateinit var mActivity: ZCBaseActivity

	private lateinit var viewModel: KanbanReportViewModel

	private var headerFooterImpl: CustomRecyclerViewHeaderFooterHelper? = null

	/**
	 * True while the latest load-more event has LOADING status; the scroll listener checks it so a
	 * second fetch is not started while one is running.
	 */
	private var isLoadMoreFetchInProgress: Boolean = false

	lateinit var recyclerView: CustomRecyclerView
		private set

	lateinit var progressView: View
		private set

	lateinit var noRecordsView: TextView
		private set

	private var fragmentView: FrameLayout? = null

	private var mAdapter: RecordListAdapter? = null

	/**
	 * Index of the dragged row among the RecyclerView's attached child views, not its adapter
	 * position; -1 when no row is hidden for a drag. While it is 0 or more, onCreateView skips
	 * rebuilding the list and buildListView keeps that child invisible.
	 */
	private var dragChildPositionForRestoreState = -1

	/**
	 * Set by the parent and also stored as the root view's tag, so the parent can match a view to
	 * its column.
	 */
	var columnPosition = -1
		private set

	/**
	 * Reused buffer handed to the adapter; getUpdatedRecords clears and refills this same
	 * instance, so the adapter sees zcKanbanColumn.records as of the last refresh.
	 */
	private val records: ArrayList<ZCRecord> = ArrayList()

	private val recordsUpdateEvent = MutableLiveData<ViewModelEvent<Resource<Boolean>>>()

	private val emptyGroup = emptyList<ZCGroup>()

	lateinit var zcKanbanColumn: ZCKanbanColumn
		private set

	private lateinit var kanbanColumnHelper: KanbanColumnHelper

	/**
	 * Set by setUpdatedZCKanbanColumn and consumed once in onViewStateRestored, which then
	 * rebuilds the list.
	 */
	private var isNeedToUpdate = false

	/**
	 * Index into zcKanbanColumn.records of the record being dragged out of this column, or -1 when
	 * it could not be resolved.
	 */
	var draggedRecordPositon = -1
		private set

	/**
	 * Index at which a record from another column was inserted here; updateStateOnDropFailed
	 * removes the entry at this index.
	 */
	var droppedRecordPosition = -1
		private set

	lateinit var listContainer: View
		private set

	lateinit var dragHereTextView: View
		private set

	lateinit var dragLayerChild: View
		private set

	private val scrollListener = object : RecyclerView.OnScrollListener() {

		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			super.onScrolled(recyclerView, dx, dy)
			val mAdapter: AbstractHeaderFooterRecyclerViewAdapter<*> = recyclerView.adapter as RecordListAdapter
			val layoutManager = recyclerView.layoutManager as LinearLayoutManager
			val zcReport = viewModel.getReportFromLiveData()
			val totalItemCount: Int = records.size
			val headerFooterImpl = this@KanbanColumnFragment.headerFooterImpl
			// Loads more only when no fetch is running, the report is loaded, records exist, the
			// column has not reached its last page, and the footer helper is a
			// RecordListAdapterHeaderFooterImpl that is not showing the network-error footer.
			if (!isLoadMoreFetchInProgress && zcReport != null && totalItemCount > 0 &&
				(!zcKanbanColumn.isLastReached && headerFooterImpl is RecordListAdapterHeaderFooterImpl
					&& !headerFooterImpl.isNetworkErrorFooterEnabled)
			) {
				val lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
				// Example: with getItemCount() of 22, a fetch starts as soon as the item at
				// position 20 or later is fully visible.
				if (lastCompletelyVisibleItem >= mAdapter.getItemCount() - 2) {
					initiateLoadMore()
				}
			}
		}

	}

	/**
	 * Requires the host activity to be a ZCBaseActivity and the parent fragment to be a
	 * KanbanColumnHelper; the casts throw otherwise. Scoping the ViewModel to the parent gives
	 * every column the same instance.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mActivity = activity as ZCBaseActivity
		viewModel = ViewModelProvider(requireParentFragment()).get(KanbanReportViewModel::class.java)
		kanbanColumnHelper = requireParentFragment() as KanbanColumnHelper
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		// A blank placeholder is returned while the column, the report or the component is not yet
		// available.
		if (!::zcKanbanColumn.isInitialized) {
			return View(mActivity)
		}
		if (viewModel.getReportFromLiveData() == null) {
			return View(mActivity)
		}
		if (viewModel.zcComponent == null) {
			return View(mActivity)
		}
		// The inflated view is cached in fragmentView, so view lookups and adding the scroll
		// listener happen only once per fragment instance even when onCreateView runs again.
		if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.kanban_column_fragment_layout, container, false)
				as FrameLayout

			listContainer = fragmentView!!.findViewById(R.id.kanban_list_container)
			recyclerView = fragmentView!!.findViewById(R.id.kanban_column_recyclerview)
			noRecordsView = fragmentView!!.findViewById(R.id.no_records_view)
			progressView = fragmentView!!.findViewById(R.id.kanban_column_progressbar)
			dragLayerChild = fragmentView!!.findViewById(R.id.kanbanview_drag_layer)
			dragHereTextView = dragLayerChild.findViewById(R.id.drop_here_text)
			noRecordsView.text = ZCViewUtil.getMessage(
				mActivity,
				viewModel.getZcReport(), R.string.commonerror_norecords
			)
			recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
			recyclerView.isNestedScrollingEnabled = true
			recyclerView.addOnScrollListener(scrollListener)
			// Columns that refuse drops get the disabled drag-layer drawable and no drop-here
			// text.
			if (!zcKanbanColumn.isDropAllowed) {
				progressView.visibility = View.GONE
				dragHereTextView.visibility = View.GONE
				dragLayerChild.background = ContextCompat.getDrawable(mActivity,
					R.drawable.kanban_view_drag_disabled_layer_drawable)
			} else {
				dragHereTextView.visibility = View.VISIBLE
			}
			fragmentView?.tag = columnPosition
		}
		// During a drag the list is left as it is, so the hidden dragged child keeps its place.
		if (dragChildPositionForRestoreState < 0) {
			buildListView()
		}
		registerObservers()
		return fragmentView as View
	}

	private fun registerObservers() {
		// LOADING sets the in-progress flag and any other status clears it. Only SUCCESS refreshes
		// the list, but every status updates the footer with the current network state.
		observerEvent(recordsUpdateEvent, this) {
			isLoadMoreFetchInProgress = it.status == ResourceStatus.LOADING
			if (it.status == ResourceStatus.SUCCESS) {
				refreshListview()
			}
			updateLoadMoreFooter(isNetworkAvailable())
		}
	}

	/**
	 * Returns true after asking the parent to load this column when its fetch state is 7010,
	 * showing progress meanwhile; otherwise it does nothing and returns false.
	 */
	private fun checkForLoadMoreKanbanColumns(): Boolean {
		if (zcKanbanColumn.columnFetchState == 7010) {
			progressView.visibility = View.VISIBLE
			kanbanColumnHelper.loadMoreKanbanColumns(zcKanbanColumn)
			return true
		}
		return false
	}

	/**
	 * Always consumes the long press by returning true. A drag starts only when the report allows
	 * edits, the parent permits a drag, and the row contains a swipemenu_parent view.
	 */
	override fun onItemLongClicked(itemView: View): Boolean {
		if (!viewModel.getZcReport().isEditAllowed) {
			return true
		}
		if (kanbanColumnHelper.canStartDrag()) {
			val swipeMenuParentView = itemView.findViewById<View>(R.id.swipemenu_parent) ?: return true
			// indexOfChild records the position among attached views for later hiding.
			// draggedRecordPositon maps the adapter position through getModifiedAdapterPosition to
			// an index into the records, or -1 when there is no adapter.
			dragChildPositionForRestoreState = recyclerView.indexOfChild(itemView)
			draggedRecordPositon = mAdapter?.getModifiedAdapterPosition(
				recyclerView.getChildAdapterPosition(itemView)) ?: -1
			zcKanbanColumn.setSelectedRecordForUpdate(draggedRecordPositon)
			kanbanColumnHelper.onStartDrag(swipeMenuParentView, this@KanbanColumnFragment)
		}
		return true
	}


    /**
     * Called by the parent after a drop. If the view did not change and the column will reload,
     * the dragged record is removed from this column and the hidden-row marker is cleared. If it
     * will not reload, recordFromDroppedColumn is inserted at the given position and that position
     * is remembered. If the view changed, the hidden row is only made visible again. In each case,
     * row offsets are cleared and the list is refreshed.
     */
    fun updateRecordOnDrop(
        willColumnReload: Boolean, isViewChanged: Boolean,
        recordFromDroppedColumn: ZCRecord?,
        recordPositionToSetInDroppedColumn: Int
    ) {
        if (!isViewChanged) {
            if (willColumnReload) {
                zcKanbanColumn.records.removeAt(draggedRecordPositon)
                dragChildPositionForRestoreState = -1
            } else {
                droppedRecordPosition = recordPositionToSetInDroppedColumn
                if (recordFromDroppedColumn != null) {
                    zcKanbanColumn.records.add(recordPositionToSetInDroppedColumn, recordFromDroppedColumn)
                }
            }
        } else if (dragChildPositionForRestoreState != -1 && recyclerView.getChildAt(dragChildPositionForRestoreState) != null) {
            recyclerView.getChildAt(dragChildPositionForRestoreState)?.visibility = View.VISIBLE
            dragChildPositionForRestoreState = -1
        }
        resetTranslation()
        refreshListview()
    }


    /**
     * Undoes updateRecordOnDrop. On reload it removes the record inserted at
     * droppedRecordPosition; otherwise it puts recordFromDraggedColumn back at
     * draggedRecordPositon, which requires that record to be non-null.
     */
    fun updateStateOnDropFailed(willColumnReload : Boolean, recordFromDraggedColumn : ZCRecord?) {
        if (willColumnReload) {
            zcKanbanColumn.records.removeAt(droppedRecordPosition)
        } else {
            zcKanbanColumn.records.add(draggedRecordPositon,recordFromDraggedColumn!!)
        }
        resetTranslation()
        refreshListview()
    }

    fun updateFragmentStateOnReload() {
        retainInstance = false
        buildListView()
    }

    /**
     * Resets translationY only on the currently attached children, undoing the offsets applied
     * while dragging.
     */
    fun resetTranslation() {
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val child: View = recyclerView.getChildAt(i)
            child.translationY = 0f
        }
    }

    /**
     * Valid only after onItemLongClicked has set draggedRecordPositon to an index inside the
     * records list.
     */
    fun getSelectedRecordForDrag(): ZCRecord {
        return zcKanbanColumn.records[draggedRecordPositon]
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun buildListView() {
        if (viewModel.getZcReport().isPadding) {
            fragmentView?.setBackgroundColor(ContextCompat.getColor(mActivity,
                R.color.kanban_pager_background_color))
        } else {
            fragmentView?.setBackgroundColor(ContextCompat.getColor(mActivity,
                R.color.kanban_pager_fallback_background_color))
        }
        // The displayed state depends on fetchedColumnRecordsCount rather than on the size of the
        // records list.
        if (zcKanbanColumn.fetchedColumnRecordsCount < 1) {
            // In fetch states 7011 and 7010 the column's records are still pending, so show progress
            if (zcKanbanColumn.columnFetchState == 7011 ||
                zcKanbanColumn.columnFetchState == 7010) {
                checkForLoadMoreKanbanColumns()
                noRecordsView.visibility = View.GONE
                recyclerView.visibility = View.GONE
                progressView.visibility = View.VISIBLE
            } else {
                noRecordsView.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                progressView.visibility = View.GONE
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            noRecordsView.visibility = View.GONE
            progressView.visibility = View.GONE
            // The adapter and footer helper are created once; later builds only swap in fresh
            // records and notify.
            if (mAdapter == null) {
                mAdapter = RecordListAdapter(mActivity, kanbanColumnHelper.getContainerFragment(),
                    viewModel.getZcReport(), getUpdatedRecords(),
                    kanbanColumnHelper.getRecordItemLayoutBuilder(),
                    null, kanbanColumnHelper.getReportActionHandler())
                headerFooterImpl = getHeaderFooterImpl(viewModel.getZcReport())
                mAdapter?.setHeaderFooterHelper(headerFooterImpl)
                mAdapter?.setAdapterItemLongClickListener(this)
                mAdapter?.setLeftSwipeMenuAllowed(false)
                mAdapter?.setRightSwipeMenuAllowed(false)
                recyclerView.adapter = mAdapter
            } else {
                mAdapter?.setRecords(emptyGroup, getUpdatedRecords())
                mAdapter?.notifyDataSetChanged()
            }
        }
        // Keeps the dragged row hidden after the list is rebuilt while a drag is still in
        // progress.
        if (dragChildPositionForRestoreState != -1 && recyclerView.getChildAt(dragChildPositionForRestoreState) != null) {
            recyclerView.getChildAt(dragChildPositionForRestoreState)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Refills the shared buffer instead of creating a new list, so the adapter's reference stays
     * current.
     */
    private fun getUpdatedRecords(): ArrayList<ZCRecord> {
        records.clear()
        records.addAll(zcKanbanColumn.records as Collection<ZCRecord>)
        return records
    }

    /**
     * Rebuilds only when the progress bar is still visible, that is, when this column was waiting
     * for its first records.
     */
    fun onInitialRecordsFetchFinished() {
        if (progressView.visibility == View.VISIBLE) {
            buildListView()
        }
    }

    /**
     * Must be called before the view is created; otherwise onCreateView returns a blank View.
     */
    fun setKanbanColumnData(zcKanbanColumn: ZCKanbanColumn, columnPosition: Int) {
        this.zcKanbanColumn = zcKanbanColumn
        this.columnPosition = columnPosition
    }


    /**
     * Replaces the column and pushes its records to any existing adapter. The list is rebuilt now
     * only if the fragment is added; isNeedToUpdate also makes onViewStateRestored rebuild it
     * once.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setUpdatedZCKanbanColumn(
        zcKanbanColumn: ZCKanbanColumn,
        isNeedToUpdate: Boolean,
        columnPosition: Int
    ) {
        this.zcKanbanColumn = zcKanbanColumn
        this.isNeedToUpdate = isNeedToUpdate
        this.columnPosition = columnPosition
        fragmentView?.tag = columnPosition
        mAdapter?.setRecords(emptyGroup,getUpdatedRecords())
        mAdapter?.notifyDataSetChanged()
        if (isAdded) {
            buildListView()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (isNeedToUpdate) {
            updateFragmentStateOnReload()
            isNeedToUpdate = false
        }
    }

    private fun initiateLoadMore() {
        // The async callback is empty; load-more status reaches this fragment only through
        // recordsUpdateEvent.
        val async: AsyncProperties = asyncProperties(viewModel) { }
        viewModel.loadMoreRecordsInColumn(zcKanbanColumn, isNetworkAvailable(), false, async, recordsUpdateEvent)
    }

    /**
     * Builds the footer helper without the search button footer. Tapping the load-more footer
     * fetches the next page, and retry fetches when online or shows a no-network toast otherwise.
     */
    private fun getHeaderFooterImpl(zcReport: ZCReport): CustomRecyclerViewHeaderFooterHelper {
        val recordListAdapterHeaderFooterImpl = RecordListAdapterHeaderFooterImpl(mActivity, zcReport)
        recordListAdapterHeaderFooterImpl.setZiaSearchBtnFooterEnabled(false)
        recordListAdapterHeaderFooterImpl.setCallback(object : RecordListAdapterHeaderFooterImpl.Callback {
            override fun onLoadMoreLayoutClicked() {
                initiateLoadMore()
            }

            override fun onRetryLayoutClicked() {
                if (isNetworkAvailable()) {
                    initiateLoadMore()
                } else {
                    ZCToast.makeText(
                        mActivity,
                        mActivity.resources.getString(R.string.commonerror_nonetwork),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        return recordListAdapterHeaderFooterImpl
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun updateLoadMoreFooter(isNetworkAvailable: Boolean) {
        val headerFooterImpl = headerFooterImpl
        if (headerFooterImpl !is RecordListAdapterHeaderFooterImpl) {
            return
        }
        val isLoadMoreFooterCurrentlyEnabled = headerFooterImpl.isLoadMoreFooterEnabled
        val isNetworkErrorFooterCurrentlyEnabled = headerFooterImpl.isNetworkErrorFooterEnabled
        if (!zcKanbanColumn.isLastReached) {
            if (isNetworkAvailable) {
                headerFooterImpl.isLoadMoreFooterEnabled = true
                headerFooterImpl.isNetworkErrorFooterEnabled = false
            } else {
                headerFooterImpl.isLoadMoreFooterEnabled = false
                headerFooterImpl.isNetworkErrorFooterEnabled = true
            }
            headerFooterImpl.setZiaSearchBtnFooterEnabled(false)
        } else {
            headerFooterImpl.isLoadMoreFooterEnabled = false
            headerFooterImpl.isNetworkErrorFooterEnabled = false
            headerFooterImpl.setZiaSearchBtnFooterEnabled(false)
        }
        if (isLoadMoreFooterCurrentlyEnabled != headerFooterImpl.isLoadMoreFooterEnabled ||
            isNetworkErrorFooterCurrentlyEnabled != headerFooterImpl.isNetworkErrorFooterEnabled) {
            mAdapter?.notifyDataSetChanged()
        }
    }

    private fun isNetworkAvailable(): Boolean {
        return ZCBaseUtil.isNetworkAvailable(mActivity)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshListview() {
        if (!isAdded) {
            return
        }
        if (mAdapter != null) {
            if (zcKanbanColumn.fetchedColumnRecordsCount < 1) {
                noRecordsView.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                progressView.visibility = View.GONE
            } else {
                noRecordsView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                progressView.visibility = View.GONE
            }
            mAdapter?.setRecords(emptyGroup, getUpdatedRecords())
            mAdapter?.notifyDataSetChanged()
        } else {
            buildListView()
        }
    }

    /**
     * Returns the drag layer to its idle look: transparent, default drawable and drop-here text,
     * or the disabled drawable without text for columns that refuse drops.
     */
    fun resetToOldState() {
        if (dragLayerChild.alpha != 0f) {
            dragLayerChild.alpha = 0f
        }
        dragLayerChild.visibility = View.VISIBLE
        dragHereTextView.visibility = View.VISIBLE
        dragLayerChild.setBackgroundResource(R.drawable.kanban_view_drag_layer_drawable)
        if (!zcKanbanColumn.isDropAllowed) {
            dragHereTextView.visibility = View.GONE
            dragLayerChild.background = ContextCompat.getDrawable(mActivity,
                R.drawable.kanban_view_drag_disabled_layer_drawable)
        }
    }

    /**
     * Returns 0 for every column.
     */
    fun getDividerHeight(): Int {
        return 0
    }
}
