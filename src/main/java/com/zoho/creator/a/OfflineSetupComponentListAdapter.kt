/*
 * Shows the offline setup screen's list: section headers, each followed by its components. The
 * sections passed in are flattened into rows, a header row with no component followed by one row
 * per component. A component row's status is worked out on each bind from the in-progress key set
 * and the unsupported map, both looked up by OfflineSetupViewModel.getUniqueKeyForComponent. The
 * setters call no notify method, so the list redraws only when the caller asks for it.
 */
package com.zoho.creator.a

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.a.viewmodel.OfflineSetupViewModel
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * The components of an application, under their sections, that the user may store offline: a
 * stored one shows a delete icon, one being downloaded says so, one that cannot be stored says
 * why.
 */
class OfflineSetupComponentListAdapter(
    private val context: Context,
    private val zcApplication: ZCApplication,
    sectionList: List<OfflineSetupComponentListFragment.SearchableSectionList>,
    private var offlineInProgressList: Set<String>?,
    private var unSupportedList: HashMap<String, OfflineSetupViewModel.UnSupportedComponentInfo>?,
    private val onItemClickListener: OnItemClickListener
) : AbstractBaseAdapter<RecyclerView.ViewHolder>() {

    /**
     * Tapping a component row calls onItemClick; its delete label, shown only for stored
     * components, calls onDeleteIconClicked.
     */
    interface OnItemClickListener {
        fun onItemClick(section: ZCSection, component: ZCComponent)
        fun onDeleteIconClicked(section: ZCSection, component: ZCComponent)
    }

    /**
     * A null component marks a section header row.
     */
    private class Row(val section: ZCSection, val component: ZCComponent?)

    private class RowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: ZCCustomTextView = itemView.findViewById(R.id.offline_setup_component_list_item_title_textview)
        val statusTextView: ZCCustomTextView = itemView.findViewById(R.id.offline_setup_component_list_item_status_textview)
        val deleteTextView: ZCCustomTextView = itemView.findViewById(R.id.offline_setup_component_list_item_delete_textview)
    }

    private var rows: List<Row> = toRows(sectionList)

    /**
     * For example, section A with components a1 and a2 and section B with b1 give A, a1, a2, B,
     * b1; a section without components still shows its header.
     */
    private fun toRows(sectionList: List<OfflineSetupComponentListFragment.SearchableSectionList>): List<Row> =
        sectionList.flatMap { item -> listOf(Row(item.section, null)) + item.components.map { Row(item.section, it) } }

    fun setItems(sectionList: List<OfflineSetupComponentListFragment.SearchableSectionList>) {
        rows = toRows(sectionList)
    }

    fun setOfflineInProgressList(list: Set<String>?) {
        offlineInProgressList = list
    }

    fun setOfflineUnSupportedList(map: HashMap<String, OfflineSetupViewModel.UnSupportedComponentInfo>?) {
        unSupportedList = map
    }

    /**
     * Type 0 is a header and 1 a component, though both inflate the same layout and use the same
     * holder.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position].component == null) 0 else 1

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return RowHolder(LayoutInflater.from(context).inflate(R.layout.layout_for_offline_setup_component_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val rowHolder = holder as RowHolder
        val component = row.component
        if (component == null) {
            rowHolder.titleTextView.text = row.section.sectionName
            rowHolder.statusTextView.visibility = View.GONE
            rowHolder.deleteTextView.visibility = View.GONE
            // Holders are reused, so a header row drops any click listener left by a component row
            // it showed before.
            rowHolder.itemView.setOnClickListener(null)
            return
        }
        rowHolder.titleTextView.text = component.componentName
        val key = OfflineSetupViewModel.getUniqueKeyForComponent(component)
        val unSupported = unSupportedList?.get(key)
        rowHolder.statusTextView.visibility = View.VISIBLE
        // The first match wins: a download in progress shows even for an unsupported or stored
        // component, and an unsupported one shows even if stored; otherwise the text is empty.
        rowHolder.statusTextView.text = when {
            offlineInProgressList?.contains(key) == true -> context.getString(R.string.offlinesetup_download_message_downloading)
            unSupported != null -> context.getString(R.string.offlinesetup_download_offlinenotsupported_alert_form)
            component.isStoredInOffline -> context.getString(R.string.offlinesetup_label_storedoffline)
            else -> ""
        }
        // The delete label is visible only for stored components, though its listener is set on
        // every component row.
        rowHolder.deleteTextView.visibility = if (component.isStoredInOffline) View.VISIBLE else View.GONE
        rowHolder.deleteTextView.setOnClickListener { onItemClickListener.onDeleteIconClicked(row.section, component) }
        rowHolder.itemView.setOnClickListener { onItemClickListener.onItemClick(row.section, component) }
    }
}
