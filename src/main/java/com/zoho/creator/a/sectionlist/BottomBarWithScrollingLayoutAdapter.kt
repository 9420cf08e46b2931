/*
 * Displays a list of sections or components as tappable tabs in a bottom bar through a
 * RecyclerView adapter. The constructor derives a minimum tab width from the screen width and the
 * initial list size. onCreateViewHolder applies that width to each new tab, and onBindViewHolder
 * fills in the icon and name and highlights the tab whose link name equals selectedIndexUniqueKey.
 * Taps go to the registered OnItemClickListener, and getItemPosition maps a link name back to a
 * list index.
 */
package com.zoho.creator.a.sectionlist

import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCBaseUtilKt

/**
 * T is unconstrained, but only ZCSection and ZCComponent items get a name, a link name or a
 * position lookup. The activity supplies the display metrics, resources and inflater.
 */
class BottomBarWithScrollingLayoutAdapter<T>(private val activity: AppCompatActivity, zcApp: ZCApplication, private var itemList: List<T>) : AbstractBaseAdapter<RecyclerView.ViewHolder>() {
    private val layoutInflater = LayoutInflater.from(activity)
    private var onItemClickListener: OnItemClickListener<T>? = null
    /**
     * Resolved once from the application's theme color and used only for the selected tab's text
     * and icon.
     */
    private val themeTextColor = ZCBaseUtilKt.getThemeTextColor(zcApp.themeColor, this.activity)

    /**
     * Computed once in init from the list given to the constructor; replacing the list later does
     * not recompute it.
     */
    private var minimumItemWidth: Int = 0

    init {
        val displaymetrics = DisplayMetrics()
        this.activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val deviceWidth = displaymetrics.widthPixels

        // With five or more items each item is 2/9 of the screen width, so 4.5 fit at first and
        // the bar scrolls. On a 1080px screen that is 240px. With fewer items the width is split
        // evenly, for example 1080 / 3 = 360px. An empty list is split as if it had one item.
        if (this.itemList.size > 4) {
            minimumItemWidth = 2 * deviceWidth / 9 // To show 4 and half icons initially for 5+ icons
        } else {
            minimumItemWidth = deviceWidth / this.itemList.size.coerceAtLeast(1)
        }
    }

    /**
     * Compared with each item's link name during binding; changing it restyles tabs only when they
     * are bound again.
     */
    var selectedIndexUniqueKey: String = ""

    interface OnItemClickListener<T> {
        fun onItemClick(component: T)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener<T>?) {
        this.onItemClickListener = onItemClickListener
    }

    private class ViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.textViewSecAsTab)
        val iconTextView: TextView = itemView.findViewById(R.id.textViewSecIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = this.layoutInflater.inflate(R.layout.layout_for_tabs_in_sectionsastab, parent, false) as LinearLayout
        val layoutParams = layout.layoutParams
        // WRAP_CONTENT makes minimumWidth a lower bound, so a tab with a long name can still grow
        // wider than its share.
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        val viewHolder: ViewHolder = ViewHolder(layout)
        layout.background = ZCBaseUtilKt.getDrawableWithDarkModeSupport(activity, R.drawable.bottom_bar_ripple_background, R.color.twelve_percent_white)
        layout.gravity = Gravity.CENTER_HORIZONTAL
        layout.minimumWidth = minimumItemWidth
        viewHolder.nameTextView.gravity = Gravity.CENTER_HORIZONTAL
        viewHolder.iconTextView.gravity = Gravity.CENTER_HORIZONTAL
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val component: T = itemList.get(position)

        ApplicationDashboardUtil.setSectionOrComponentIconInTextView(activity, component, viewHolder.iconTextView)

        // Stays empty for items that are neither ZCSection nor ZCComponent, and for a section
        // whose link name is null.
        var itemLinkName = ""

        if (component is ZCSection) {
            viewHolder.nameTextView.text = component.sectionName
            val sectionLinkName = component.getSectionLinkName()
            if (sectionLinkName != null) {
                itemLinkName = sectionLinkName

            }
        } else if (component is ZCComponent) {
            viewHolder.nameTextView.text = component.componentName
            itemLinkName = component.componentLinkName
        }

        // Both branches set text color, icon color and text size because holders are recycled, so
        // the previous item's styling has to be overwritten.
        if (itemLinkName == selectedIndexUniqueKey) {
            viewHolder.nameTextView.setTextColor(themeTextColor)
            viewHolder.iconTextView.setTextColor(themeTextColor)
            viewHolder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.seleceted_bottom_bar_textsize))
        } else {
            viewHolder.nameTextView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_bar_text_color))
            viewHolder.iconTextView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_bar_text_icon_color_))
            viewHolder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.bottom_bar_fixed_textsize))
        }

        // The listener field is read at tap time, so a listener set after binding still receives
        // taps; with no listener set the tap does nothing.
        viewHolder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(component)
            }

        }

    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Only swaps the list reference; the caller has to notify the adapter for the RecyclerView to
     * redraw, and minimumItemWidth keeps its first value.
     */
    fun setItemsForAdapter(items: List<T>) {
        itemList = items
    }

    /**
     * Scans linearly and returns the first index whose link name matches, or -1. The scan stops
     * with -1 at the first item that is neither a ZCSection nor a ZCComponent, even if a later
     * item would match. For example, with a section "a" then a component "b", looking up "b"
     * returns 1.
     */
    fun getItemPosition(compLinkName: String): Int {
        val itemCount = itemList.size
        var itemAtPosition: T? = null

        for (i in 0 until itemCount) {
            itemAtPosition = itemList[i]

            if (itemAtPosition is ZCSection) {
                if (itemAtPosition.getSectionLinkName() == compLinkName) {
                    return i
                }
            } else if (itemAtPosition is ZCComponent) {
                if (itemAtPosition.componentLinkName == compLinkName) {
                    return i
                }
            } else {
                return -1
            }
        }
        return -1
    }
}
