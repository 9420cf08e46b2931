/*
 * Shows each section as one card, with a header and a vertical stack of component rows that are
 * built in code rather than inflated. RecyclerView asks for one item per DataHolder;
 * onBindViewHolder first resizes the card's row container with checkAndAddViews, then fills the
 * rows by index. checkAndAddViews moves surplus rows into a pool of scrap views shared by all
 * cards and takes rows back from that pool before building new ones with
 * constructAndAddViewForItem. Binding relies on each row holding exactly two children: the icon
 * text view first and the title second. Taps on rows go to the OnItemClickListener type shared
 * with OneColumnComponentsListAdapter.
 */
package com.zoho.creator.a.sectionlist

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCCustomTextView
import java.lang.ref.SoftReference

/**
 * The list is kept by reference, so setSectionList changes the caller's list object as well.
 */
class OneColumnComponentsListNewCardLayoutAdapter(private val context: Context, private val adapterDataHolderList:MutableList<OneColumnComponentsListAdapter.DataHolder>) :
        AbstractBaseAdapter<RecyclerView.ViewHolder>() {

    /**
     * Pixels per dp, used to turn every hard-coded dp value in this adapter into pixels.
     */
    private val deviceScale = context.resources.displayMetrics.density
    private val layoutInflater : LayoutInflater
    /**
     * Detached rows are kept only through soft references, so the garbage collector may clear them
     * under memory pressure; a cleared entry is simply dropped when popped.
     */
    private val scrapViews = ArrayList<SoftReference<View>>()
    private var itemClickListener: OneColumnComponentsListAdapter.OnItemClickListener? = null

    init {
        layoutInflater = LayoutInflater.from(context)
    }

    fun setItemClickListener(itemClickListener: OneColumnComponentsListAdapter.OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = layoutInflater.inflate(R.layout.layout_for_section_list_card_item, parent, false);
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            // Only the last card gets an 8dp bottom padding (24px at density 3), which spaces it
            // from the list end; other cards get 0. Checking paddingBottom first skips setPadding
            // when the value is already right on a recycled card.
            if (position == (adapterDataHolderList.size - 1)) {
                if (viewHolder.itemView.paddingBottom == 0) {
                    viewHolder.itemView.setPadding((8 * deviceScale).toInt(),
                            (8 * deviceScale).toInt(),
                            (8 * deviceScale).toInt(), (8 * deviceScale).toInt())
                }
            } else {
                if (viewHolder.itemView.paddingBottom > 0) {
                    viewHolder.itemView.setPadding((8 * deviceScale).toInt(),
                            (8 * deviceScale).toInt(),
                            (8 * deviceScale).toInt(), (0 * deviceScale).toInt())
                }
            }
            val holder = adapterDataHolderList[position]
            val section = holder.section
            val components = holder.components
            // This must run before the loop, so that a child row exists at every component index.
            checkAndAddViews(viewHolder.componentListParentLayout, components.size)
            viewHolder.sectionHeaderView.text = section.sectionName
            components.forEachIndexed { index, component ->
                val itemLayout =  viewHolder.componentListParentLayout.getChildAt(index) as ViewGroup
                val itemIconTextView = itemLayout.getChildAt(0) as ZCCustomTextView
                val itemTextViewTView = itemLayout.getChildAt(1) as ZCCustomTextView
                ApplicationDashboardUtil.setSectionOrComponentIconInTextView(context, component, itemIconTextView)
                itemTextViewTView.setText(component.componentName)
                // The listener is replaced on every bind, because rows move between cards through
                // the scrap pool.
                itemLayout.setOnClickListener { if(itemClickListener != null) { itemClickListener?.onComponentClick(section, component) } }
            }
        }
    }

    override fun getItemCount(): Int {
        return adapterDataHolderList.size
    }

    /**
     * Makes the container hold exactly reqChildCount rows. For example, with 2 rows, a requirement
     * of 5 and 2 live scrap views, both scrap views are re-added and 1 new row is built. With 4
     * rows and a requirement of 1, the rows at indices 3, 2 and 1 are moved to scrap.
     */
    private fun checkAndAddViews(parentLayout: LinearLayout, reqChildCount: Int) {
        if(parentLayout.childCount < reqChildCount) {
            //Entered here that means the child view are lesser than components list size;
            //Check if we can add any views from scrap view
            var index = scrapViews.size - 1
            while (index >= 0) {
                // Entries are popped from the end of the pool and removed even when their view was
                // already collected, so a cleared reference does not fill a slot.
                val removedView = scrapViews.removeAt(index)
                removedView.get()?.run {
                    parentLayout.addView(this)
                }
                index--
                if(parentLayout.childCount == reqChildCount) {
                    break
                }
            }
            //If still views are pending to inflate and added to parent
            if(parentLayout.childCount < reqChildCount) {
                val addViewCount = reqChildCount - parentLayout.childCount
                for(i in 0 until addViewCount) {
                    constructAndAddViewForItem(parentLayout)
                }
            }
        } else if(parentLayout.childCount > reqChildCount) {
            //Entered here that means the child view are more than components list size;
            //So added the scrap views
            var removeIndex = parentLayout.childCount - 1
            // Rows are removed from the end, so the rows that stay keep their indices; a scrapped
            // row keeps its old text and listener until it is bound again.
            while (removeIndex >= reqChildCount) {
                val viewToBeRemoved = parentLayout.getChildAt(removeIndex)
                parentLayout.removeView(viewToBeRemoved)
                scrapViews.add(SoftReference(viewToBeRemoved))
                removeIndex--
            }
        }
    }

    /**
     * Each row is a horizontal LinearLayout with at least 48dp of height and 17dp/8dp of padding,
     * holding an icon text view followed by a title text view.
     */
    private fun constructAndAddViewForItem(parentLayout:LinearLayout) {
        val addMarginStartSupported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) true else false
        val iconTView = ZCCustomTextView(context, null)
        iconTView.setTextColor(ContextCompat.getColor(context,R.color.sectionlist_item_icon_text_color))
        iconTView.setTextSize(21f)
        iconTView.gravity = Gravity.CENTER_VERTICAL
        val iconLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        iconLayoutParams.gravity = Gravity.CENTER_VERTICAL

        val itemTextView = ZCCustomTextView(context, null)
        itemTextView.setTextColor(ContextCompat.getColor(context,R.color.sectionlist_item_title_text_color))
        itemTextView.setTextSize(16f)
        itemTextView.setEllipsize(TextUtils.TruncateAt.END)
        itemTextView.gravity = Gravity.CENTER_VERTICAL
        val textViewLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        // A 25dp gap between icon and title, for example 50px at density 2; marginStart respects
        // RTL on API 17+, while older devices use leftMargin.
        val marginStart = (25 * deviceScale).toInt()

        if (addMarginStartSupported) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textViewLayoutParams.marginStart = marginStart
            }
        } else {
            textViewLayoutParams.leftMargin = marginStart
        }
        textViewLayoutParams.gravity = Gravity.CENTER_VERTICAL

        val itemContainerLayout = LinearLayout(context)
        itemContainerLayout.setPadding((17 * deviceScale).toInt(), (8 * deviceScale).toInt(),
                (17 * deviceScale).toInt(), (8 * deviceScale).toInt())
        itemContainerLayout.orientation = LinearLayout.HORIZONTAL
        itemContainerLayout.minimumHeight = (48 * deviceScale).toInt()

        itemContainerLayout.addView(iconTView, iconLayoutParams)
        itemContainerLayout.addView(itemTextView, textViewLayoutParams)

        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)


        // Only the pressed state has a drawable, so the row shows the ripple color while touched
        // and no background otherwise.
        val selector = StateListDrawable()
        selector.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(ContextCompat.getColor(context, R.color.sectionlist_one_column_card_layout_item_ripple_color)))
        itemContainerLayout.background = selector

        // Rows fill the container width and wrap their height, so the minimum height sets the
        // height of short titles.
        parentLayout.addView(itemContainerLayout, layoutParams)
    }

    /**
     * Behaves like OneColumnComponentsListAdapter.setSectionList: an equal list is ignored,
     * otherwise the backing list is cleared and refilled, and no change notification is sent.
     */
    public fun setSectionList(dataHolderList: List<OneColumnComponentsListAdapter.DataHolder>) {
        if (this.adapterDataHolderList != dataHolderList) {
            this.adapterDataHolderList.clear()
            this.adapterDataHolderList.addAll(dataHolderList)
        }
    }

    /**
     * The header and row container are looked up once per holder; the casts throw if the inflated
     * card layout lacks either id.
     */
    private class ViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val sectionHeaderView = itemView.findViewById<View>(R.id.section_list_header_text_view) as ZCCustomTextView;
        val componentListParentLayout = itemView.findViewById<View>(R.id.section_list_item_parent_layout) as LinearLayout
    }
}
