/*
 * Lists components that have offline entries, grouped under pinned section headers taken from the
 * keys of the map passed in. Each row shows the component's display name and how many entries have
 * failed or are waiting to be submitted. The constructor numbers the map keys 0, 1, 2… in HashMap
 * iteration order, and every section lookup goes through that index-to-key table, so sections
 * follow that order rather than any sort. isFailedEntries fixes the wording of every row, network
 * availability is read once at construction, and row taps go to the optional onItemClickListener.
 */
package com.zoho.creator.a.dashboard.adapters

import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView

class OfflineComponentListAdapter(
  private val activity: ZCBaseActivity,
  private val compHashMap: HashMap<String, List<ZCComponent>>,
  private val isFailedEntries: Boolean
) : AbstractSectionBaseAdapter<CustomBaseViewHolderWithoutSwipe, String, ZCComponent>() {

  private val inflater: LayoutInflater = LayoutInflater.from(activity)
  /**
   * Read only once, so the entry-count colour does not follow later changes in connectivity.
   */
  private val isNetworkAvailable = ZCBaseUtil.isNetworkAvailable(activity)
  /**
   * Maps each section index to its key in compHashMap; filled once in init.
   */
  private val appLinkNameHashMap: HashMap<Int, String> = HashMap()

  var onItemClickListener: OnItemClickListener? = null

  private class SectionViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
    lateinit var titleTextView: ZCCustomTextView
  }

  private class ItemViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
    lateinit var offlineEntries: ZCCustomTextView
    lateinit var formDispName: ZCCustomTextView
  }

  interface OnItemClickListener {
    fun onItemClick(zcComponent: ZCComponent)
  }

  /**
   * Iteration order of a HashMap is unspecified, so the section order is whatever the keys yield
   * here.
   */
  init {
    var i = 0
    for (key in compHashMap.keys) {
      appLinkNameHashMap[i] = key
      i++
    }
  }

  override fun getSectionCount(): Int {
    return appLinkNameHashMap.size
  }

  override fun getItemCountForSection(section: Int): Int {
    // The !! below throws if the index has no key or the key has no list, which cannot happen for
    // indices below getSectionCount.
    val section = compHashMap[appLinkNameHashMap[Integer.valueOf(section)]]
    return section!!.size
  }

  fun getSection(section: Int): String {
    // Throws NullPointerException for a section index outside 0 until getSectionCount().
    return appLinkNameHashMap.get(section)!!
  }

  fun getItem(section: Int, position: Int): ZCComponent {
    val section = compHashMap[getSection(section)]
    return section!!.get(position)
  }

  override fun getShouldPinHeader(): Boolean {
    return true
  }

  override fun isSectionBasedAdapter(): Boolean {
    return true
  }

  override fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): CustomBaseViewHolderWithoutSwipe {
    val view : View = inflater.inflate(R.layout.list_header_sectionlist_offline_comp_adap, parent, false)
    val sectionViewHolder = SectionViewHolder(view)
    view.setBackground(ZCBaseUtilKt.getDrawableWithDarkModeSupport(activity,
      R.color.settings_offline_entries_item_header_bg_color,
      R.color.five_percent_white))
    sectionViewHolder.titleTextView = view.findViewById(R.id.list_header_title_sectionlist)
    return sectionViewHolder
  }

  override fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): CustomBaseViewHolderWithoutSwipe {
    val itemView: View = inflater.inflate(R.layout.offline_comp_list_item, parent, false)
    val itemViewHolder = ItemViewHolder(itemView)
    itemViewHolder.offlineEntries = itemView.findViewById(R.id.offlineentries)
    itemViewHolder.formDispName = itemView.findViewById(R.id.formdispname)
    // Only holders created while the network was available get this colour; otherwise the layout's
    // own colour stays.
    if (isNetworkAvailable) {
      itemViewHolder.offlineEntries.setTextColor(Color.parseColor("#C11916"))// No I18n
    }
    return itemViewHolder
  }

  override fun onBindViewHolderForSection(holder: CustomBaseViewHolderWithoutSwipe, section: Int) {
    val sectionViewHolder: SectionViewHolder = holder as SectionViewHolder
    val headerTitle = appLinkNameHashMap.get(section)!!
    // Only the text after the last "_split_" is shown, e.g. "a_split_Sales" shows "Sales"; a key
    // without the separator is shown whole.
    val splittedString: Array<String> = headerTitle.split("_split_".toRegex()).toTypedArray()
    sectionViewHolder.titleTextView.setText(splittedString.get(splittedString.size - 1))
  }

  override fun onBindViewHolderForItem(holder: CustomBaseViewHolderWithoutSwipe, section: Int, position: Int) {
    val itemViewHolder: ItemViewHolder = holder as ItemViewHolder
    val zComponentObj = getItem(section, position)
    // The component name is parsed as HTML, so markup in it is rendered rather than shown as text.
    itemViewHolder.formDispName.setText(Html.fromHtml(zComponentObj.getComponentName()))
    // Made visible first because a recycled holder may have been hidden by an earlier zero-count
    // row.
    itemViewHolder.offlineEntries.setVisibility(View.VISIBLE)

    if (isFailedEntries) {
      // A count of 1 uses the singular message, any other non-zero count is shown as the number
      // followed by the plural message, and 0 hides the label, e.g. 3 becomes "3 " plus the
      // message.
      if (zComponentObj.getOfflineEntriesCount() == 1) {
        itemViewHolder.offlineEntries.setText(activity.getResources().getString(R.string.offline_form_message_onefailedentry))
      } else if (zComponentObj.getOfflineEntriesCount() != 0) {
        itemViewHolder.offlineEntries.setText("" + zComponentObj.getOfflineEntriesCount() + " " + activity.getResources().getString(R.string.offline_form_message_entriedfailed))
      } else {
        itemViewHolder.offlineEntries.setVisibility(View.GONE)
      }
    } else {
      if (zComponentObj.getOfflineEntriesCount() == 1) {
        itemViewHolder.offlineEntries.setText(activity.getResources().getString(R.string.offline_form_message_onenewentry))
      } else if (zComponentObj.getOfflineEntriesCount() != 0) {
        itemViewHolder.offlineEntries.setText("" + zComponentObj.getOfflineEntriesCount() + " " + activity.getResources().getString(R.string.offline_form_message_entriessubmit))
      } else {
        itemViewHolder.offlineEntries.setVisibility(View.GONE)
      }
    }
    // Set on every bind so a recycled row reports the component it now shows.
    itemViewHolder.itemView.setOnClickListener {
      onItemClickListener?.onItemClick(zComponentObj)
    }
  }
}
