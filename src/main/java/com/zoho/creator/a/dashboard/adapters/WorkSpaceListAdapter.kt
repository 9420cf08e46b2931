/*
 * Backs a RecyclerView of workspaces in which one row is marked as current with a radio button. On
 * construction the adapter records the index of the super-admin workspace. onBindViewHolder then
 * shows that workspace first and shifts the entries before it down one row, so the list itself is
 * never reordered. Tapping a row passes the workspace shown there to onItemClickListener and then
 * rebinds every row, which recomputes the checked radio button from currentWorkSpace.
 */
package com.zoho.creator.a.dashboard.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

class WorkSpaceListAdapter(private val activity: ZCBaseActivity, private val workSpaceList : List<ZCWorkSpace>, var currentWorkSpace : ZCWorkSpace?) : AbstractBaseAdapter<RecyclerView.ViewHolder>()
{
    private val layoutInflater:LayoutInflater = LayoutInflater.from(activity)
    var onItemClickListener : OnItemClickListener? = null
    /**
     * Index in workSpaceList of the super-admin workspace, or -1 when there is none; it is
     * computed only in init, so every bind uses the value found at construction.
     */
    private var initialDefaultorkSpacePosition:Int = -1

    init
    {
        setDefaultWorkSpacePosition()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):RecyclerView.ViewHolder
    {
        val itemView = layoutInflater.inflate(R.layout.default_workspace_list_item_layout, parent, false)
        val itemHolder = ItemHolder(itemView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            itemHolder.itemView.background = ZCBaseUtil.getRippleDrawable(null)
        }

        // The row handles taps, so the radio button is made non-clickable; this keeps it from
        // toggling on its own and leaves its checked state set only in onBindViewHolder.
        itemHolder.selectionRadioButton.isClickable = false

        return itemHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val itemHolder = holder as ItemHolder
        // The super admin workspace, if any, is moved to the top of the list
        val workSpace = if(initialDefaultorkSpacePosition == -1)
        {
            workSpaceList[position]
        }
        else
        {
            // Example with list [A, B, S, C] and S at index 2: position 0 shows S, positions 1 and
            // 2 show A and B, and position 3 shows C, so each entry appears once and the item
            // count still equals the list size.
            if(position == 0)
            {
                workSpaceList[initialDefaultorkSpacePosition]
            }

            else if(position <= initialDefaultorkSpacePosition)
            {
                workSpaceList[position - 1]
            }

            else
            {
                workSpaceList[position]
            }
        }

        itemHolder.textView.text = workSpace.name
        itemHolder.myWorkSpaceTextView.visibility = if(workSpace.isSuperAdmin) View.VISIBLE else View.GONE

        // The divider appears only under the pinned super-admin row, separating it from the rest.
        if(position == 0 && initialDefaultorkSpacePosition != -1)
        {
            itemHolder.dividerView.visibility = View.VISIBLE
        }

        else
        {
            itemHolder.dividerView.visibility = View.GONE
        }

        val params = itemHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams

        // Only the first row gets a margin of 8dp converted to pixels, e.g. 16 px at density 2.0;
        // other rows are reset to 0 because recycled views may still carry the first row's
        // margins.
        val workspaceInitialMargin = if (position == 0)
        {
            (8 * activity.resources.displayMetrics.density).toInt()

        }
        else 0

        params.topMargin = workspaceInitialMargin
        params.bottomMargin = workspaceInitialMargin

        // Matched by workSpaceId rather than by object identity.
        itemHolder.selectionRadioButton.isChecked = workSpace.workSpaceId == currentWorkSpace?.workSpaceId
        // The adapter never changes currentWorkSpace itself, so the checked row moves only if the
        // listener or another caller updates it before notifyDataSetChanged rebinds all rows.
        itemHolder.itemView.setOnClickListener()
        {
            onItemClickListener?.onItemClick(workSpace)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount():Int = workSpaceList.size

    private fun setDefaultWorkSpacePosition()
    {
        // When several workspaces are super admin, the loop overwrites the index each time, so the
        // last one is pinned.
        initialDefaultorkSpacePosition = -1

        for(i in 0 until workSpaceList.size)
        {
            val workSpace = workSpaceList[i]

            if(workSpace.isSuperAdmin)
            {
                initialDefaultorkSpacePosition = i
            }
        }
    }

    private class ItemHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView)
    {
        val selectionRadioButton: RadioButton = itemView.findViewById(R.id.settings_screen_default_workspace_layout_radio_button)
        val textView:ZCCustomTextView = itemView.findViewById(R.id.settings_screen_default_workspace_layout_textView)
        val myWorkSpaceTextView: ZCCustomTextView = itemView.findViewById(R.id.settings_screen_default_workspace_layout_my_workspace_notify_textView)
        val dividerView :View = itemView.findViewById(R.id.settings_screen_default_workspace_layout_divider_view)
    }

    interface OnItemClickListener
    {
        fun onItemClick(workSpace : ZCWorkSpace)
    }
}
