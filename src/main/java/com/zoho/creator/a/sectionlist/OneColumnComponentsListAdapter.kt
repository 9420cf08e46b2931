/*
 * Shows sections and their components as a sectioned recycler list, with one header row per
 * section followed by one row per component. The base adapter sizes the list through
 * getSectionCount and getItemCountForSection, then calls the create and bind hooks for headers and
 * items. isCardLayout is fixed at construction and decides, at both creation and bind time, which
 * item layout is inflated and how its background, divider and elevation are set. Taps on headers
 * and rows go to the optional OnItemClickListener, and setSectionList refills the shared backing
 * list in place.
 */
package com.zoho.creator.a.sectionlist

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * sectionList is kept by reference, so setSectionList clears and refills the caller's own list
 * object rather than a copy.
 */
class OneColumnComponentsListAdapter(private val mContext: Context, private val sectionList: MutableList<DataHolder>, private val isCardLayout: Boolean) : AbstractSectionBaseAdapter<CustomBaseViewHolder, ZCSection, ZCComponent>() {
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Null means taps are ignored; the click lambdas read this field when tapped, so a listener
     * set after binding still receives clicks.
     */
    private var itemClickListener: OnItemClickListener? = null

    fun setItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    override fun getSectionCount(): Int {
        return sectionList.size
    }

    override fun getItemCountForSection(sectionIndex: Int): Int {
        return sectionList[sectionIndex].components.size
    }

    fun getSection(sectionIndex: Int): ZCSection {
        return sectionList[sectionIndex].section
    }

    fun getItem(sectionIndex: Int, itemIndex: Int): ZCComponent {
        return sectionList[sectionIndex].components[itemIndex]
    }

