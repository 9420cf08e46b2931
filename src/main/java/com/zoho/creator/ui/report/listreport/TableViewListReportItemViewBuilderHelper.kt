/*
 * Builds the cells of one table report row and later fills them with a record's values or with
 * column aggregates. getContentView creates either a record row or the aggregate row, with one
 * cell per entry of adapterColumns, and tags each cell so that later code can find it.
 * setFieldValuesInView and setAggregateDataListInView then bind data into those cells by walking
 * adapterColumns in the same order. Column widths, the holder's view list and the bind loops all
 * use the same position index. Rows are reused for other records, so the bind code resets click,
 * visibility and child views that an earlier record may have changed.
 */
package com.zoho.creator.ui.report.listreport

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.request.RequestOptions
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCColumnAggregateData
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.ARFieldViewHolder
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler

import kotlinx.coroutines.runBlocking

/**
 * Holds the report, the ordered column list (ZCAction or ZCColumn entries) and the action handler.
 * All row building and binding for this report goes through one instance, so the lazily built
 * Glide options and the font URL below are computed once per instance.
 */
class TableViewListReportItemViewBuilderHelper(internal val activity: ZCBaseActivity, fragment: ZCFragment, private val zcReport: ZCReport, private val adapterColumns: List<Any>, private val actionHandler: ReportActionHandler) {

    /**
     * Text size given to every value, action and aggregate text view built here.
     */
    private val reportTextSize = 16f
    /**
     * Horizontal cell padding in pixels, converted from 10 dp for the current screen density.
     */
    private val padding = ZCBaseUtil.dp2px(10, activity)

    /**
     * Nothing in the shown code assigns this, so unselected rows not open in the summary get
     * background color 0.
     */
    private var defaultBackgroundColor = 0

    /**
     * Both highlight colors read the same color resource, so a bulk-selected row and a row open in
     * the summary look the same.
     */
    private val bulkSelectionColor = ContextCompat.getColor(activity, R.color.table_report_selected_record_defaultcolor)
    private val summaryRecordSelectionColor = ContextCompat.getColor(activity, R.color.table_report_selected_record_defaultcolor)

    private val display = activity.windowManager.defaultDisplay

    /**
     * Builds one row as a horizontal LinearLayout with one cell per adapter column. Action entries
     * become buttons, or blank spaces in the aggregate row. Column entries become value cells, or
     * min/max/average/sum stacks in the aggregate row. columnWidthList must have at least as many
     * entries as adapterColumns. For example, columns [action, column] with widths [120, 200] give
     * a 120 px button cell and a 200 px value cell.
     */
    fun getContentView(parent: ViewGroup, isAggregate: Boolean, columnWidthList: List<Int>, columnMinimumWidth: Int): View {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.record_item_table_report, parent, false)
        val parentLinLayout = contentView.findViewById<View>(R.id.parentlinLayout) as LinearLayout
        var addedIndex = 0
        for (adapterCol in adapterColumns) {
            var valueView: View? = null
            if (adapterCol is ZCAction) {
                valueView = if (isAggregate) {
                    Space(activity)
                } else {
                    getButtonActionView(adapterCol)
                }
            } else if (adapterCol is ZCColumn) {
                valueView = if (isAggregate) {
                    getAggregateSummaryView(adapterCol)
                } else {
                    getZCColumnView(adapterCol, parentLinLayout)
                }
            }
            // Entries that are neither ZCAction nor ZCColumn get no cell, yet addedIndex still
            // advances below, so widths stay matched to positions in adapterColumns rather than to
            // added views.
            if (valueView != null) {
                val layoutParams = LinearLayout.LayoutParams(columnWidthList[addedIndex], ViewGroup.LayoutParams.WRAP_CONTENT)
                valueView.layoutParams = layoutParams
                // Setting the minimum width as well as the layout width keeps each cell at least
                // its column width, so rows line up with one another.
                valueView.minimumWidth = columnWidthList[addedIndex]
                parentLinLayout.addView(valueView)
            }
            addedIndex++
        }

        // When the summed column width is narrower than the screen, the row is stretched to full
        // screen width. With 1080 px of display and 700 px of columns, the row still spans 1080
        // px.
        if (columnMinimumWidth < display.width) {
            contentView.minimumWidth = display.width
        }

