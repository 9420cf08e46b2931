/*
 * Lists offline records in a swipe-menu RecyclerView, where each row can be swiped to delete or,
 * in delete mode, ticked with a checkbox. onCreateContentViewHolder inflates a row and builds its
 * delete menu once. onBindViewHolderForSwipeItem then fills the texts, the checkbox and the menu
 * item's record for the current position. Selection lives in recsChecked, keyed by adapter
 * position, and getCheckedItems reads it back. The caller sets isDeleteEnabled and
 * isAnimationRunningForOffline, and these only take effect when rows are next bound.
 */
package com.zoho.creator.a.dashboard.adapters

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractSwipeMenuBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.SwipeMenuLayout
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuItemImpl
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuViewImpl
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView

class OfflineRecordsListAdapter(private val activity: ZCBaseActivity, entries: List<ZCRecord>) : AbstractSwipeMenuBaseAdapter<CustomBaseViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    private val deviceScale = activity.resources.displayMetrics.density
    private val entries: List<ZCRecord>
    /**
     * Holds the tick state for each adapter position. init seeds every index from 0 to size-1 with
     * false, and toggleChecked and getCheckedItems use !! on these keys, so every position they
     * are given must already be seeded.
     */
    private val recsChecked =  hashMapOf<Int, Boolean>()
    var onItemClickListener: OnItemClickListener? = null
    /**
     * When true, each bound row shows its checkbox, and a tap toggles selection instead of calling
     * onItemClick.
     */
    var isDeleteEnabled = false
    /**
     * While true, every bind in delete mode replays the checkbox slide-in. Nothing in this adapter
     * sets it back to false.
     */
    var isAnimationRunningForOffline = false

    init{
        this.entries = entries
        var count = entries.size
        // For an empty list the range 0..-1 is empty, so no keys are added.
        for (i in 0..count-1){
            recsChecked.put(i, false)
        }
    }

    fun getItem(position: Int): ZCRecord {
        return entries[position]
    }

    override fun onCreateContentViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CustomBaseViewHolder {
        var view = inflater.inflate(R.layout.list_item_entry_offline, parent, false)

        // The inflated root must be a SwipeMenuLayout, or this cast throws. The root is passed as
        // both the item view and the swipe layout.
        var viewHolder = ViewHolder(view, view as SwipeMenuLayout)

        viewHolder.title = view.findViewById(R.id.list_item_entry_title)
        viewHolder.checkbox=view.findViewById(R.id.failedcheckbox)
        viewHolder.subtitle = view.findViewById(R.id.list_item_entry_summary)
        // This field is looked up by id, separately from the layout given to the constructor. The
        // menu construction and the swipe listener below both use this field.
        viewHolder.swipeMenuLayout = view.findViewById(R.id.linearlayoutforlistitementry)
        viewHolder.containerLayout = view.findViewById(R.id.list_item_content_parent_layout)
        viewHolder.title.setTextSize(16f)
        viewHolder.subtitle.setTextSize(12f)
        viewHolder.title.setTextStyle(ZCCustomTextStyle.NORMAL)
        viewHolder.subtitle.setTextStyle(ZCCustomTextStyle.NORMAL)

        viewHolder.swipeMenuLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.settings_offline_records_listing_item_bg_color))
        viewHolder.containerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.settings_offline_records_listing_item_bg_color))
        viewHolder.swipeMenuLayout.setElevation(0f)
        viewHolder.swipeMenuLayout.setMaxCardElevation(0f)

        // Builds the delete menu before any bind, because setDataToSwipeMenuItem and onSwiped
        // expect the menu item as child 0 of mRightMenuLayout.
        viewHolder.constructSwipeMenuLayout()
        viewHolder.swipeMenuLayout.setOnSwipeMenuStateChangeListener(object: SwipeMenuLayout.OnSwipeMenuStateChangeListener{

            override fun onSwipeMenuStateChanged(state: Int) {
                // State 1 switches both layouts to the plain item colour, and any other state
                // restores the dark-mode-aware backgrounds.
                if(state == 1){
                    viewHolder.setShadowAndBg(false)
                }else{
                    viewHolder.setShadowAndBg(true)
                }
            }

            override fun onSwiped(position: Int) {
                // 3 is the same value that constructSwipeMenuLayout passes to setPositionForSwipe
                // for the delete menu view.
                if(position==3)
                {
                    val rightMenuLayout = viewHolder.swipeMenuLayout.mRightMenuLayout!!
                    // The record comes from the menu item itself, which each bind fills through
                    // dataObj, so the delete targets the row's current binding rather than a
                    // captured position.
                    val child = rightMenuLayout.getChildAt(0) as SwipeMenuItem<*>
                    onItemClickListener?.onDeleteAction(child.data as ZCRecord)

                }
            }

        })

        return viewHolder
    }

    override fun getChildAdapterItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolderForSwipeItem(holder: CustomBaseViewHolder, position: Int) {
        var viewHolder = holder as ViewHolder

        val record = getItem(position)

        // The display strings are rendered as HTML, so markup in them is styled rather than shown
        // literally.
        viewHolder.title.setText(Html.fromHtml(record.getPrimaryDisplay(null)))
        viewHolder.subtitle.setText(Html.fromHtml(record.getSecondaryDisplay(null)))
        // A position with no key shows as unchecked.
        viewHolder.checkbox.isChecked = recsChecked.get(position) ?: false
        if(isDeleteEnabled){
            viewHolder.checkbox.setVisibility(View.VISIBLE)
            if(isAnimationRunningForOffline) {
                // Slide the checkbox in from the right to its current position
                val x: Int = viewHolder.checkbox.getX().toInt()
                val y: Int = viewHolder.checkbox.getY().toInt()
                // TranslateAnimation deltas are offsets from the laid-out position. With density 2
                // and x = 40, the checkbox moves from 240 px to 40 px right of its spot over 300
                // ms, and then fillAfter(false) drops the offset.
                val animation = TranslateAnimation(deviceScale * 100 + x, x.toFloat(), y.toFloat(), y.toFloat())
                animation.setDuration(300)
                animation.setFillAfter(false)
                viewHolder.checkbox.startAnimation(animation)
            }
        }else{
            viewHolder.checkbox.setVisibility(View.GONE)
        }

        viewHolder.setDataToSwipeMenuItem(record)



        // The click listener captures the position and record at bind time; the next bind of this
        // holder replaces it.
        viewHolder.itemView.setOnClickListener {
            if(isDeleteEnabled){
                toggleChecked(position)
            }else{
                onItemClickListener?.onItemClick(position, record)
            }
        }
    }

    /**
     * Flips the flag and rebinds only that row, so its checkbox redraws with the new value.
     */
    fun toggleChecked(position: Int) {
        recsChecked.put(position, !recsChecked.get(position)!!)
        notifyItemChanged(position)
    }

    fun getCheckedItems(): MutableList<ZCRecord> {
        var list = mutableListOf<ZCRecord>()
        // Walks keys in index order, so the result keeps list order. For example, flags {0:false,
        // 1:true, 2:true} return entries 1 and 2.
        for(i in 0..recsChecked.size-1) {
            if (recsChecked.get(i)!!) {
                list.add(entries.get(i))
            }
        }
        return list
    }

    /**
     * Every content row uses the same view type 0.
     */
    override fun getItemViewTypeForContent(viewType: Int): Int {
        return 0
    }

    /**
     * The lateinit views are all assigned in onCreateContentViewHolder before any bind reads them.
     */
    class ViewHolder(itemView: View, swipeMenuLayout: SwipeMenuLayout) : CustomBaseViewHolder(itemView, swipeMenuLayout) {
        lateinit var title: ZCCustomTextView
        lateinit var checkbox: CheckBox
        lateinit var subtitle: ZCCustomTextView
        lateinit var swipeMenuLayout: SwipeMenuLayout
        lateinit var containerLayout: RelativeLayout

        override fun isDragEnabled(): Boolean {
            return false
        }

        override fun isLeftSwipeMenuExists(): Boolean {
            return true
        }

        override fun isRightSwipeMenuExists(): Boolean {
            return false
        }

        /**
         * Builds one menu view with a dark-mode-aware background and a minimum width of 50 dp (150
         * px at density 3). It inserts the view at index 0 of swipeMenuLayout, then fills it with
         * a single centred white "delete" label.
         */
        fun constructSwipeMenuLayout(){
            val deviceScale = itemView.context.resources.displayMetrics.density
            val right_swipe_menu_view = SwipeMenuViewImpl(itemView.context)
            right_swipe_menu_view.setBackground(ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(itemView.context, R.color.black, R.color.fifteen_percent_white))
            right_swipe_menu_view.setSwipeType(4)
            val FIXED_MENU_ITEM_WIDTH = (50 * deviceScale).toInt()
            right_swipe_menu_view.setMinimumWidth(FIXED_MENU_ITEM_WIDTH)

            val right_swipe_menu_view_params = SwipeMenuLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            // Must stay equal to the value checked in onSwiped, or swiping no longer triggers
            // onDeleteAction.
            right_swipe_menu_view_params.setPositionForSwipe(3)

            swipeMenuLayout.addView(right_swipe_menu_view, 0, right_swipe_menu_view_params)



            val left_swipe_menu_item = SwipeMenuItemImpl(itemView.context)
            left_swipe_menu_item.textView.setText(itemView.context.resources.getString(R.string.ui_label_delete))
            left_swipe_menu_item.textView.setTextSize(14f)
            left_swipe_menu_item.textView.setMinimumWidth(FIXED_MENU_ITEM_WIDTH)
            // Adds 5 dp of horizontal padding, for example 15 px at density 3.
            left_swipe_menu_item.textView.setPadding((5 * deviceScale).toInt(),0,(5 * deviceScale).toInt(),0)
            left_swipe_menu_item.textView.setTextColor(Color.WHITE)
            left_swipe_menu_item.textView.gravity = Gravity.CENTER
            val left_swipe_menu_item_params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

            left_swipe_menu_item_params.gravity = Gravity.CENTER

            right_swipe_menu_view.addView(left_swipe_menu_item, left_swipe_menu_item_params)

        }

        fun setDataToSwipeMenuItem(record: ZCRecord){
            // Casting a null lookup to the non-null type throws, so the menu must already be built
            // and attached before the first bind.
            val child = swipeMenuLayout.mRightMenuLayout?.getChildAt(0) as SwipeMenuItemImpl
            child.dataObj = record
        }

        /**
         * true restores the dark-mode-aware backgrounds, which use different overlays for the two
         * layouts. false paints both layouts with the plain item colour.
         */
        fun setShadowAndBg(shadoVisible: Boolean){
            if(shadoVisible){
                swipeMenuLayout.setBackground(ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(itemView.context, R.color.settings_offline_records_listing_item_bg_color, R.color.fifteen_percent_white))
                containerLayout.setBackground(ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(itemView.context, R.color.settings_offline_records_listing_item_bg_color, R.color.eight_percent_white))
            }else{
                swipeMenuLayout.setBackground(ColorDrawable(ContextCompat.getColor(itemView.context, R.color.settings_offline_records_listing_item_bg_color)))
                containerLayout.setBackground(ColorDrawable(ContextCompat.getColor(itemView.context, R.color.settings_offline_records_listing_item_bg_color)))
            }
        }

    }

    /**
     * onDeleteAction is raised by a completed swipe, and onItemClick by a tap while delete mode is
     * off.
     */
    interface OnItemClickListener{
        fun onDeleteAction(record: ZCRecord)
        fun onItemClick(position: Int, zcRecord: ZCRecord)
    }

}