    override fun onCreateViewHolderForSection(viewGroup: ViewGroup, sectionIndex: Int): CustomBaseViewHolder {
        val view = inflater.inflate(R.layout.section_header_app_layout, viewGroup, false)
        if (viewGroup != null) {
            // layoutDirection exists only from API 17, so older devices keep the header's default
            // direction instead of following an RTL parent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.layoutDirection = viewGroup.layoutDirection
            }
        }
        val titleTextView = view.findViewById<View>(R.id.list_header_title_sectionlist) as ZCCustomTextView
        titleTextView.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)
        return SectionViewHolder(view)
    }

    override fun onCreateViewHolderForItem(parent: ViewGroup, sectionIndex: Int): CustomBaseViewHolder {
        val view: View
        if (isCardLayout) {
            view = inflater.inflate(R.layout.column_card_components_layout, parent, false)
        } else {
            view = inflater.inflate(R.layout.section_item, parent, false)
        }
        // Creating the holder first lets the list branch use its optional itemParentLayout, which
        // only some item layouts contain.
        val componentViewHolder = ComponentViewHolder(view)
        if (isCardLayout) {
            val childAt = view.findViewById<View>(R.id.componentContainer)
            // Card rows keep the container's inflated background and wrap it in a ripple on API
            // 21+; older devices keep the plain background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                childAt.background = ZCBaseUtil.getRippleDrawable(childAt.background)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The ripple goes on the inner parent layout when the layout has one, otherwise on
                // the whole row; before API 21 a selector drawable is used instead.
                var rootView: View? = componentViewHolder.itemParentLayout
                if (rootView == null) {
                    rootView = view
                }
                rootView.background = ZCBaseUtil.getRippleDrawable(null)
            } else {
                view.background = ContextCompat.getDrawable(mContext, R.drawable.recyclerview_list_item_selector)
            }
        }
        return componentViewHolder
    }

    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, sectionIndex: Int) {
        val section = getSection(sectionIndex)
        if (holder is SectionViewHolder) {
            val sectionViewHolder = holder
            sectionViewHolder.titleTextView.setText(section.sectionName)
            sectionViewHolder.itemView.setOnClickListener {
                if (itemClickListener != null) {
                    itemClickListener!!.onSectionClick(section)
                }
            }
        }
    }

    override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, sectionIndex: Int, itemIndex: Int) {
        val section = getSection(sectionIndex)
        val item = getItem(sectionIndex, itemIndex)
        if (holder is ComponentViewHolder) {
            // In list mode, dividerView is asserted non-null, so the list item layout must contain
            // the divider id.
            ApplicationDashboardUtil.setSectionOrComponentIconInTextView(mContext, item, holder.componentIcon)
            if (!isCardLayout) {
                if (holder.itemParentLayout != null) {
                    // This runs on every bind and replaces the ripple set at creation with the
                    // listview selector.
                    holder.itemParentLayout.background = ContextCompat.getDrawable(mContext, R.drawable.listview_selector)
                }
                val layoutParams = holder.dividerView!!.layoutParams as ViewGroup.MarginLayoutParams
                // Only the last row of a section shows the divider, with a 16dp top margin; for
                // example, with 3 components and itemIndex 2 at density 2.0, the margin is 32px.
                // Other rows reset the margin to 0 and hide the divider, because holders are
                // recycled between positions.
                if (getItemCountForSection(sectionIndex) - 1 == itemIndex) {
                    layoutParams.topMargin = (16 * mContext.resources.displayMetrics.density).toInt()
                    holder.dividerView.visibility = View.VISIBLE
                } else {
                    layoutParams.topMargin = 0
                    holder.dividerView.visibility = View.GONE
                }
            }
            // Settings shows a localized label and global search shows no text; every other type
            // shows its own componentName.
            when (item.type) {
                ZCComponentType.SETTINGS -> holder.componentName.setText(R.string.ui_label_settings)
                ZCComponentType.GLOBAL_SEARCH -> holder.componentName.text = ""
                else -> holder.componentName.text = item.componentName
            }

            if (isCardLayout) {
                // On API 21+ the card is lifted by an elevation of 8px; older devices get a
                // background without a shadow instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (holder.componentContainer != null) {
                        holder.componentContainer.elevation = 8f
                    }
                } else {
                    if (holder.componentContainer != null) {
                        holder.componentContainer.background =
                            ContextCompat.getDrawable(mContext, R.drawable.android_form_layout_bg_without_shadow)
                    }
                }
            }
            // Each bind replaces the listener, so a recycled row always reports the section and
            // component it currently shows.
            holder.itemView.setOnClickListener {
                if (itemClickListener != null) {
                    itemClickListener!!.onComponentClick(section, item)
                }
            }
        }
    }

    /**
     * Both flags tell the base adapter to treat this as a sectioned list whose headers stay pinned
     * while scrolling.
     */
    override fun getShouldPinHeader(): Boolean {
        return true
    }

    override fun isSectionBasedAdapter(): Boolean {
        return true
    }

    /**
     * Pairs a section with the components listed under it; the list order is the display order.
     */
    class DataHolder(val section: ZCSection, val components: List<ZCComponent>) {

    }

    /**
     * The optional views are nullable because only one of the two item layouts contains each of
     * them.
     */
    private class ComponentViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val componentName = itemView.findViewById<View>(R.id.componentNameTextview) as ZCCustomTextView
        val componentIcon = itemView.findViewById<View>(R.id.sectionIcon) as ZCCustomTextView
        val itemParentLayout: LinearLayout? = itemView.findViewById(R.id.sectionList_Item_Parent_Layout)
        val componentContainer: LinearLayout? = itemView.findViewById(R.id.componentContainer)
        val dividerView: View? = itemView.findViewById(R.id.divider)
    }

    private class SectionViewHolder(itemView : View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val titleTextView = itemView.findViewById<View>(R.id.list_header_title_sectionlist) as ZCCustomTextView
    }

    interface OnItemClickListener {
        fun onSectionClick(section: ZCSection)
        fun onComponentClick(section: ZCSection, component: ZCComponent)
    }

    /**
     * The inequality check compares contents, so an equal list leaves everything untouched, and
     * passing the backing list itself does not clear it before copying. Nothing here notifies the
     * adapter, so the caller must trigger a refresh.
     */
    fun setSectionList(dataHolderList: MutableList<DataHolder>) {
        if (this.sectionList != dataHolderList) {
            this.sectionList.clear()
            this.sectionList.addAll(dataHolderList)
        }
    }
}
