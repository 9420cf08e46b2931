/*
 * BaseAdapter over a fixed list of approval history entries; each row is a vertical LinearLayout
 * of three text views, built once and reused when the list view recycles it.
 */
package com.zoho.creator.a

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.zoho.creator.framework.model.components.report.ZCRecordApprovalHistory
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * The steps of a record's approval, newest as the server gives them: who acted and how, when,
 * and the comment.
 */
class ApprovalHistoryAdapter(private val context: Context, private val historyList: List<ZCRecordApprovalHistory>) : BaseAdapter() {

    override fun getCount(): Int = historyList.size

    override fun getItem(position: Int): ZCRecordApprovalHistory = historyList[position]

    /**
     * Positions double as ids.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is taken to be one built here, since its children are read by index: 0
        // action and approver, 1 time, 2 comment.
        val row = convertView as? LinearLayout ?: LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = ZCBaseUtil.dp2px(12, context)
            setPadding(padding, padding, padding, padding)
            repeat(3) { addView(ZCCustomTextView(context)) }
        }
        val history = getItem(position)
        (row.getChildAt(0) as ZCCustomTextView).text = history.action + " - " + history.approvedBy
        (row.getChildAt(1) as ZCCustomTextView).text = history.displayTime
        (row.getChildAt(2) as ZCCustomTextView).apply {
            text = history.comments
            // Visibility is set both ways because a reused row may have been hidden for an earlier
            // entry.
            visibility = if (history.comments.isEmpty()) View.GONE else View.VISIBLE
        }
        return row
    }
}
