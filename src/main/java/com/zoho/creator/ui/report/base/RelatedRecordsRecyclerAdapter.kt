/*
 * Binds each related record with whichever of two builder kinds the block uses. A
 * DetailViewTableLayoutBuilder gets a TableLayout per row, and any other builder must be an
 * AbstractZmlLayoutBuilder. When a load-more view is set, it becomes one extra row after the
 * records. Neither setter refreshes the list.
 */
package com.zoho.creator.ui.report.base

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.report.base.layoutbuilder.AbstractLayoutBuilder
import com.zoho.creator.ui.report.base.layoutbuilder.AbstractZmlLayoutBuilder
import com.zoho.creator.ui.report.base.layoutbuilder.DetailViewTableLayoutBuilder

/**
 * The records of a related block, one row each, built by the block's layout builder as a record
 * summary builds them (DetailViewBuilder); the load-more view follows them while it is set.
 */
class RelatedRecordsRecyclerAdapter(
    private val activity: ZCBaseActivity,
    private val holder: RelatedBlockInstanceHolder,
    private val layoutBuilder: AbstractLayoutBuilder,
    private var records: List<ZCRecord>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var loadMoreView: View? = null

    fun setRecords(records: List<ZCRecord>) {
        this.records = records
    }

    fun setLoadMoreView(loadMoreView: View?) {
        this.loadMoreView = loadMoreView
    }

    /**
     * For example, 5 records with a load-more view set give 6 items.
     */
    override fun getItemCount(): Int = records.size + if (loadMoreView != null) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < records.size) RECORD else LOAD_MORE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == LOAD_MORE) {
            // The one load-more view is moved into each new holder, and it is detached first
            // because a view can have only one parent.
            loadMoreView!!.also { (it.parent as? ViewGroup)?.removeView(it) }
        } else if (layoutBuilder is DetailViewTableLayoutBuilder) {
            TableLayout(activity).also { layoutBuilder.constructTableLayout(null, it) }
        } else {
            (layoutBuilder as AbstractZmlLayoutBuilder).getRecordItemLayout()
        }
        // Every row spans the full list width.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The load-more row has no record to bind.
        if (position >= records.size) {
            return
        }
        if (layoutBuilder is DetailViewTableLayoutBuilder) {
            layoutBuilder.setRecord(viewHolder.itemView as TableLayout, records[position])
        } else {
            (layoutBuilder as AbstractZmlLayoutBuilder).setRecordValuesForViews(viewHolder.itemView, records[position], holder.datablock, holder.relatedReport)
        }
    }

    companion object {
        private const val RECORD = 0
        private const val LOAD_MORE = 1
    }
}