        // The tag marks the row type: 2 for a record row, 4 for the aggregate row
        if (!isAggregate) {
            contentView.tag = 2
        } else {
            contentView.tag = 4
        }
        return contentView
    }

    /**
     * isAggregate has no effect here. The tag is a lookup key: "min", "max", "average" and "sum"
     * in aggregate stacks, and an empty string that getZCColumnView then replaces with the field
     * name.
     */
    private fun getValueTextView(isAggregate: Boolean, tag: String): TextView {
        val textView = ZCCustomTextView(activity, null)
        textView.setTextColor(ContextCompat.getColor(activity, R.color.table_report_record_value_default_textcolor))
        textView.setTextSize(reportTextSize)
        textView.setLinkTextColor(ZCBaseUtilKt.getThemeTextColor(activity))
        textView.tag = tag
        return textView
    }

    /**
     * Same text view as getValueTextView, but in the aggregate label color.
     */
    private fun getAggregateValueTextView(isAggregate: Boolean, key: String): TextView {
        val aggregateValueTextView = getValueTextView(isAggregate, key)
        aggregateValueTextView.setTextColor(ContextCompat.getColor(activity, R.color.table_report_aggregate_item_label_color))
        return aggregateValueTextView
    }

    /**
     * The action name is drawn as a padded button on the custom action background. The inner text
     * view is tagged with customActionId so setFieldValuesInView can find it inside the cell, and
     * the wrapper layout is tagged with the ZCAction itself.
     */
    private fun getButtonActionView(adapterCol: ZCAction): View {
        val actionNameTextView = ZCCustomTextView(activity, null)
        actionNameTextView.textSize = reportTextSize
        actionNameTextView.text = adapterCol.actionDisplayName
        actionNameTextView.setTextColor(ZCViewUtil.getLinkColorWithDisabledState(activity))
        actionNameTextView.setPadding(ZCBaseUtil.dp2px(15, activity), ZCBaseUtil.dp2px(8, activity),
                ZCBaseUtil.dp2px(15, activity), ZCBaseUtil.dp2px(9, activity))
        actionNameTextView.background = ZCReportUIUtil.getCustomActionButtonBackground(activity)
        actionNameTextView.tag = adapterCol.customActionId
        val linearLayout = LinearLayout(activity)
        linearLayout.addView(actionNameTextView)
        linearLayout.setPadding(padding, 0, padding, 0)
        linearLayout.tag = adapterCol
        return linearLayout
    }

    /**
     * Stacks four empty text views tagged "min", "max", "average" and "sum". The whole stack is
     * tagged "zcAggregateData_" plus the field name, which is the exact key
     * setAggregateDataListInView searches for.
     */
    private fun getAggregateSummaryView(adapterCol: ZCColumn): View {
        val aggregateSummaryLayout = LinearLayout(activity)
        aggregateSummaryLayout.setBaselineAligned(false)
        aggregateSummaryLayout.orientation = LinearLayout.VERTICAL

        aggregateSummaryLayout.addView(getAggregateValueTextView(true, "min"))
        aggregateSummaryLayout.addView(getAggregateValueTextView(true, "max"))
        aggregateSummaryLayout.addView(getAggregateValueTextView(true, "average"))
        aggregateSummaryLayout.addView(getAggregateValueTextView(true, "sum"))

        aggregateSummaryLayout.setPadding(padding, 0, padding, 0)
        aggregateSummaryLayout.tag = "zcAggregateData_" + adapterCol.fieldName
        return aggregateSummaryLayout
    }

    /**
     * Picks an empty cell view by field type. Audio, video and file uploads get a plain text view.
     * Image fields get a layout with a placeholder image. Non-related AR fields get a hidden AR
     * holder. Subforms get an empty vertical layout. Everything else gets a value text view.
     * setValueForZCColumn relies on these exact shapes when it casts and fills the cell.
     */
    private fun getZCColumnView(itemCol: ZCColumn, parent: ViewGroup): View {
        val valueView: View
        if (itemCol.type == ZCFieldType.AUDIO || itemCol.type == ZCFieldType.VIDEO
                || itemCol.type == ZCFieldType.FILE_UPLOAD) {
            valueView = ZCCustomTextView(activity, null)
            valueView.setTextColor(ContextCompat.getColor(activity, R.color.table_report_record_value_default_textcolor))
            valueView.setTextSize(reportTextSize)
        } else if (ZCFieldType.isImageField(itemCol.type)) {
            val imageView = ImageView(activity)
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageView.adjustViewBounds = true
            // Placeholder images are 64 dp high; signatures are 80 dp wide and other images 64 dp
            // square, the same sizes setValueForZCColumn uses for loaded images.
            val imageViewHeight = ZCBaseUtil.dp2px(64, activity)
            val imageViewWidth = if (itemCol.type == ZCFieldType.SIGNATURE) ZCBaseUtil.dp2px(80, activity) else imageViewHeight
            imageView.layoutParams = LinearLayout.LayoutParams(imageViewWidth, imageViewHeight)
            val linearLayout = LinearLayout(activity)
            linearLayout.setBaselineAligned(false)
            valueView = linearLayout
            linearLayout.addView(imageView)
            // Holds image cells at least 104 dp tall, even though setValueForZCColumn removes this
            // placeholder and adds its own image views.
            if (ViewCompat.getMinimumHeight(valueView) < ZCBaseUtil.dp2px(104, activity)) {
                valueView.minimumHeight = ZCBaseUtil.dp2px(104, activity)
            }
        } else if (!itemCol.isRelatedField && ZCFieldType.AR_FIELD == itemCol.type) {

            // The AR layout is inflated against the row parent so it gets margin layout params.
            // Those margins are then reset to 3 dp above and below, with none at the sides.
            val arFieldHolderLayout = LayoutInflater.from(activity).inflate(R.layout.detailview_ar_field_value_layout, parent, false)
            if (arFieldHolderLayout.layoutParams is ViewGroup.MarginLayoutParams) {
                val params = arFieldHolderLayout.layoutParams as ViewGroup.MarginLayoutParams
                val margin = ZCBaseUtil.dp2px(3f, activity)
                params.setMargins(0, margin, 0, margin)
                params.marginStart = 0
                params.marginEnd = 0
                arFieldHolderLayout.layoutParams = params

            }
            val viewHolder = ARFieldViewHolder(arFieldHolderLayout)
            viewHolder.thumbnailImageView.clipToOutline = true
            // The AR holder starts hidden and becomes visible only when a bound record has an AR
            // model. Its ARFieldViewHolder is kept as the tag so binding needs no repeated view
            // lookups.
            arFieldHolderLayout.visibility = View.GONE
            arFieldHolderLayout.tag = viewHolder
            val linearLayout = LinearLayout(activity)
            linearLayout.setBaselineAligned(false)
            linearLayout.addView(arFieldHolderLayout)
            valueView = linearLayout
        } else if (ZCFieldType.SUB_FORM == itemCol.type) {
            // Subform cells start empty; their text view or WebView child is created on first
            // bind.
            val layout = LinearLayout(activity)
            layout.setBaselineAligned(false)
            valueView = layout
            valueView.setOrientation(LinearLayout.VERTICAL)
        } else {
            val isNumber = ZCFieldType.isNumberField(itemCol.type)
            valueView = getValueTextView(isNumber, "")
        }

        // Photo and signature cells get 5 dp of vertical padding as well; every other cell is
        // padded only at the sides.
        if (ZCFieldType.isPhotoField(itemCol.type) || itemCol.type == ZCFieldType.SIGNATURE) {
            valueView.setPadding(padding, ZCBaseUtil.dp2px(5, activity), padding, ZCBaseUtil.dp2px(5, activity))
        } else {
            valueView.setPadding(padding, 0, padding, 0)
        }
        // Overwrites any earlier tag on the cell, including the empty one from getValueTextView,
        // with the field name.
        valueView.tag = itemCol.fieldName
        return valueView
    }

    /**
     * For each ZCColumn, scans the aggregate list for the first entry whose fieldDisplayName
     * equals the column's fieldName, then fills that column's stack. Each present value is written
     * into the child with the matching tag. A null value leaves that child's text untouched. The
     * break stops the scan after the first match, so later duplicates for the same column are
     * ignored.
     */
    fun setAggregateDataListInView(viewHolder: TableViewListReportAdapter.AggregateDataViewHolder, adapterColumns: List<Any>, zcColumnAggregateDataList: List<ZCColumnAggregateData>) {
        var linearLayout: LinearLayout?
        for (item in adapterColumns) {
            if (item is ZCColumn) {
                for (zcColumnAggregateData in zcColumnAggregateDataList) {
                    // Looks up the stack by the tag set in getAggregateSummaryView. The safe cast
                    // yields null when the row has no such stack, and the check below then skips
                    // the entry.
                    linearLayout = viewHolder.itemView.findViewWithTag<View>("zcAggregateData_" + item.fieldName) as? LinearLayout
                    if (zcColumnAggregateData.fieldDisplayName == item.fieldName && linearLayout != null && linearLayout.childCount > 0) {
                        if (zcColumnAggregateData.minValue != null) {
                            val minString = activity.resources.getString(R.string.recordlisting_aggrsummary_label_min)
                            val minValue = zcColumnAggregateData.minValue
                            setAggregateDataText(minString, minValue, linearLayout.findViewWithTag<View>("min") as TextView)
                        }

                        if (zcColumnAggregateData.maxValue != null) {
                            val maxString = activity.resources.getString(R.string.recordlisting_aggrsummary_label_max)
                            val maxValue = zcColumnAggregateData.maxValue
                            setAggregateDataText(maxString, maxValue, linearLayout.findViewWithTag<View>("max") as TextView)
                        }

                        if (zcColumnAggregateData.sum != null) {
                            val sumString = activity.resources.getString(R.string.recordlisting_aggrsummary_label_total)
                            val sumValue = zcColumnAggregateData.sum
                            setAggregateDataText(sumString, sumValue, linearLayout.findViewWithTag<View>("sum") as TextView)
                        }

                        if (zcColumnAggregateData.average != null) {
                            val averageString = activity.resources.getString(R.string.recordlisting_aggrsummary_label_average)
                            val averageValue = zcColumnAggregateData.average
                            setAggregateDataText(averageString, averageValue, linearLayout.findViewWithTag<View>("average") as TextView)
                        }

                        break
                    }
                }
            }
        }
    }

    /**
     * Writes "label : value" and colors only the value. For example, label "Total" and value "250"
     * give "Total : 250", with the span covering the 3 characters of "250". A null value clears
     * the text.
     */
    private fun setAggregateDataText(aggregateDataLabel: String, aggregateDataVal: String?, aggregateDataView: TextView) {
        if (aggregateDataVal == null) {
            aggregateDataView.text = ""
            return
        }
        val aggregateDataText = SpannableStringBuilder()
        aggregateDataText.append("$aggregateDataLabel : ")
        val aggregateDataValue = SpannableString(aggregateDataVal)
        // Dark mode uses a fixed aggregate value color resource; otherwise the theme text color is
        // used.
        val blueColorCode = if (ZCBaseUtilKt.isDarkModeApplied(activity)) ContextCompat.getColor(activity, R.color.table_report_aggregate_item_value_color) else
            ZCBaseUtilKt.getThemeTextColor(activity)
        aggregateDataValue.setSpan(ForegroundColorSpan(blueColorCode), 0, aggregateDataVal.length, 0)
        aggregateDataText.append(aggregateDataValue)
        aggregateDataView.text = aggregateDataText
    }

    /**
     * Binds one record into a row built by getContentView. holder.viewsList must hold the cells in
     * adapterColumns order, because position i of the loop reads cell i. The flipper shows child 0
     * when quick-view menu actions exist and the record is not open in the summary, and child 1
     * otherwise. It is switched only when the shown child differs.
     */
    fun setFieldValuesInView(holder: TableViewListReportAdapter.ItemViewHolder, zcRecord: ZCRecord, isRecordInSummary: Boolean) {
        val tableCheckBox = holder.tableCheckBox
        val tableReportViewFlipper = holder.checkBoxContainer
        tableCheckBox.isChecked = zcRecord.isSelected
        if (zcReport.isRecordMenuActionsForQuickViewAvailable && !isRecordInSummary) {
            if (tableReportViewFlipper.displayedChild != 0)
                tableReportViewFlipper.displayedChild = 0
        } else {
            if (tableReportViewFlipper.displayedChild != 1)
                tableReportViewFlipper.displayedChild = 1
        }
        updateItemBackgroundForRecord(zcRecord, holder)
        var addedIndex = 0
        for (adpaterCol in adapterColumns) {
            val valueView = holder.viewsList[addedIndex] as View
            if (adpaterCol is ZCAction) {
                // Finds the button text view by the customActionId tag set in getButtonActionView.
                val actionTextView = valueView.findViewWithTag<View>(adpaterCol.customActionId)
                // A reused row may have been disabled by an earlier record, so the button is first
                // made enabled and clickable again before this record's rule is applied.
                actionTextView.isEnabled = true
                actionTextView.isClickable = true
                // If the handler allows the action for this record, tapping runs it, except for a
                // record open in the summary, where the button stays enabled but not clickable.
                // Otherwise the button is disabled, and outside the summary its click listener is
                // cleared.
                if (actionHandler.canExecuteActionForRecord(adpaterCol, zcRecord)) {
                    valueView.alpha = 1.0f
                    if (isRecordInSummary) {
                        actionTextView.isClickable = false;
                    } else {
                        actionTextView.setOnClickListener {
                            actionHandler.executeAction(adpaterCol, zcRecord)
                        }
                    }
                } else {
                    valueView.alpha = 1.0f
                    if (isRecordInSummary) {
                        actionTextView.isEnabled = false
                        actionTextView.isClickable = false
                    } else {
                        actionTextView.isEnabled = false
                        actionTextView.setOnClickListener(null)
                    }
                }
            } else if (adpaterCol is ZCColumn) {
                setValueForZCColumn(valueView, zcRecord, adpaterCol)
            }
            addedIndex++
        }
    }

    /**
     * Finds this column's value in the record and fills the cell by field type. The record's
     * recordValueMap must be non-null. When the map has no entry for the field name, the record's
     * value list is searched for a matching field name. If neither source has the value, the cell
     * keeps whatever it showed before.
     */
    private fun setValueForZCColumn(valueView: View, itemRecord: ZCRecord, itemCol: ZCColumn) {
        val recordValues = itemRecord.values
        val recordValueMap = itemRecord.recordValueMap
        var recordValue = recordValueMap!![itemCol.fieldName]
        if (recordValue == null) {
            var i = 0
            for (recordValuesSize in recordValues.indices) {
                if (recordValues[i].field.fieldName == itemCol.fieldName) {
                    recordValue = recordValues[i]
                    break
                } else
                    i++
            }
        }
        if (recordValue != null) {
            if (recordValue.field.type == ZCFieldType.AUDIO || recordValue.field.type == ZCFieldType.VIDEO || recordValue.field.type == ZCFieldType.FILE_UPLOAD) {
                // Shows the part of the file name after the last "/" and the first "_"
                val audioFileName = recordValue.displayValue!!.substring(recordValue.displayValue!!.lastIndexOf("/") + 1)
                // For "docs/12_report.pdf" the text after the last "/" is "12_report.pdf" and
                // after the first "_" is "report.pdf". When either character is missing, indexOf
                // gives -1, so the +1 keeps the whole string.
                val audioFileDisplayName = audioFileName.substring(audioFileName.indexOf("_") + 1)
                if (valueView is TextView) {
                    valueView.text = audioFileDisplayName
                }
            } else if (ZCFieldType.isImageField(recordValue.field.type)) {
                val valueString = recordValue.value
                // Multiple images are stored as one string joined by ", ", and empty pieces are
                // dropped. For example, "a.jpg, b.jpg" yields two images stacked vertically.
                val photofieldValues = valueString.split(Regex(", ")).filterNot { it.isNullOrEmpty() }
                val imageViewInCell = valueView as LinearLayout
                imageViewInCell.orientation = LinearLayout.VERTICAL
                // Removes the placeholder and any images from an earlier record before adding this
                // record's images.
                imageViewInCell.removeAllViews()
                for (i in photofieldValues.indices) {
                    val photoFieldURLPair = ZCViewUtil.getPhotoAndSignatureFieldURL(photofieldValues[i], itemRecord, recordValue, zcReport.appOwner,
                            zcReport.appLinkName, zcReport.componentLinkName)
                    // Entries that resolve to no URL are skipped. The 10 dp top margin depends on
                    // the list index, so an image after a skipped first entry still gets it.
                    if(photoFieldURLPair != null){
                        val imageView = ImageView(activity)
                        imageView.adjustViewBounds = true
                        val imageViewHeight = ZCBaseUtil.dp2px(64, activity)
                        val imageViewWidth = if (recordValue.field.type == ZCFieldType.SIGNATURE) ZCBaseUtil.dp2px(80, activity) else imageViewHeight
                        val layoutParams = LinearLayout.LayoutParams(imageViewWidth, imageViewHeight)
                        if (i > 0) {
                            layoutParams.setMargins(0, ZCBaseUtil.dp2px(10, activity), 0, 0)
                        }
                        imageView.layoutParams = layoutParams
                        imageViewInCell.addView(imageView)
                        imageView.setBackgroundColor(ContextCompat.getColor(activity, R.color.table_report_signature_bgcolor))
                        // Signatures load at 80x64 dp with centerInside so the whole signature
                        // shows; other images load at 64x64 dp with centerCrop to fill the square.
                        var options: RequestOptions = imageFieldReqeuestOptions
                        if (recordValue.field.type == ZCFieldType.SIGNATURE) {
                            options = signatureFieldReqeuestOptions
                        }
                        ZCBaseUtilKt.getGlideRequestManager(activity)
                                .load(ZCBaseUtilKt.getGlideUrl(photoFieldURLPair))
                                .apply(options).into(imageView)
                    }
                }
            } else if (!itemCol.isRelatedField && ZCFieldType.AR_FIELD == recordValue.field.type) {
                // Reads the AR holder placed as the first child in getZCColumnView, along with the
                // ARFieldViewHolder kept in its tag.
                val arFieldHolderLayout = (valueView as ViewGroup).getChildAt(0)
                val arFieldHolder = arFieldHolderLayout.tag as ARFieldViewHolder
                var arModel: ARModel? = null
                val arModels = recordValue.arModels
                if (arModels != null && arModels.isNotEmpty()) {
                    // Only the first AR model of the value is shown.
                    arModel = arModels[0]
                }
                if (arModel != null) {
                    arFieldHolder.nameTextView.setText(arModel.name)
                    if (arModel.hasAnnotations()) {
                        arFieldHolder.annotatedIconView.visibility = View.VISIBLE
                    } else {
                        arFieldHolder.annotatedIconView.visibility = View.GONE
                    }
                    ZCReportUIUtil.loadARModelThumbnailImage(activity, zcReport, itemRecord.recordId,
                            recordValue.field, arModel,
                            arFieldHolder.thumbnailImageView, false)
                    arFieldHolderLayout.visibility = View.VISIBLE
                } else {
                    // Clearing the thumbnail stops a reused cell from keeping an image from an
                    // earlier record.
                    arFieldHolderLayout.visibility = View.GONE
                    arFieldHolder.thumbnailImageView.setImageDrawable(null)
                }

            } else if (ZCFieldType.SUB_FORM == recordValue.field.type) {
                // Subform entries are joined into one HTML string. If any entry contains "<img",
                // the whole cell is rendered in a WebView instead of a text view.
                if (valueView !is LinearLayout) return
                var webViewRendering = false
                val stringBuilder = StringBuilder()
                val subformMap = recordValue.subformEntriesKeyValueList
                for (subformMapKey in subformMap.values) {
                    if (subformMapKey.contains("<img")) {
                        webViewRendering = true
                        break
                    }
                }
                var i = 0
                for ((_, subformValue) in subformMap) {
                    stringBuilder.append(ZCViewUtil.getFileUploadUrlForSubformImageValue(subformValue, zcReport, itemRecord, 64, webViewRendering, null))
                    // The "<br></br>" separator goes between entries, not after the last one, so 3
                    // entries get 2 separators.
                    if (i < subformMap.size - 1) {
                        stringBuilder.append("<br></br>")
                    }
                    i++
                }
                var htmlText: String = stringBuilder.toString()
                if (webViewRendering) {
                    htmlText = getHtmlRenderValueForSubformData(htmlText)
                }
                val linearLayout = valueView
                // On a recycled cell the first child is reused. A text child is removed when
                // images must be shown, so a WebView is added in its place.
                var elementLayout: View? = linearLayout.getChildAt(0)
                if (webViewRendering && elementLayout is TextView) {
                    linearLayout.removeAllViews()
                    elementLayout = null
                }
                // An existing child is reused: a text view gets formatted text, and a WebView gets
                // the new HTML. A WebView child stays in place even for a record whose entries
                // have no images, and then it receives the HTML without the wrapping document.
                if (elementLayout != null) {
                    if (!webViewRendering && elementLayout is TextView) {
                        elementLayout.text = ZCViewUtil.getFormattedText(zcReport, elementLayout, htmlText, recordValue,
                                null, activity, false, 0, true, false)
                    } else if (elementLayout is WebView) {
                        elementLayout.loadDataWithBaseURL("", htmlText, "text/html", "UTF-8", "")
                    }
                } else if (htmlText.isNotEmpty()) {
                    if (!webViewRendering) {
                        val textView = ZCCustomTextView(activity, null)
                        textView.textSize = reportTextSize
                        textView.setTextColor(ContextCompat.getColor(activity, R.color.table_report_record_value_default_textcolor))
                        linearLayout.addView(textView)
                        textView.text = ZCViewUtil.getFormattedText(zcReport, elementLayout, htmlText, recordValue,
                                null, activity, false, 0, true, false)
                    } else if (webViewRendering) {
                        // The WebView does not take focus and has no scrollbars. Its client comes
                        // from getCustomWebViewClientToInterceptRequest for this report's app.
                        val webView = WebView(activity);
                        webView.setFocusable(false);
                        webView.setWebViewClient(ZCBaseUtilKt.getCustomWebViewClientToInterceptRequest(zcReport.getZCApp(), true));
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setHorizontalScrollBarEnabled(false);
                        webView.loadDataWithBaseURL("", htmlText, "text/html", "UTF-8", "");
                        linearLayout.addView(webView);
                    }
                }
            } else {
                // All other field types are formatted by ZCViewUtil.setTextProperty, which
                // receives the action handler, into the cell's text view.
                if (valueView is TextView) {
                    valueView.text = ZCViewUtil.setTextProperty(zcReport, itemRecord, recordValue, null,
                            activity, valueView, false, false, actionHandler)
                }
            }
        }
    }

    /**
     * Chooses the background in priority order: bulk selection first, then being open in the
     * record summary, then the default color.
     */
    internal fun updateItemBackgroundForRecord(record: ZCRecord, holder: TableViewListReportAdapter.ItemViewHolder) {
        if (record.isSelected) {
            holder.itemView.setBackgroundColor(bulkSelectionColor)
        } else if (record.isOpenedInRecordSummary) {
            holder.itemView.setBackgroundColor(summaryRecordSelectionColor)
        } else {
            holder.itemView.setBackgroundColor(defaultBackgroundColor)
        }
    }

    /**
     * Built on first use and then reused for every signature image this instance loads.
     */
    private val signatureFieldReqeuestOptions: RequestOptions by lazy {
        RequestOptions().override(ZCBaseUtil.dp2px(80, activity), ZCBaseUtil.dp2px(64, activity))
                .centerInside()
    }

    /**
     * Built on first use and then reused for every non-signature image this instance loads.
     */
    private val imageFieldReqeuestOptions: RequestOptions by lazy {
        RequestOptions().override(ZCBaseUtil.dp2px(64, activity), ZCBaseUtil.dp2px(64, activity))
                .centerCrop()
    }

    /**
     * Wraps subform HTML in a full document. The document gets the app's normal font (or an empty
     * src when no URL is available), the table's text and background colors as CSS, and zero body
     * margin and padding so the WebView content lines up with the cell padding.
     */
    private fun getHtmlRenderValueForSubformData(htmlText: String): String {
        val backgroundColor = ZCBaseUtilKt.getCSSColorString(ContextCompat.getColor(activity, R.color.table_report_content_background_color))
        val textColor = ZCBaseUtilKt.getCSSColorString(ContextCompat.getColor(activity, R.color.table_report_record_value_default_textcolor))
        val htmlString = """<!DOCTYPE html>
<html><head>
      <style>
         @font-face {
           font-family: 'normal';
           src:url("${fontDownloadUrlForWebview ?: ""}");
         }
         body {
         font-family: 'normal';
         color:$textColor;
         background-color:$backgroundColor;
         margin:0px;
         padding:0px;
         }
      </style>
   </head>
   <body>$htmlText</body>
</html>"""
        return htmlString
    }

    /**
     * runBlocking blocks the calling thread until the font URL lookup returns. Thanks to lazy,
     * that wait happens only the first time a subform is rendered as HTML by this instance; later
     * uses read the cached value.
     */
    private val fontDownloadUrlForWebview: String? by lazy {
        runBlocking {
            TypefaceManager.INSTANCE.getFontStyleDownloadUrl(activity, ZCCustomTextStyle.NORMAL)
        }
    }


}
