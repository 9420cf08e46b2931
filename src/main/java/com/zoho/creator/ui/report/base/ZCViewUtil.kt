package com.zoho.creator.ui.report.base

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.print.PrintAttributes
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.report.base.interfaces.CalendarReportInterface
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCCell
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AccessTokenFetchTask
import com.zoho.creator.ui.base.DownloadManagerDelegate
import com.zoho.creator.ui.base.ImageDownloadUtil
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.print.AndroidViewPrintAdapter
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.actions.ui.CompositeFieldSearchOptionListener
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.LoadUrlUIActionInfo
import com.zoho.creator.ui.report.base.utils.URLSpanNoUnderline
import com.zoho.creator.zml.android.util.Tooltip
import com.zoho.creator.framework.model.components.ZCOpenUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Helpers the report screens share: messages and titles for a report, counts of the applied search,
 * filter, sort and grouping, the search condition helpers, drawables and animations of the record
 * list, export, print and download of records, and the observers of report updates.
 */
object ZCViewUtil {

    @JvmField
    val IS_ABOVE_LOLLIPOP = ZCBaseUtil.IS_ABOVE_LOLLIPOP

    // The drawable and text view helpers live in ZCBaseUtilKt; the report screens reach them through here.
    @JvmStatic
    fun getRoundedSelector(color: Int, cornerRadius: Int, pressedColor: Drawable?) = ZCBaseUtilKt.getRoundedSelector(color, cornerRadius, pressedColor)

    @JvmStatic
    fun getGradientDrawable(color: Int, shape: Int, cornerRadius: Int) = ZCBaseUtilKt.getGradientDrawable(color, shape, cornerRadius)

    @JvmStatic
    fun getCircleSelector(color: Int, useMask: Boolean, pressedColor: Drawable?) = ZCBaseUtilKt.getCircleSelector(color, useMask, pressedColor)

    @JvmStatic
    fun createNewCustomTextView(context: Context, textColor: Int, textStyle: ZCCustomTextStyle?, gravity: Int, text: String?, textSize: Int) =
        ZCBaseUtilKt.createNewCustomTextView(context, textColor, textStyle, gravity, text, textSize)

    /** Set when a print started from a report screen; the screen leaves bulk selection on return. */
    @JvmField
    var isPrintFromViewFragment = false

    /** Set when a bulk action ran; the list closes an open swipe menu on return. */
    @JvmStatic
    var doCloseMenu = false

    /** Media files of record summaries being downloaded, by download id. */
    @JvmField
    val downloaderRunningThreads: MutableMap<String, Any> = HashMap()

    private const val REPORT_PREFERENCES = "ReportPreferences"
    private val NOT_SEARCHABLE_TYPES = setOf(ZCFieldType.SECTION, ZCFieldType.NOTES, ZCFieldType.PASSWORD, ZCFieldType.AR_FIELD, ZCFieldType.UNKNOWN)
    private val reportUpdateObservers = HashMap<String, MutableList<WeakReference<ReportUpdateObserver>>>()

    fun interface PrintNetworkCallback {
        fun onStatusChanged(isInProgress: Boolean)
    }

    /** A loader shown while a record's PDF is fetched for printing. */
    fun interface LoaderInfo : PrintNetworkCallback

    /**
     * Asked before a downloaded media file of a record summary is opened on its own.
     */
    interface OnPostSummaryFileDownloadActionsHelper {
        fun canExecuteOpenActionForMediaFileOnDownloadCompletion(recordId: String): Boolean
    }

    /**
     * A placeholder drawable that keeps the image task loading the real image, so a later request
     * for the same view can tell whether that task is still the one wanted.
     */
    class AsyncDrawable(resources: Resources, bitmap: Bitmap?, task: ImageDownloadUtil.AsyncTaskInterface) : BitmapDrawable(resources, bitmap) {
        private val taskReference = WeakReference(task)

        fun getBitmapWorkerTask(): ImageDownloadUtil.AsyncTaskInterface? {
            return taskReference.get()
        }
    }

