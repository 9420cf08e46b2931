/*
 * Feeds a sectioned list of sections and their components to the hamburger drawer through
 * AbstractSectionBaseAdapter. The base adapter asks for the section count and each section's item
 * count, then creates and binds header and item holders; this class answers each request from
 * sectionList and each section's componentsWithSameInstance. A row is highlighted when its
 * component link name equals selectedComponentLinkName, and taps go to the optional
 * OnItemClickListener. The setters only replace stored values and refresh no rows, so the caller
 * must notify the adapter afterwards.
 */
package com.zoho.creator.a.sectionlist

import android.content.Context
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
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView

class HamburgerListAdapterKt(
    private val context: Context,
    sectionList: List<ZCSection>
) : AbstractSectionBaseAdapter<CustomBaseViewHolder, ZCSection, ZCComponent>() {
    /**
     * Kept as a var so setSectionList can replace the list the constructor received.
     */
    private var sectionList = sectionList
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Worked out once at construction, so a theme change afterwards is not reflected by this
     * adapter.
     */
    private val selectedComponentTextColor = if (ZCTheme.isDarkThemeApplied)
        ZCBaseUtilKt.getThemeTextColor(context)
    else
        ContextCompat.getColor(context, R.color.hamburger_comp_selected_text_color)
    /**
     * Compared with each component's link name at bind time; a change affects only rows bound
     * after it.
     */
    private var selectedComponentLinkName: String? = ""
    private var onItemClickListener: OnItemClickListener? = null
    fun setSectionList(sectionList: List<ZCSection>) {
        this.sectionList = sectionList
    }

    fun setSelectedComponentLinkName(selectedComponentLinkName: String?) {
        this.selectedComponentLinkName = selectedComponentLinkName
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getSectionCount(): Int {
        return sectionList.size
    }

    /**
     * Counts the same list that getItem indexes, so item positions stay within range.
     */
    override fun getItemCountForSection(sectionIndex: Int): Int {
        return getSection(sectionIndex).componentsWithSameInstance.size
    }

    override fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val itemView = layoutInflater.inflate(R.layout.hamburger_section_header, parent, false)
        // Set once at creation because the header background does not depend on which section is
        // bound.
        itemView.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(
            context,
            R.color.hamburger_drawer_bg,
            R.color.twelve_percent_white
        )
        return SectionItemViewHolder(itemView)
    }

    override fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val itemView = layoutInflater.inflate(R.layout.list_item_left_pane_actions, parent, false)
        return ComponentItemViewHolder(itemView)
    }

    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, sectionIndex: Int) {
        // Relies on the base adapter passing header positions only to holders from
        // onCreateViewHolderForSection; any other holder would throw ClassCastException.
        val sectionItemViewHolder = holder as SectionItemViewHolder
        val zcSection = getSection(sectionIndex)
        // Only the first section hides its divider. Sections 1 and 2 show a line above their
        // header, and section 0 does not.
        sectionItemViewHolder.sectionHeaderDividerView.visibility = if (sectionIndex == 0) View.GONE else View.VISIBLE
        sectionItemViewHolder.headerTextView.text = zcSection.sectionName
        // The listener is read when the tap happens, so a listener set after binding still
        // receives taps, and a null listener drops them.
        sectionItemViewHolder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onSectionClick(zcSection)
            }
        }
    }

    override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, sectionIndex: Int, itemIndex: Int) {
        val componentItemViewHolder = holder as ComponentItemViewHolder
        val zcSection = getSection(sectionIndex)
        val zcComponent = getItem(sectionIndex, itemIndex)
        val leftPaneActionItem = componentItemViewHolder.actionName
        val componentName = zcComponent.componentName
        leftPaneActionItem.text = componentName
        ApplicationDashboardUtil.setSectionOrComponentIconInTextView(context, zcComponent, componentItemViewHolder.iconAction)
        // Both branches set background and colours because recycled holders keep the styling of
        // the row they showed before.
        if (zcComponent.componentLinkName == selectedComponentLinkName) {
            componentItemViewHolder.containerView.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(
                context,
                R.color.hamburger_selected_component_bg,
                R.color.seven_percent_white
            )
            componentItemViewHolder.actionName.setTextColor(selectedComponentTextColor)
            componentItemViewHolder.iconAction.setTextColor(selectedComponentTextColor)
        } else {
            // Clears any highlight left from a selected row that this holder displayed earlier.
            componentItemViewHolder.containerView.background = null
            componentItemViewHolder.actionName.setTextColor(ContextCompat.getColor(context, R.color.hamburger_comp_text_color))
            componentItemViewHolder.iconAction.setTextColor(ContextCompat.getColor(context, R.color.hamburger_comp_icon_color))
        }
        componentItemViewHolder.itemView.setOnClickListener { v: View? ->
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(zcSection, zcComponent)
            }
        }
    }

    fun getSection(index: Int): ZCSection {
        return sectionList[index]
    }

    fun getItem(sectionIndex: Int, itemIndex: Int): ZCComponent {
        // Throws ClassCastException if the section holds an element that is not a ZCComponent.
        return getSection(sectionIndex).componentsWithSameInstance[itemIndex] as ZCComponent
    }

    /**
     * Both flags are constants, so this adapter always runs with section callbacks and pinned
     * headers.
     */
    override fun isSectionBasedAdapter(): Boolean = true
    override fun getShouldPinHeader(): Boolean = true

    private class SectionItemViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        /**
         * The inflated layout must contain these ids with matching view types, or building the
         * holder throws.
         */
        val sectionHeaderDividerView = itemView.findViewById<View>(R.id.sectionHeaderDividerView) as View
        val headerTextView = itemView.findViewById<View>(R.id.hamburgerHeaderTextview) as ZCCustomTextView
    }

    private class ComponentItemViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val actionName = itemView.findViewById<View>(R.id.listItemLeftPaneActionTitle) as ZCCustomTextView
        val containerView = itemView.findViewById<View>(R.id.selectedItemInLeftHamburger) as LinearLayout
        val iconAction = itemView.findViewById<View>(R.id.list_item_left_pane_action_icon) as ZCCustomTextView
    }

    /**
     * onSectionClick receives header taps; onItemClick receives the owning section together with
     * the tapped component.
     */
    interface OnItemClickListener {
        fun onSectionClick(zcSection: ZCSection)
        fun onItemClick(zcSection: ZCSection, zcComponent: ZCComponent)
    }
}
