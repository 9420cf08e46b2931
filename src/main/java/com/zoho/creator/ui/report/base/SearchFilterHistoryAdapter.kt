/*
 * Feeds a sectioned list of saved search history. Each string in historyListHeader names a
 * section, and historyListValueMap maps that header to its entries, keyed by position. Section
 * rows show the header text. Item rows turn an entry's SEARCH_CRITERIA text into a readable
 * sentence through the companion's getSearchHistoryString, and they show a time string built from
 * the entry's TIME_ZONE value. The current view's columns are copied once at construction and used
 * to find each criterion's field type while formatting, and tapping an item passes its whole map
 * to onItemClickListener.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import java.util.Locale

class SearchFilterHistoryAdapter(
    private val context : Context,
    private val historyListHeader: List<String>,
    private val historyListValueMap: HashMap<String, HashMap<Int, HashMap<String, String>>>

) :
    AbstractSectionBaseAdapter<
            CustomBaseViewHolderWithoutSwipe,
            String,
            HashMap<String, String>>() {
    /**
     * These columns are searched by display name while criteria are formatted, and a criterion
     * whose name matches none of them is treated as UNKNOWN type.
     */
    private val zcColumns : List<ZCColumn>
    private val inflater: LayoutInflater
    /**
     * Screen density, used in onBindViewHolderForSection to turn dp margins into pixels.
     */
    private val scale: Float

    /**
     * The listener is read when an item is tapped, not when it is bound, so it may be set or
     * replaced after the list is shown; while it is null, taps do nothing.
     */
    var onItemClickListener: OnItemClickListener? = null

    init {
        inflater = LayoutInflater.from(context)
        scale = context.resources.displayMetrics.density
        // ZOHOCreator.currentView must be set before construction, or the !! throws; its columns
        // are passed through getCopiedColumns.
        zcColumns= ZOHOCreator.currentView!!.let { it.getCopiedColumns(it.columns) }
    }

    override fun getSectionCount(): Int {
        return historyListHeader.size
    }

    override fun getItemCountForSection(sectionIndex: Int): Int {
        // Every header in historyListHeader must be a key of historyListValueMap, or the !!
        // throws.
        return historyListValueMap.get(getSection(sectionIndex))?.size!!
    }

    fun getSection(index: Int): String {
        return historyListHeader[index]
    }

    fun getItem(sectionIndex: Int, itemIndex: Int): HashMap<String, String> {
        // Inner maps are keyed by position, so an entry must exist under each index from 0 up to
        // the section's size minus one; a missing index makes the !! throw.
        return getSection(sectionIndex).let { historyListValueMap.get(it)?.get(itemIndex) }!!
    }

    override fun onCreateViewHolderForSection(
        parent: ViewGroup,
        viewType: Int
    ): CustomBaseViewHolderWithoutSwipe {
        var view = inflater.inflate(R.layout.list_header_sortsectionlist, parent, false)
        var viewHolder = SectionViewHolder(view)
        viewHolder.titleTextView = view.findViewById<ZCCustomTextView>(R.id.list_header_title_sectionlist)
        return viewHolder
    }

    override fun onCreateViewHolderForItem(
        parent: ViewGroup,
        viewType: Int
    ): CustomBaseViewHolderWithoutSwipe {
        var view = inflater.inflate(R.layout.search_filter_history_view_card, parent, false)
        var viewHolder = ItemViewHolder(view)
        viewHolder.sortFieldNameTextView = view.findViewById(R.id.textViewSortFieldName)
        viewHolder.subTitleTextView = view.findViewById(R.id.textViewSubtitleSort)

        // The card gets a light or dark background colour depending on dark mode, plus the same
        // selector foreground from ZCViewUtil that record listings use.
        val constraintLayout=view.findViewById<CardView>(R.id.table_layout_selection_card)
        val lightBackgroundColor=R.color.search_history_history_item_card_bg_color
        val darkBackgroundColor=R.color.twelve_percent_white;
        val backgroundDrawable = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(context, lightBackgroundColor, darkBackgroundColor);
        // Set the background drawable.
        constraintLayout.setBackground(backgroundDrawable);

        constraintLayout.setForeground(ZCViewUtil.getSelectorDrawableForRecordListing(null));

        return viewHolder
    }

    override fun onBindViewHolderForSection(
        holder: CustomBaseViewHolderWithoutSwipe,
        sectionIndex: Int
    ) {
        var sectionHolder = holder as SectionViewHolder
        var section: String = getSection(sectionIndex)

        // The cast requires the title's parent in the header layout to be a LinearLayout.
        var layoutParams = sectionHolder.titleTextView.layoutParams as LinearLayout.LayoutParams

        // The first header gets a 13 dp top margin and later headers get 10 dp; with a density of
        // 2.0 that is 26 px versus 20 px, while both sides stay at 10 px and the bottom at 16 px.
        if (sectionIndex == 0) {
            layoutParams.setMargins((5 * scale).toInt(), (13 * scale).toInt(), (5 * scale).toInt(), (8 * scale).toInt())
        } else {
            layoutParams.setMargins((5 * scale).toInt(), (10 * scale).toInt(), (5 * scale).toInt(), (8 * scale).toInt())
        }

        sectionHolder.titleTextView.layoutParams = layoutParams
        sectionHolder.titleTextView.text = section
    }

    override fun onBindViewHolderForItem(
        holder: CustomBaseViewHolderWithoutSwipe,
        sectionIndex: Int,
        itemIndex: Int
    ) {
        var itemHolder = holder as ItemViewHolder
        var item = getItem(sectionIndex, itemIndex)

        var searchCriteria = item.get("SEARCH_CRITERIA")
        var filterCriteria = item.get("FILTER_CRITERIA")
        // The entry's TIME_ZONE value and the two patterns are handed to
        // ZCViewUtil.getDateFormatModifiedDateTime, and its result becomes the subtitle.
        var subTitle= ZCViewUtil.getDateFormatModifiedDateTime("dd MMM yyyy HH:mm:ss","hh:mm a",item.get("TIME_ZONE"))

        // A null parent name means top-level fields appear without a prefix.
        var sortFieldName: String = getSearchHistoryString(zcColumns, searchCriteria, null)
        itemHolder.sortFieldNameTextView.text = sortFieldName
        itemHolder.subTitleTextView.text = subTitle
        // The lambda captures this binding's item, so a recycled holder gets a listener for its
        // new entry on each bind.
        itemHolder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(item)
        }
    }
    /**
     * Section headers are not pinned.
     */
    override fun getShouldPinHeader(): Boolean {
        return false
    }

    override fun isSectionBasedAdapter(): Boolean {
        return true
    }

    private class SectionViewHolder(itemView: View): CustomBaseViewHolderWithoutSwipe(itemView) {
        lateinit var titleTextView: ZCCustomTextView
    }

    private class ItemViewHolder(itemView: View): CustomBaseViewHolderWithoutSwipe(itemView) {
        lateinit var sortFieldNameTextView: ZCCustomTextView
        lateinit var subTitleTextView: ZCCustomTextView
    }

    interface OnItemClickListener {
        fun onItemClick(item: HashMap<String, String>)
    }

    companion object{
        /* Converts the search criteria into its corresponding search criteria string*/
        private fun getSearchHistoryString(
            columns: List<ZCColumn>?,
            searchCriteria: String?,
            parentFieldName: String?
        ): String {
            // Empty or null criteria return an empty string; otherwise each newline-separated line
            // has the form display name, tab, rest, and it is turned into one phrase.
            val sb = StringBuffer()
            var columnDisplayName = ""
            if (searchCriteria != null && searchCriteria.isNotEmpty()) {
                val searchCriteriaArray =
                    searchCriteria.split("\n".toRegex()).toTypedArray()

                for (i in searchCriteriaArray.indices) {
                    var criteria = searchCriteriaArray[i]
                    var operator = ""
                    var valueString = ""
                    var subColumnString = ""
                    var fullCriteriaString = ""
                    val criteriaParts = criteria.split("\t".toRegex(), 2).toTypedArray()
                    columnDisplayName = criteriaParts[0]
                    val fieldName = columnDisplayName
                    val fieldType = getColumnType(columns, fieldName)

                    // Prepare the values.
                    if (fieldType === ZCFieldType.DECISION_CHECK_BOX) {
                        // For decision check boxes the rest holds only a state: the first "is "
                        // and all quotes are removed and the result becomes the operator, while
                        // valueString stays empty.
                        val operatorString: String = criteriaParts[1].replaceFirst("is ".toRegex(), "")
                        operator = operatorString.replace("\"", "");
                    } else {
                        valueString = criteriaParts[1]
                        // A <zc_subcolumns> block holds nested criteria for the field's subfields;
                        // it is cut off here and formatted by the recursive call below.
                        val indexOfSubcolumn = valueString.indexOf("<zc_subcolumns>")
                        if (indexOfSubcolumn != -1) {
                            subColumnString = valueString.substring(indexOfSubcolumn)
                            valueString = valueString.substring(0, indexOfSubcolumn)
                        }
                        // For Name<tab>contains "abc" the rest holds a space and quote, so the
                        // operator is the text before that space ("contains"), and because the
                        // rest ends with a quote the value is "abc", giving Name contains abc.
                        // Without that sequence the operator stays empty and the whole rest is the
                        // value.
                        if (valueString.contains(" \"")) {
                            val indexOfFirstQuote = valueString.indexOf("\"")
                            operator = valueString.substring(0, indexOfFirstQuote - 1)
                            // If the rest does not end in a quote, the value is dropped and only
                            // the operator is shown.
                            val lastCharOfSearchText = valueString[valueString.length - 1].toString()
                            valueString = if (lastCharOfSearchText == "\"") {
                                valueString.substring(indexOfFirstQuote + 1, valueString.length - 1)
                            } else {
                                ""
                            }
                        }
                    }
                    val isBlank = operator.isEmpty();
                    // With no operator, the whole rest is looked up as an operator key, which
                    // covers criteria made of an operator alone.
                    val index = if (isBlank) ZCBaseUtil.getSearchOperatorFromKey(valueString) else ZCBaseUtil.getSearchOperatorFromKey(operator);
                    // A line whose lookup returns -1 is left out, but its subcolumns below are
                    // still formatted.
                    if (index != -1) {
                        // Nested criteria are prefixed with the parent field's name and a dot, for
                        // example Address.City.
                        fullCriteriaString =
                            if (!TextUtils.isEmpty(parentFieldName)) "$parentFieldName."
                            else ""
                        // Check-box states keep their case after "is ", while other operators are
                        // lowercased using the default locale.
                        fullCriteriaString =
                            (fullCriteriaString + columnDisplayName
                                    + " " + if (ZCFieldType.DECISION_CHECK_BOX === fieldType) {
                                "is " + operator
                            } else {
                                operator.lowercase(Locale.getDefault())
                            })
                        if (!TextUtils.isEmpty(valueString)) {
                            // Tabs become spaces, quotes are removed, and the @zohocomma@ marker
                            // is shown as a comma and space.
                            fullCriteriaString = fullCriteriaString + " " + valueString.replace("\t", " ").replace("\"", "").replace("@zohocomma@", ", ")
                        }
                        // Every line except the last, counted by position, gets a trailing " and
                        // ", so the lines read as one sentence.
                        if (i != searchCriteriaArray.size - 1) {
                            fullCriteriaString += " and "
                        }
                        sb.append(fullCriteriaString)
                    }
                    if (!TextUtils.isEmpty(subColumnString)) {
                        // Each closing </zc_subcolumn> becomes a newline, so the nested criteria
                        // split into lines as at the top level. The wrapper tags are then removed
                        // and trailing newlines trimmed before recursing with this column as the
                        // parent.
                        subColumnString = subColumnString.replace("</zc_subcolumn>".toRegex(), "\n")
                        subColumnString = subColumnString.replaceFirst("<zc_subcolumns>".toRegex(), "")
                        subColumnString = subColumnString.replaceFirst("</zc_subcolumns>".toRegex(), "").trimEnd('\n')
                        sb.append(
                            getSearchHistoryString(
                                columns,
                                subColumnString,
                                columnDisplayName
                            )
                        )
                    }
                }
            }
            return sb.toString()
        }

        /**
         * Matching is exact and case-sensitive, and the first column with that display name wins.
         */
        private fun getColumnType(
            columns: List<ZCColumn>?,
            fieldDisplayName: String?
        ): ZCFieldType {

            if (columns != null && fieldDisplayName != null) {
                for (column in columns) {
                    if (fieldDisplayName == column.getDisplayName()) {
                        return column.type // Return the type if the display name matches
                    }
                }
            }
            return ZCFieldType.UNKNOWN // Return unknown if columns or name is null or no match is found
        }
    }
}