    /**
     * Lists action names in dialogs and pop-ups; with isActionsList the action's icon goes before
     * its name.
     */
    class ActionsListViewAdapter(
        context: Context, private val items: List<String>, private val isActionsList: Boolean,
        private val report: ZCReport?, private val actions: List<com.zoho.creator.framework.model.components.report.ZCAction>?
    ) : ArrayAdapter<String>(context, R.layout.list_popup_textview, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_popup_textview, parent, false)
            val textView = view as TextView
            textView.text = items[position]
            val action = actions?.getOrNull(position)
            if (isActionsList && action != null) {
                val icon = getStringForActionType(action.type, context)
                textView.text = if (icon.isEmpty()) items[position] else icon + "  " + items[position]
            }
            return view
        }
    }

    // ---- records and messages ----

    /**
     * The records of a report: those of the selected group for a grouped calendar, else all held.
     * A calendar gives those of its selected day, a map whose marker is picked those at the marker.
     */
    @JvmStatic
    fun getRecords(report: ZCReport): List<ZCRecord> {
        if (report.type == ZCComponentType.CALENDAR || report.type == ZCComponentType.TIMELINE) {
            ZCReportUIDelegate.getHelper(CalendarReportInterface::class.java)?.let { return it.getRecords(report) }
        }
        if (report.type == ZCComponentType.MAP && report.isGetRecInSpecificLocOFMap) {
            return report.records.filter { it.latitude == report.latitude && it.getLongitude() == report.longitude }
        }
        val groups = report.groups
        val position = report.calendarReportGroupPosition
        if (position >= 0 && position < groups.size) {
            return groups[position].groupRecords
        }
        return report.records
    }

    /**
     * A message of the report screens, formatted with the given values.
     */
    @JvmStatic
    fun getMessage(context: Context, report: ZCReport?, resId: Int, vararg formatArgs: Any?): String {
        return if (formatArgs.isEmpty()) context.getString(resId) else context.getString(resId, *formatArgs)
    }

    /**
     * The title of a group: its header values joined by " - ", an empty value shown as such.
     */
    @JvmStatic
    fun getTitle(groupHeaderValues: List<String>): String {
        return groupHeaderValues.joinToString(" - ") { if (it == "\$\$zc\$\$empty\$\$") "" else it }
    }

    /**
     * The title of the group at position; with showColumnNames each value follows the name of the
     * column it groups by.
     */
    @JvmStatic
    fun getTitle(report: ZCReport, groups: List<ZCGroup>, position: Int, context: Context, showColumnNames: Boolean): String {
        val values = groups[position].groupHeaderValues
        val columns = report.groupByColumns
        if (!showColumnNames || columns.isEmpty()) {
            return getTitle(values)
        }
        val parts = ArrayList<String>()
        for (i in values.indices) {
            val value = if (values[i] == "\$\$zc\$\$empty\$\$" || values[i].isEmpty()) context.getString(R.string.recordlisting_label_empty) else values[i]
            val column = columns.getOrNull(i)
            parts.add(if (column != null) column.displayName + ": " + value else value)
        }
        return parts.joinToString("  ")
    }

    /**
     * Replaces each ${field} of a message with the display value of that field in the record.
     */
    @JvmStatic
    fun changeFieldValueInMessage(record: ZCRecord, message: String): String {
        val matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(message)
        val result = StringBuffer()
        while (matcher.find()) {
            val fieldName = matcher.group(1)
            val value = record.values.firstOrNull { it.field.fieldName == fieldName }?.displayValue ?: ""
            matcher.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(value))
        }
        matcher.appendTail(result)
        return result.toString()
    }

    @JvmStatic
    fun stringFromHtml(text: String?): CharSequence {
        return ZCBaseUtilKt.stringFromHtml(text ?: "") ?: ""
    }

    @JvmStatic
    fun replaceRegex(builder: SpannableStringBuilder, regex: String, replacement: String) {
        val matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(builder)
        val ranges = ArrayList<IntArray>()
        while (matcher.find()) {
            ranges.add(intArrayOf(matcher.start(), matcher.end()))
        }
        for (range in ranges.reversed()) {
            builder.replace(range[0], range[1], replacement)
        }
    }

    // ---- actions ----

    /**
     * The icon glyph of an action type, or an empty text for types without one.
     */
    @JvmStatic
    fun getStringForActionType(type: ZCActionType, context: Context): String {
        val resId = when (type) {
            ZCActionType.ADD -> R.string.icon_add
            ZCActionType.EDIT, ZCActionType.BULK_EDIT -> R.string.icon_edit
            ZCActionType.DELETE -> R.string.icon_delete
            ZCActionType.DUPLICATE -> R.string.icon_duplicate
            ZCActionType.SEARCH -> R.string.icon_report_searchby
            ZCActionType.FILTER -> R.string.icon_filter
            ZCActionType.GROUP_BY -> R.string.icon_groupby
            ZCActionType.SORT -> R.string.icon_sort
            ZCActionType.PRINT -> R.string.icon_print
            ZCActionType.EXPORT, ZCActionType.EXPORT_WHOLE_REPORT, ZCActionType.EXPORT_SELECTED_RECORD,
            ZCActionType.DOWNLOAD, ZCActionType.DOWNLOAD_RECORD_AS_PDF -> R.string.icon_default_download
            ZCActionType.SEND_AS_LINK, ZCActionType.SHOW_NATIVE_SHARE_WIDGET -> R.string.icon_share
            ZCActionType.SHOW_HIDE_COLUMN -> R.string.icon_show_hide_column
            else -> 0
        }
        return if (resId == 0) "" else context.getString(resId)
    }

    /**
     * The name of a report action in the report's menus.
     */
    @JvmStatic
    fun getActionNameForViewActions(report: ZCReport?, type: ZCActionType, context: Context): String {
        val resId = when (type) {
            ZCActionType.ADD -> R.string.ui_label_add
            ZCActionType.EDIT -> R.string.ui_label_edit
            ZCActionType.BULK_EDIT -> R.string.recordlisting_label_bulkedit
            ZCActionType.DELETE -> R.string.ui_label_delete
            ZCActionType.DUPLICATE -> R.string.recordlisting_label_duplicate
            ZCActionType.SEARCH -> R.string.recordlisting_label_search
            ZCActionType.FILTER -> R.string.recordlisting_label_filter
            ZCActionType.GROUP_BY -> R.string.recordlisting_label_groupby
            ZCActionType.SORT -> R.string.recordlisting_label_sort
            ZCActionType.PRINT -> R.string.recordlisting_label_print
            ZCActionType.EXPORT, ZCActionType.EXPORT_WHOLE_REPORT, ZCActionType.EXPORT_SELECTED_RECORD -> R.string.recordlisting_label_export
            ZCActionType.DOWNLOAD_RECORD_AS_PDF -> R.string.recordlisting_label_downloadaspdf
            ZCActionType.SEND_AS_LINK -> R.string.recordlisting_label_sendaslink
            ZCActionType.SAVE_OFFLINE -> R.string.downloadsoffline_label_accessoffline
            ZCActionType.REMOVE_OFFLINE -> R.string.downloadsoffline_label_removeoffline
            ZCActionType.ENABLE_PUSH_NOTIFICATION -> R.string.recordlisting_pushnotification_label_enable
            ZCActionType.DISABLE_PUSH_NOTIFICATION -> R.string.recordlisting_pushnotification_label_disable
            ZCActionType.RECORD_SUMMARY -> R.string.recordlisting_label_viewrecord
            else -> 0
        }
        return if (resId == 0) type.name else context.getString(resId)
    }

    /**
     * The report's menu, less the actions a page embedding it (htmlTag) does not allow.
     */
    @JvmStatic
    fun getNavigationMenuAction(report: ZCReport, htmlTag: ZCHtmlTag?, isEmbedded: Boolean, context: Context): ZCRecordAction {
        val menu = report.navigationMenuAction ?: return ZCRecordAction(ArrayList())
        if (htmlTag == null) {
            return menu
        }
        val copy = menu.clone()
        copy.actions.removeAll { !ZCReport.canAddZCAction(htmlTag, it.type) }
        return copy
    }

    // ---- applied criteria ----

    @JvmStatic
    fun getSearchCount(report: ZCReport): Int {
        return report.columns.count { it.condition != null || isSubFieldsHasCondition(it) }
    }

    @JvmStatic
    fun getFilteredCount(report: ZCReport): Int {
        return report.filters.count { filter -> filter.values.any { it.isSelected } || filter.preselectedValuesNotLoaded.isNotEmpty() }
    }

    @JvmStatic
    fun getGroupedColumnsCount(report: ZCReport): Int {
        return report.groupByColumns.size
    }

    @JvmStatic
    fun getSortedColumnsCount(report: ZCReport): Int {
        return report.sortByColumns.count { it.sortValue != 0 }
    }

    // ---- search conditions ----

    /**
     * Copies of the columns the records can be searched on, with their conditions, for the search
     * screen to change before they are applied.
     */
    @JvmStatic
    fun getSearchColumns(report: ZCReport): MutableList<ZCColumn> {
        val searchable = report.columns.filter { it.type !in NOT_SEARCHABLE_TYPES && !it.isHiddenFromRecordListing }
        return report.getCopiedColumns(searchable).toMutableList()
    }

    @JvmStatic
    fun getCopiedZCCondition(condition: ZCCondition?): ZCCondition {
        condition!!
        val copy = when {
            condition.operator == 58 -> ZCCondition(condition.startValueForBetweenOperator ?: "", condition.endValueForBetween ?: "", condition.operator)
            condition.values.isNotEmpty() -> ZCCondition(condition.values, condition.operator)
            else -> ZCCondition(condition.getValue() ?: "", condition.operator)
        }
        return copy
    }

    @JvmStatic
    fun isSubFieldsHasCondition(column: ZCColumn?): Boolean {
        return column != null && column.subColumns.any { it.condition != null }
    }

    /** Name and address columns can be searched on each of their parts. */
    @JvmStatic
    fun isSubfieldSearchEnabled(column: ZCColumn): Boolean {
        return column.subColumns.isNotEmpty()
    }

    @JvmStatic
    fun resetSearchCondition(column: ZCColumn) {
        column.condition = null
        for (subColumn in column.subColumns) {
            subColumn.condition = null
        }
    }

    /**
     * Gives each target column the condition of the column of the same field among the sources.
     */
    @JvmStatic
    fun setSearchConditionFromColumns(sourceColumns: List<ZCColumn>, targetColumns: List<ZCColumn>) {
        for (target in targetColumns) {
            val source = sourceColumns.firstOrNull { it.fieldName == target.fieldName } ?: continue
            target.condition = source.condition?.let { getCopiedZCCondition(it) }
            if (target.subColumns.isNotEmpty()) {
                setSearchConditionFromColumns(source.subColumns, target.subColumns)
            }
        }
    }

    /**
     * Applies the conditions of the search screen's columns to the report's columns and keeps the
     * search in the report's search history.
     */
    @JvmStatic
    fun setSearchConditionToZCColumnsAndSaveHistory(searchColumns: List<ZCColumn>, report: ZCReport, context: Context) {
        setSearchConditionFromColumns(searchColumns, report.columns)
        val dbHelper = ZOHOCreator.recordDBHelper ?: return
        for (column in report.columns) {
            val condition = column.condition ?: continue
            dbHelper.insertSearchFilterHistoryInTable(
                report.appLinkName, report.appOwner, report.componentLinkName, column.fieldName,
                condition.getValue() ?: condition.values.joinToString(";"), condition.operator.toString()
            )
        }
    }

    /**
     * Sets the search of a history entry back on the report's columns.
     */
    @JvmStatic
    fun setSearchAndFilterFields(report: ZCReport, history: HashMap<String, String>) {
        report.zcColumnsTemp.clear()
        val columns = getSearchColumns(report)
        for (column in columns) {
            column.condition = null
            val value = history[column.fieldName] ?: continue
            val operator = history[column.fieldName + "_op"]?.toIntOrNull() ?: continue
            column.condition = when {
                operator == 58 -> ZCCondition(value.substringBefore(";"), value.substringAfter(";", ""), operator)
                ZCCondition.isMultipleValueSupportedOperator(operator) -> ZCCondition(value.split(";").filter { it.isNotEmpty() }, operator)
                else -> ZCCondition(value, operator)
            }
        }
        report.zcColumnsTemp.addAll(columns)
    }

    @JvmStatic
    fun isSearchHistoryAvailable(report: ZCReport): Boolean {
        val history = ZOHOCreator.recordDBHelper?.getSearchFilterHistoryInTable(report.appLinkName, report.appOwner, report.componentLinkName)
        return history != null && history.isNotEmpty()
    }

    /**
     * The operators a column can be searched with, as their labels.
     */
    @JvmStatic
    fun getsearchConditionList(column: ZCColumn?, context: Context): List<String> {
        val type = column?.searchFieldType ?: ZCFieldType.SINGLE_LINE
        val codes = when {
            type == ZCFieldType.DECISION_CHECK_BOX -> listOf(49, 50)
            ZCFieldType.isMediaField(type) -> listOf(29, 30)
            type == ZCFieldType.DATE || type == ZCFieldType.DATE_TIME || type == ZCFieldType.TIME || type == ZCFieldType.NUMBER
                    || type == ZCFieldType.DECIMAL || type == ZCFieldType.CURRENCY || type == ZCFieldType.PERCENTAGE
                    || type == ZCFieldType.AUTO_NUMBER -> listOf(18, 19, 58, 29, 30)
            column != null && column.isEncryptedField -> listOf(18, 19)
            else -> listOf(26, 27, 18, 19, 29, 30)
        }
        return codes.mapNotNull { getOperatorLabel(context, it) }
    }

    @JvmStatic
    fun getSearchOperatorString(context: Context, operator: Int, type: ZCFieldType?): String {
        return getOperatorLabel(context, operator) ?: ""
    }

    private fun getOperatorLabel(context: Context, operator: Int): String? {
        val labels = context.resources.getStringArray(com.zoho.creator.ui.base.R.array.search_operator_labels)
        val codes = context.resources.getIntArray(com.zoho.creator.ui.base.R.array.search_operator_codes)
        val index = codes.indexOf(operator)
        return if (index >= 0 && index < labels.size) labels[index] else null
    }

    /**
     * The condition of a column as it reads in the search screen: the operator and its values.
     */
    @JvmStatic
    fun getSearchValueWithOperator(context: Context, column: ZCColumn, isSubField: Boolean): String {
        val condition = column.condition ?: return ""
        val operatorLabel = getSearchOperatorString(context, condition.operator, column.searchFieldType)
        if (!ZCCondition.isSearchValueBasedCondition(condition.operator)) {
            return operatorLabel
        }
        val value = when {
            condition.operator == 58 -> (condition.startValueForBetweenOperator ?: "") + " - " + (condition.endValueForBetween ?: "")
            condition.values.isNotEmpty() -> condition.values.joinToString(", ")
            else -> condition.getValue() ?: ""
        }
        return "$operatorLabel $value"
    }

    /**
     * Lists the conditions set on the parts of a name or address column in the layout, one line
     * each, and returns how many there are.
     */
    @JvmStatic
    fun setSubfieldConditionsInLayout(context: Context, layout: LinearLayout?, column: ZCColumn, nameSpan: CustomTypefaceSpan?): Int {
        if (layout == null) return 0
        layout.removeAllViews()
        var count = 0
        for (subColumn in column.subColumns) {
            if (subColumn.condition == null) continue
            val textView = ZCCustomTextView(context, null)
            // The part's name is set in the given typeface, its condition after it.
            val text = SpannableStringBuilder(subColumn.displayName + ": ")
            if (nameSpan != null) text.setSpan(nameSpan, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = text.append(getSearchValueWithOperator(context, subColumn, true))
            layout.addView(textView)
            count++
        }
        layout.visibility = if (count > 0) View.VISIBLE else View.GONE
        return count
    }

    /**
     * Asks whether a name or address column is searched as a whole or by its parts.
     */
    @JvmStatic
    fun showCompositeFieldSearchOption(activity: Activity, column: ZCColumn, listener: CompositeFieldSearchOptionListener, title: String?): AlertDialog {
        val options = arrayOf(
            activity.getString(R.string.multisearch_label_searchasawhole, column.displayName),
            activity.getString(R.string.multisearch_label_searchbysubfields)
        )
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title ?: column.displayName)
        builder.setItems(options) { dialog, which ->
            dialog.dismiss()
            if (which == 0) listener.onSearchAsWholeSelected(column) else listener.onSearchBySubfieldsSelected(column)
        }
        return builder.show()
    }

    /**
     * Once per app, tells that a column's parts carry its search, anchored to the column's row.
     */
    @JvmStatic
    fun showWalkThroughInfoForSubfieldSearchIfNeeded(activity: Activity, recyclerView: androidx.recyclerview.widget.RecyclerView, column: ZCColumn?, position: Int, offset: Int?) {
        if (column == null || position < 0 || !isNeedToShowOnBoarding(activity, "SUBFIELD_SEARCH_WALKTHROUGH")) return
        recyclerView.post {
            val anchor = recyclerView.layoutManager?.findViewByPosition(position) ?: return@post
            val tooltip = getTooltipInstance(activity, activity.getString(R.string.multisearch_message_subfieldsearch_info), null)
            tooltip.show(anchor)
            updateReportPreference(activity, "SUBFIELD_SEARCH_WALKTHROUGH", false)
        }
    }

    /**
     * The date of the given format, in the given time zone (the device's when null), in the output
     * format; the input as it is when it cannot be read.
     */
    @JvmStatic
    fun getDateFormatModifiedDateTime(inputFormat: String, outputFormat: String, dateTime: String?): String {
        if (dateTime.isNullOrEmpty()) return ""
        return try {
            val date = SimpleDateFormat(inputFormat, Locale.US).parse(dateTime) ?: return dateTime
            SimpleDateFormat(outputFormat, Locale.getDefault()).format(date)
        } catch (e: ParseException) {
            dateTime
        }
    }

    // ---- views and drawables ----

    @JvmStatic
    fun getSelectorDrawableForRecordListing(color: Int?): Drawable {
        val pressedColor = color ?: Color.parseColor("#1A000000")
        return RippleDrawable(ColorStateList.valueOf(pressedColor), null, ColorDrawable(Color.WHITE))
    }

    @JvmStatic
    fun getRecordItemRippleDrawable(color: Int?): Drawable {
        return RippleDrawable(ColorStateList.valueOf(color ?: Color.parseColor("#1A000000")), null, null)
    }

    @JvmStatic
    fun getZiaSearchButtonRipple(context: Context, view: View): Drawable {
        val shape = ZCBaseUtilKt.getGradientDrawable(Color.TRANSPARENT, GradientDrawable.RECTANGLE, ZCBaseUtil.dp2px(4, context))
        shape.setStroke(ZCBaseUtil.dp2px(1, context), ZCBaseUtilKt.getThemeTextColor(context))
        return RippleDrawable(ColorStateList.valueOf(Color.parseColor("#1A000000")), shape, null)
    }

    /**
     * The search button shown after a report's last record.
     */
    @JvmStatic
    fun getZiaSearchFooterView(activity: ZCBaseActivity, report: ZCReport): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.zia_search_footer_layout, null, false)
        val button = view.findViewById<TextView>(R.id.zia_search_button)
        button.setTextColor(ZCBaseUtilKt.getThemeTextColor(activity))
        button.background = getZiaSearchButtonRipple(activity, button)
        button.setOnClickListener { doZiaSearch(report) }
        return view
    }

    @JvmStatic
    fun canShowZiaSearchInReport(report: ZCReport): Boolean {
        return ZCBaseUtil.isZiaSearchEnabled() && !report.isShowingOfflineView
    }

    /** The app's search helper (ZiaSearchHelper) has no call to start a search with, so nothing runs. */
    @JvmStatic
    fun doZiaSearch(report: ZCReport) {
    }

    @JvmStatic
    fun getLinkColor(context: Context): Int {
        return ZCBaseUtil.getThemeColor(context)
    }

    @JvmStatic
    fun getURLLinkColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.report_url_link_color)
    }

    @JvmStatic
    fun getLinkColorWithDisabledState(context: Context): ColorStateList {
        val enabled = getLinkColor(context)
        val disabled = ContextCompat.getColor(context, R.color.report_disabled_link_color)
        return ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(disabled, enabled))
    }

    @JvmStatic
    fun getDividerDrawable(color: Int, height: Int): Drawable {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.setSize(-1, if (height <= 0) 1 else height)
        return drawable
    }

    @JvmStatic
    fun setElevation(elevationDp: Int, view: View, context: Context) {
        ViewCompat.setElevation(view, ZCBaseUtil.dp2px(elevationDp, context).toFloat())
    }

    /**
     * A menu icon with its count badge for the report's footer.
     */
    @JvmStatic
    fun getMenuIconView(activity: ZCBaseActivity, zcApp: ZCApplication, container: ViewGroup, iconCodePoint: String, count: Int): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_for_menu_icon, container, false)
        val icon = view.findViewById<ZCCustomTextView>(R.id.actionbar_menu_image)
        icon.gravity = Gravity.CENTER
        icon.text = iconCodePoint
        icon.setTextColor(ZCBaseUtilKt.getThemeTextColor(activity))
        val countView = view.findViewById<ZCCustomTextView>(R.id.actionbar_notifcation_textview)
        countView.setIsFixedFontSize(true)
        countView.setTextColor(Color.WHITE)
        if (count > 0) {
            countView.visibility = View.VISIBLE
            countView.text = count.toString()
        } else {
            countView.visibility = View.GONE
        }
        return view
    }

    @JvmStatic
    fun getTooltipInstance(context: Context, message: String, anchorView: View?): Tooltip {
        val tooltip = Tooltip.create(context)
        tooltip.withMessage(message)
        return tooltip
    }

    @JvmStatic
    fun slideAnimatorVertical(view: View, start: Int, end: Int): ValueAnimator {
        val animator = ValueAnimator.ofInt(start, end)
        animator.addUpdateListener {
            val params = view.layoutParams
            params.height = it.animatedValue as Int
            view.layoutParams = params
        }
        return animator
    }

    /** Shows the check box of a record as bulk selection starts. */
    @JvmStatic
    fun runAnimationForRecordListBulkSelection(context: Context, view: View, isFade: Boolean) {
        view.visibility = View.VISIBLE
        val animation: Animation = if (isFade) AlphaAnimation(0f, 1f) else ScaleAnimation(0f, 1f, 1f, 1f)
        animation.duration = 200
        view.startAnimation(animation)
    }

    /** Hides the check box of a record as bulk selection ends. */
    @JvmStatic
    fun runCloseAnimationForRecordListBulkSelection(context: Context, view: View, isFade: Boolean) {
        val animation: Animation = if (isFade) AlphaAnimation(1f, 0f) else ScaleAnimation(1f, 0f, 1f, 1f)
        animation.duration = 200
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
            }
        })
        view.startAnimation(animation)
    }

    @JvmStatic
    fun setBulkSelectionRecordsCountInTextview(context: Context, report: ZCReport, textView: TextView, selectedCount: Int) {
        textView.text = getMessage(context, report, R.string.recordlisting_bulkselection_label_selectedcount, selectedCount)
    }

    /**
     * The selected day of the month grid: a filled circle behind the date, its event dot in the
     * text colour on it.
     */
    @JvmStatic
    fun setSelectionBackgroundForDateContainer(dateContainer: View, eventIndicatorView: View?, context: Context) {
        dateContainer.background = ZCBaseUtilKt.getGradientDrawable(ZCBaseUtil.getThemeColor(context), GradientDrawable.OVAL, 0)
        eventIndicatorView?.background = ZCBaseUtilKt.getGradientDrawable(Color.WHITE, GradientDrawable.OVAL, 0)
    }

    @JvmStatic
    fun dismissRefreshBar(activity: Activity, refreshView: View) {
        refreshView.visibility = View.GONE
    }

    @JvmStatic
    fun showActionProgressBar(message: String, activity: Activity): AlertDialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_progress_dialog, null)
        view.findViewById<TextView>(R.id.textViewLoadingProgressBar).text = message
        view.findViewById<View>(R.id.tickIconImageView)?.visibility = View.GONE
        return AlertDialog.Builder(activity).setView(view).setCancelable(false).show()
    }

    @JvmStatic
    fun dismissActionProgressBar(dialog: AlertDialog?) {
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * An alert listing options with one chosen; the list is R.id.listViewChooser.
     */
    @JvmStatic
    fun showAlertDialogWithSingleChooser(activity: Activity, options: List<String>, selected: String, title: String?): AlertDialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.alert_single_chooser_layout, null)
        val listView = view.findViewById<ListView>(R.id.listViewChooser)
        listView.adapter = AdapterForChooserList(activity, options, selected)
        val builder = AlertDialog.Builder(activity).setView(view)
        if (!title.isNullOrEmpty()) {
            builder.setTitle(title)
        }
        val dialog = builder.show()
        ZCBaseUtil.customizeTextInAlertDialog(dialog, activity)
        return dialog
    }

    // ---- field values ----

    /**
     * The conditional formatting of a value (colours, bold, italic, underline, strike) on its text.
     */
    @JvmStatic
    fun setConditionFormatingChanges(textView: TextView, recordValue: ZCRecordValue?) {
        if (recordValue == null) return
        if (recordValue.isTextColorApplied) {
            textView.setTextColor(recordValue.textColor)
        }
        if (recordValue.bgColor != 0) {
            textView.setBackgroundColor(recordValue.bgColor)
        }
        val style = when {
            recordValue.isBold && recordValue.isItalic -> Typeface.BOLD_ITALIC
            recordValue.isBold -> Typeface.BOLD
            recordValue.isItalic -> Typeface.ITALIC
            else -> -1
        }
        if (style != -1) {
            textView.setTypeface(textView.typeface, style)
        }
        var flags = textView.paintFlags
        if (recordValue.isUnderLine) flags = flags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        if (recordValue.isLineThrough) flags = flags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        textView.paintFlags = flags
    }

    /**
     * The conditional formatting of a value as spans over its text; links are coloured with
     * linkColor when enabled.
     */
    @JvmStatic
    fun getPropertyAppliedSpannableStringBuilderForSummary(
        builder: SpannableStringBuilder?, text: String, recordValue: ZCRecordValue, isQuickView: Boolean,
        context: Context, isLinkEnabled: Boolean, linkColor: Int
    ): SpannableStringBuilder {
        val result = builder ?: SpannableStringBuilder(text)
        val end = result.length
        if (end == 0) return result
        if (recordValue.isTextColorApplied) {
            result.setSpan(ForegroundColorSpan(recordValue.textColor), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (isLinkEnabled) {
            result.setSpan(ForegroundColorSpan(linkColor), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (recordValue.bgColor != 0) {
            result.setSpan(BackgroundColorSpan(recordValue.bgColor), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (recordValue.isBold) result.setSpan(StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (recordValue.isItalic) result.setSpan(StyleSpan(Typeface.ITALIC), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (recordValue.isUnderLine) result.setSpan(UnderlineSpan(), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (recordValue.isLineThrough) result.setSpan(StrikethroughSpan(), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return result
    }

    /**
     * Turns the links of the text into spans opened through the report's action handler.
     */
    @JvmStatic
    fun setURLSpansForField(actionHandler: ReportActionHandler?, textView: TextView, text: SpannableStringBuilder, isUnderLine: Boolean, linkColor: Int) {
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            val url = span.url
            val linkSpan = object : URLSpanNoUnderline(url, isUnderLine) {
                override fun onClick(widget: View) {
                    if (actionHandler != null) loadUrl(actionHandler, url) else super.onClick(widget)
                }
            }
            text.setSpan(linkSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    @JvmStatic
    fun loadUrl(actionHandler: ReportActionHandler, url: String) {
        actionHandler.executeAction(ReportUIAction.LOAD_URL, LoadUrlUIActionInfo(url, ZCOpenUrl.WindowType.NEW_WINDOW))
    }

    /**
     * The value of a field formatted as in the report's layouts (quick view, or the summary).
     */
    @JvmStatic
    fun setTextProperty(
        report: ZCReport, record: ZCRecord, recordValue: ZCRecordValue?, cell: ZCCell?, context: Context, view: View?,
        isSummaryView: Boolean, isDecrypted: Boolean, actionHandler: ReportActionHandler
    ): SpannableStringBuilder {
        if (recordValue == null) return SpannableStringBuilder("")
        val layoutBuilder = com.zoho.creator.ui.report.base.layoutbuilder.QuickViewZmlLayoutBuilder(
            context, report, actionHandler, RecordItemLayoutBuilder(context, report, 1, null)
        )
        return layoutBuilder.setTextProperty(record, recordValue, cell, view, null)
    }

    /**
     * A value holding HTML as styled text for a table cell.
     */
    @JvmStatic
    fun getFormattedText(
        report: ZCReport, view: View?, text: String, recordValue: ZCRecordValue, cell: ZCCell?, context: Context,
        isLink: Boolean, linkColor: Int, isDecodeData: Boolean, isEmail: Boolean
    ): CharSequence {
        val styled = if (isDecodeData) SpannableStringBuilder(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)) else SpannableStringBuilder(text)
        while (styled.isNotEmpty() && styled[styled.length - 1] == '\n') {
            styled.delete(styled.length - 1, styled.length)
        }
        return getPropertyAppliedSpannableStringBuilderForSummary(styled, styled.toString(), recordValue, false, context, isLink, linkColor)
    }

    /**
     * The download address of a photo or signature of a record.
     */
    @JvmStatic
    fun getPhotoAndSignatureFieldURL(fileValue: String, record: ZCRecord, recordValue: ZCRecordValue, appOwner: String, appLinkName: String, reportLinkName: String): URLPair? {
        if (fileValue.isEmpty()) return null
        val report = recordValue.field.baseView ?: return null
        return ZOHOCreator.getFileDownloadURLPairV2(report, record.recordId, null, recordValue.field, fileValue, null)
    }

    /**
     * The HTML of a subform row for a table cell, its images sized to imageHeight.
     */
    @JvmStatic
    fun getFileUploadUrlForSubformImageValue(subformValue: String, report: ZCReport, record: ZCRecord, imageHeight: Int, isWebView: Boolean, baseViewLinkName: String?): String {
        return subformValue.replace(Regex("<img ([^>]*)>")) { match ->
            "<img height='${imageHeight}' ${match.groupValues[1]}>"
        }
    }

    /**
     * Marks the image views of a quick view layout with the names of the fields they show.
     */
    @JvmStatic
    fun setImageFieldLinkNamesForQuickView(report: ZCReport, layoutView: View) {
        val imageFields = report.columns.filter { it.type == ZCFieldType.IMAGE || it.type == ZCFieldType.SIGNATURE }.map { it.fieldName }
        if (imageFields.isEmpty()) return
        layoutView.setTag(R.id.image_field_link_names_tag, imageFields)
    }

    /**
     * Offers to mail, copy or add to contacts an email value.
     */
    @JvmStatic
    fun showEmailOnClickOptions(context: Context, anchor: View?, email: String?) {
        if (email.isNullOrEmpty()) return
        val options = arrayOf(
            context.getString(R.string.recordsummary_email_label_sendmail),
            context.getString(R.string.ui_label_copy)
        )
        val builder = AlertDialog.Builder(context).setTitle(email)
        builder.setItems(options) { dialog, which ->
            if (which == 0) {
                try {
                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, context.getString(R.string.commonerror_noappfound), Toast.LENGTH_SHORT).show()
                }
            } else {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(email, email))
            }
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * A located address opens on the map report module's location screen (its coordinates as
     * "lat--zc--lng"); one without coordinates in the maps app, by its text.
     */
    @JvmStatic
    fun openAddressInGoogleMap(context: Context, latitude: String?, longitude: String?, address: String?) {
        if (latitude?.toDoubleOrNull() != null && longitude?.toDoubleOrNull() != null) {
            context.startActivity(Intent().setClassName(context, "com.zoho.creator.ui.report.map.ShowLocationInMapActivity")
                .putExtra("DISPLAY_ADDRESS", address).putExtra("ADDRESS_LAT_LNG", "$latitude--zc--$longitude"))
            return
        }
        val uri = Uri.parse("geo:0,0?q=" + Uri.encode(address ?: ""))
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.commonerror_noappfound), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens tel:, mailto:, sms: and intent links with the app that handles them; returns whether
     * the link was one of these.
     */
    @JvmStatic
    fun handleSchemeIntentLinks(activity: Activity, url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "tel" && scheme != "mailto" && scheme != "sms" && scheme != "smsto" && scheme != "geo" && scheme != "intent") {
            return false
        }
        try {
            // An intent link opens only as a browsable link, never a component or selector it names.
            val intent = if (scheme == "intent") Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).apply { selector = null } else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.commonerror_noappfound), Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Carries the open url states of the report screen over to a screen it opens.
     */
    @JvmStatic
    fun copyOpenUrlStatesToNewIntent(activity: Activity, intent: Intent) {
        val source = activity.intent ?: return
        for (key in arrayOf("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP", "openAsPopup", "isFromOpenUrl", "ZOHOUSER")) {
            if (source.hasExtra(key)) {
                val extras = source.extras ?: return
                @Suppress("DEPRECATION")
                when (val value = extras.get(key)) {
                    is String -> intent.putExtra(key, value)
                    is Boolean -> intent.putExtra(key, value)
                    is android.os.Parcelable -> intent.putExtra(key, value)
                }
            }
        }
    }

    // ---- image tasks ----

    @JvmStatic
    fun getBitmapWorkerTask(view: View?): ImageDownloadUtil.AsyncTaskInterface? {
        val drawable = when (view) {
            is ImageView -> view.drawable
            null -> null
            else -> view.background
        }
        return (drawable as? AsyncDrawable)?.getBitmapWorkerTask()
    }

    /**
     * Cancels the image task of a view when it loads another image; returns false when the view
     * already loads this one.
     */
    @JvmStatic
    fun cancelPotentialWork(urlString: String?, view: View?): Boolean {
        val task = getBitmapWorkerTask(view) ?: return true
        if (task.getData() == urlString) {
            return false
        }
        (task as? android.os.AsyncTask<*, *, *>)?.cancel(true)
        return true
    }

    // ---- preferences and onboarding ----

    @JvmStatic
    fun isNeedToShowOnBoarding(context: Context, key: String): Boolean {
        return context.getSharedPreferences(REPORT_PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, true)
    }

    @JvmStatic
    fun updateReportPreference(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(REPORT_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun updateUserSpecificReportPreference(context: Context, key: String, value: Int) {
        context.getSharedPreferences(REPORT_PREFERENCES, Context.MODE_PRIVATE).edit().putInt(getUserKey(key), value).apply()
    }

    @JvmStatic
    fun getMapTypePreference(context: Context, defaultValue: Int): Int {
        return context.getSharedPreferences(REPORT_PREFERENCES, Context.MODE_PRIVATE).getInt(getUserKey("MapType"), defaultValue)
    }

    private fun getUserKey(key: String): String {
        val user = try {
            ZOHOCreator.getZohoUser(false)
        } catch (e: ZCException) {
            null
        }
        return (user?.zuId ?: "") + "_" + key
    }

    // ---- report updates ----

    @JvmStatic
    fun subscribeToReportUpdates(reportId: String, observer: ReportUpdateObserver) {
        reportUpdateObservers.getOrPut(reportId) { ArrayList() }.add(WeakReference(observer))
    }

    @JvmStatic
    fun unsubscribeToReportUpdates(reportId: String, observer: ReportUpdateObserver) {
        reportUpdateObservers[reportId]?.removeAll { it.get() == null || it.get() === observer }
    }

    /** Tells the screens showing the report (by its id) that it was fetched again. */
    @JvmStatic
    fun notifyReportUpdateObservers(report: ZCReport) {
        val observers = reportUpdateObservers[report.getUniqueID()] ?: return
        observers.removeAll { it.get() == null }
        for (observer in ArrayList(observers)) {
            observer.get()?.onReportUpdated(report)
        }
    }

    // ---- export, print, download ----

    /**
     * Opens the export settings of the report, for the given records or all of them (null).
     */
    @JvmStatic
    fun ExportRecords(recordIds: List<String>?, activity: ZCBaseActivity, fragment: ZCFragment?, report: ZCReport) {
        val sheet = ExportSettingBottomSheetFragment(report, recordIds)
        val args = android.os.Bundle()
        args.putInt("screen", 1001)
        args.putBoolean("isInit", true)
        sheet.arguments = args
        sheet.setZcFragment(fragment)
        sheet.show(activity.supportFragmentManager, "EXPORT_SETTINGS")
    }

    /**
     * Downloads a file of the server (an export, a record's PDF) into Downloads.
     */
    @JvmStatic
    fun downloadRecords(activity: Activity, fragment: Fragment?, urlPair: URLPair, fileName: String, recordIds: List<String>?) {
        AccessTokenFetchTask.getAccessToken(object : AccessTokenFetchTask.AccessTokenFetchCallback {
            override fun onTokenFetchStart() {}

            override fun onTokenFetchCompleted(token: String?) {
                DownloadManagerDelegate.getInstance(activity).downloadFile(urlPair, fileName, token)
            }
        })
    }

    /**
     * Records on the server that records of the report are printed; the callback hears the answer.
     */
    @JvmStatic
    fun performAuditLog(activity: ZCBaseActivity, report: ZCReport, recordCount: Int, callback: TaskStatusCallback) {
        activity.lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                try {
                    ZOHOCreator.checkAuditForPrint(report, recordCount)
                } catch (e: ZCException) {
                    false
                }
            }
            if (success) callback.onSuccess() else callback.onFailure()
        }
    }

    /**
     * The print settings of records (of the whole report's records, with the page size chosen
     * before): whether the pages are numbered; Print audits the print, then prints
     * (PrintAuditClickListener).
     */
    @JvmStatic
    fun showPrintSettingsDialog(activity: ZCBaseActivity, report: ZCReport, records: List<ZCRecord>, isWholeReport: Boolean, mediaSize: PrintAttributes.MediaSize?, printKey: String?) {
        // the item listener keeps the check in the array, which PrintAuditClickListener reads when Print is tapped
        val isPageNumberShown = booleanArrayOf(false)
        AlertDialog.Builder(activity).setTitle(R.string.ui_label_print)
            .setMultiChoiceItems(arrayOf(activity.getString(R.string.report_print_settings_label_pagenumber)), isPageNumberShown) { _, which, isChecked -> isPageNumberShown[which] = isChecked }
            .setPositiveButton(R.string.ui_label_print, PrintAuditClickListener(activity, report, if (isWholeReport) report.records else records, mediaSize, printKey ?: report.componentName, isPageNumberShown))
            .setNegativeButton(R.string.ui_label_cancel, null)
            .show()
    }

    /**
     * Fetches the PDF of a record from the server and hands it to the system's print screen.
     */
    @JvmStatic
    fun fetchPdfFileAndShowPrintScreen(activity: ZCBaseActivity, report: ZCReport, recordId: String, networkCallback: PrintNetworkCallback?, printCallback: com.zoho.creator.zml.android.util.PrintCallback?) {
        activity.lifecycleScope.launch {
            networkCallback?.onStatusChanged(true)
            val file = withContext(Dispatchers.IO) {
                try {
                    val urlPair = ZOHOCreatorReportUtil.getRecordPDFDownloadURL(report.zcApp, report.componentLinkName, report.isPrintTemplate, recordId, ZCActionType.PRINT)
                    val target = java.io.File(activity.cacheDir, report.componentLinkName + "_" + recordId + ".pdf")
                    target.outputStream().use { com.zoho.creator.framework.network.NetworkUtil.downloadFile(urlPair, it, null) }
                    target
                } catch (e: Exception) {
                    null
                }
            }
            networkCallback?.onStatusChanged(false)
            if (file != null) {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as android.print.PrintManager
                printManager.print(report.componentName, ZCPrintDocumentAdapterNew(activity, report.componentName, file.path, printCallback), null)
            } else {
                ZCBaseUtil.showAlertDialog(activity, activity.getString(R.string.commonerror_errorunabletoprint), "")
            }
        }
    }

    // ---- offline, subforms, related blocks ----

    @JvmStatic
    fun removeSavedZCView(activity: Activity, report: ZCReport) {
        ZCOfflineUtil.removeSavedZCView(report)
    }

    /**
     * Opens the summary of a subform row (the position in the value, from 1) of a record: the row
     * is read through the field's view (lookupView), a linked entry by its ID alone, an inline
     * row with the record and report it belongs to.
     */
    @JvmStatic
    fun openSubformSummaryActivity(activity: ZCBaseActivity, position: Int, field: ZCField, baseReport: ZCReport, record: ZCRecord, subFormValues: java.util.LinkedHashMap<String, String>) {
        val recordIds = ArrayList(subFormValues.keys)
        val recordId = recordIds.getOrNull(position - 1) ?: return
        val subformView = field.lookupView
        val intent = Intent(activity, com.zoho.creator.ui.report.base.detailview.DetailViewListActivity::class.java)
        intent.putExtra("IS_SUBFORM_RECORD_SUMMAR", true)
        intent.putExtra("LINKED_VIEW_APP_LINKNAME", subformView?.appLinkName ?: baseReport.appLinkName)
        intent.putExtra("LINKED_VIEW_LINK_NAME", subformView?.componentLinkName ?: field.fieldName)
        intent.putExtra("LINK_SUB_VIEW_COMPONENT_ID", subformView?.componentID?.toLongOrNull() ?: -1L)
        intent.putExtra("SUBFORM_REC_ID", recordId)
        intent.putExtra("IS_LINKED_SUBFORM", field.isLinkedLookup)
        intent.putExtra("IS_INLINE_SUBFORM", field.type == ZCFieldType.SUB_FORM)
        intent.putExtra("BASE_VIEW_APP_LINK_NAME", baseReport.appLinkName)
        intent.putExtra("LINKED_BASE_VIEW_LINK_NAME", baseReport.componentLinkName)
        intent.putExtra("BASEFORM_REC_ID", record.recordId)
        ZCBaseUtil.setUserObject("SUB_FIELD", field)
        ZOHOCreator.currentView = baseReport
        activity.startActivity(intent)
    }

    /**
     * Opens the form of a related block to add a record related to the record shown.
     */
    @JvmStatic
    fun addRecordToRelatedBlockView(activity: ZCBaseActivity, baseReport: ZCReport?, record: ZCRecord, datablock: ZCDatablock, fragment: Fragment?) {
        val component = com.zoho.creator.framework.model.components.ZCComponent(
            baseReport?.appOwner ?: return, baseReport.appLinkName,
            com.zoho.creator.framework.model.components.ZCComponentType.FORM, datablock.formLinkName, datablock.formLinkName, -1
        )
        ZCReportUIUtil.relatedViewAddRecordAction(activity, fragment, component)
    }
}
