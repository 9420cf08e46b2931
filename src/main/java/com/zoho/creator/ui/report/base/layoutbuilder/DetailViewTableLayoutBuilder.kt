/*
 * Builds a two-column record-summary table for one data block, with field labels on the left and
 * values or custom action buttons on the right, and then fills it with one record's values.
 * constructTableLayout lays out the empty rows, placing cell rows and buttons by position. It
 * stores a map in the table's tag that links each cell's link name, or "zc_button_" plus an action
 * name, to the view holding its value. setRecord reads that map back, so it must run after
 * constructTableLayout on the same table, and it can run again for another record on the same
 * views. Media, subform, linked lookup, HTML formula, rich text and AR values are filled by
 * ReportColumnLayoutBuilderForSummary, while other values go through
 * configureTextViewForRecordValue and setChangesToTextView, which turn HTML, emails, addresses and
 * URLs into styled, clickable spans; set dynamicParentLayout and dynamicParentWidth before either
 * call to switch from fixed pixel widths to weighted columns.
 */
package com.zoho.creator.ui.report.base.layoutbuilder

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCCell
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.DialogActivity
import com.zoho.creator.ui.base.GlideImageGetter
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.EmailSpan
import com.zoho.creator.ui.report.base.EncryptedFieldValueSpan
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.SubformViewHolder
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.base.detailview.ReportColumnLayoutBuilderForSummary
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.LoadUrlUIActionInfo
import com.zoho.creator.ui.report.base.utils.URLSpanNoUnderline

import info.degois.damien.android.CustomFontHtml.CaseInsensitiveAssetFontLoader
import info.degois.damien.android.CustomFontHtml.CustomHtml

import java.util.HashMap

import org.jsoup.Jsoup
import org.jsoup.nodes.Node

/**
 * Holds the cells, actions and report of a single data block; datablockReport supplies the column
 * list that cells are matched against, while the inherited report and actionHandler are passed to
 * the summary builder and used for URL loading and button clicks.
 */
class DetailViewTableLayoutBuilder(context: Context, report: ZCReport, properties: SubFormReportProperties?, actionHandler: ReportActionHandler, layoutBuilderHelper: LayoutBuilderHelper, private val datablock: ZCDatablock?, private val datablockReport: ZCReport, private val datablockCells: List<ZCCell>) : AbstractLayoutBuilder(context, report, actionHandler) {
    /**
     * Full width of the default display in pixels, read once in init; every fixed-width
     * calculation starts from it unless dynamicParentLayout is set.
     */
    private val displayWidth: Int
    private val reportColumnLayoutBuilderForSummary: ReportColumnLayoutBuilderForSummary
    /**
     * Screen density used to turn dp values into pixels, e.g. a 10 dp padding at density 3.0
     * becomes (10 * 3.0).toInt() = 30 px.
     */
    private val scale: Float = context.getResources().displayMetrics.density

    /**
     * When true, the label and value columns use weights 1 and 2 with zero width instead of pixel
     * widths computed from the display width.
     */
    var dynamicParentLayout: Boolean = false
    /**
     * Used by setRecord as the width available to the table when dynamicParentLayout is true; it
     * must hold a pixel value before setRecord runs in that mode.
     */
    var dynamicParentWidth: Int = 0

    init {
        // Media, subform, rich text and AR values are delegated to this helper, which gets this
        // builder as a collaborator.
        this.reportColumnLayoutBuilderForSummary = ReportColumnLayoutBuilderForSummary(context, report, properties, this, actionHandler, layoutBuilderHelper)
        this.reportColumnLayoutBuilderForSummary.setImageHeight(200)
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        // getMetrics fills displayMetrics in place, so widthPixels is only valid after this call.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        this.displayWidth = displayMetrics.widthPixels
    }

    /**
     * Rebuilds the table from scratch for datablockCells and the data block's summary buttons,
     * then stores the link-name-to-view map in table.tag for setRecord; layout is not read here.
     */
    fun constructTableLayout(layout: LinearLayout?, table: TableLayout) {
        val cellsList: List<ZCCell> = datablockCells
        // On API levels above Jelly Bean a divider resource is shown between rows; this drawable
        // is replaced below whenever there is at least one cell or button.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            table.dividerDrawable = ContextCompat.getDrawable(context, R.drawable.dividerfortable)
            table.showDividers = TableLayout.SHOW_DIVIDER_MIDDLE
        } else {
            table.dividerDrawable = null
        }
        table.setPadding(0, (10 * scale).toInt(), 0, (10 * scale).toInt())
        // Example: a 1080 px display, side padding 16 and density 3.0 give 1080 - 2 * 48 = 984 px
        // for the label and value columns together.
        val usableWidth = displayWidth.toFloat() - (2 * (ZCTheme.recordSummaryLeftAndRightPaddingWidth * scale))
        var recordLayoutParams: TableRow.LayoutParams
        if (dynamicParentLayout) {
           // A width of 0 with weight 2 lets the value column take two thirds of the row, matching
           // the label's weight of 1.
           recordLayoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT)
            recordLayoutParams.weight = 2.0f
        } else {
            // Continuing the example, the value column gets (984 * 2) / 3 = 656 px, and
            // constructFieldNameLayout gives the label 984 / 3 = 328 px.
            recordLayoutParams = TableRow.LayoutParams((usableWidth.toInt() * 2) / 3, TableRow.LayoutParams.MATCH_PARENT)
        }
        // Clearing first means repeated calls do not stack rows from an earlier build.
        table.removeAllViews()
        table.visibility = View.VISIBLE
        val fieldsCount: Int = cellsList.size

        // Record summary buttons are stored under key 7
        val actionHolder: ZCRecordAction? = this.datablock?.datablockActionsMap?.get(7)
        // Total number of rows the loop below will try to produce: one per cell plus one per
        // summary button.
        val totalActionsCount = fieldsCount + (actionHolder?.actions?.size ?: 0)
        // Only the first action is checked first; later ones are taken in list order as each
        // earlier button is placed, so buttonPosition values are matched in the order the actions
        // appear.
        var actionButton: ZCAction? = if (actionHolder == null || actionHolder.actions.isEmpty()) null else actionHolder.actions.get(0)
        if (totalActionsCount > 0) {
            // The table divider resource is expected to be a LayerDrawable that contains a layer
            // with id table_divider; otherwise these casts throw.
            val layerDrawable = ContextCompat.getDrawable(context, R.drawable.dividerfortable) as LayerDrawable
            // Mutating before recoloring keeps the change from reaching other drawables loaded
            // from the same resource, which share state until mutated.
            layerDrawable.mutate()
            val shape: GradientDrawable = layerDrawable.findDrawableByLayerId(R.id.table_divider) as GradientDrawable
            // An alpha of 00 makes the divider layer transparent, so rows keep their spacing
            // without a visible line.
            shape.setColor(Color.parseColor("#00FFFFFF"))
            table.dividerDrawable = layerDrawable
            val linkNamesToView: MutableMap<String?, View> = HashMap()
            var j = 0
            var actionIndex = 0
            while (j < totalActionsCount) {
                // parentPosition counts rows of both kinds together, while actionIndex counts
                // buttons already placed.
                val parentPosition = j
                j++
                if (actionButton != null && actionButton.buttonPosition == parentPosition) {
                    insertButtonIntoTable(
                        table,
                        usableWidth,
                        recordLayoutParams,
                        actionButton
                    )
                    val buttonKey = "zc_button_" + actionButton.actionName
                    // The row just added is the table's last child; child 0 is the label and child
                    // 1 is the value container, which setRecordToCustomActionButton later expects.
                    val viewGroup = (table.getChildAt(table.childCount - 1)) as ViewGroup
                    linkNamesToView[buttonKey] = viewGroup.getChildAt(1)
                    // The pre-increment moves actionIndex past the button just placed before the
                    // bounds check, so the next action in the list becomes the candidate.
                    if (null != actionHolder && actionHolder.actions.size > ++actionIndex) {
                        actionButton = actionHolder.actions.get(actionIndex)
                    } else {
                        actionButton = null
                    }
                } else {
                    // Subtracting placed buttons maps the row slot back to a cell index. Example:
                    // with three cells and one button at position 1, slots 0, 1, 2, 3 become cell
                    // 0, the button, cell 1 and cell 2.
                    val cellPosition = parentPosition - actionIndex
                    val rowsBefore = table.childCount
                    insertRowIntoTable(
                        table, usableWidth, recordLayoutParams, null, null,
                        cellPosition, cellsList
                    )
                    // The key is stored only when insertRowIntoTable added a row.
                    if (table.childCount > rowsBefore) {
                        // Keys are the cell link names, which setRecord uses to find each value
                        // view again.
                        val linkName: String = cellsList[cellPosition].linkName!!
                        val viewGroup = (table.getChildAt(table.childCount - 1)) as ViewGroup
                        linkNamesToView[linkName] = viewGroup.getChildAt(1)
                    }
                }
            }
            // setRecord casts this tag back to a map, so anything else stored in the tag would
            // break that cast.
            table.tag = linkNamesToView
        } else {
            // With no cells and no buttons the table is hidden and no tag is set, so setRecord
            // does nothing for it.
            table.visibility = View.GONE
        }
    }

    /**
     * Adds one label/value row for the cell at fieldPosition, or adds nothing in the two
     * early-return cases below; dividerTop and dividerBottom may be null.
     */
    private fun insertRowIntoTable(
        tableLayout: TableLayout,
        maxLayout: Float,
        layoutParams: ViewGroup.LayoutParams,
        dividerTop: Drawable?,
        dividerBottom: Drawable?,
        fieldPosition: Int,
        cellsList: List<ZCCell?>
    ) {
        // Throws if the entry at fieldPosition is null, because of the cast to a non-null ZCCell.
        val cell: ZCCell = cellsList.get(fieldPosition) as ZCCell
        val report: ZCReport = this.datablockReport
        val colms = report.columns
        val size: Int = colms.size
        var column: ZCField? = null
        // If no field name matches, column stays null and the null branch below runs.
        for (position in 0..<size) {
            val candidate = colms.get(position) as ZCColumn?
            if ((candidate!!.fieldName == cell.linkName)) {
                column = candidate
                break
            }
        }
        // A cell with no matching column hides the whole table, not just this row, and adds no
        // row.
        if (column == null) {
            tableLayout.visibility = View.GONE
            return
        }
        // In global search results the ID column in the first slot gets no row; the row-count
        // check in constructTableLayout then leaves it out of the map.
        if ((this.datablockReport
                .isGlobalSearchResultView && fieldPosition == 0 && column.fieldName == "ID")) {
            return
        }
        val dataBlock: ZCDatablock? = this.datablock
        var holder: ZCBaseUtil.MCImageDownloaderTaskHolder? = null
        // Block type 2 is a related data block
        if (dataBlock != null && dataBlock.blockType == 2) {
            // The holder records the related block's view ID, a "baseForm.field" style image field
            // name and the base record ID, and it is passed on to constructFieldValueLayout.
            holder = ZCBaseUtil.MCImageDownloaderTaskHolder()
            holder.viewIDOfRelatedDataBlock = dataBlock.viewID
            holder.imageFieldNameInRelatedDatablock =
                report.baseFormLinkName + "." + column.fieldName
            holder.baseRecordId = report.baseRecordIdForRelatedDataBlockCase
        }


        // Label is added before the value so the value view sits at child index 1, which
        // constructTableLayout relies on.
        val tableRow: TableRow = getTableRow()
        constructFieldNameLayout(tableRow, maxLayout, dividerTop, cell.displayName ?: "")
        constructFieldValueLayout(
            tableRow,
            maxLayout,
            column,
            layoutParams,
            dividerBottom,
            holder
        )
        // The row tag holds the column's field name, separate from the map stored on the table.
        tableRow.tag = column.fieldName
        tableLayout.addView(tableRow)
    }

    /**
     * Every row, for cells and buttons, gets a minimum height of 28 dp.
     */
    private fun getTableRow(): TableRow {
        val row: TableRow = TableRow(context)
        row.minimumHeight = (28 * scale).toInt()
        return row
    }

    /**
     * Adds the label TextView as the row's first child, sized to a third of maxWidth or weight 1
     * in dynamic mode.
     */
    private fun constructFieldNameLayout(
        tableRow: TableRow,
        maxWidth: Float,
        dividerTop: Drawable?,
        name: String?
    ) {
        val textView: ZCCustomTextView = ZCCustomTextView(context, null)
        textView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.rec_summary_lft_col_txt_color_like_crm
            )
        )
        textView.setTextStyle(ZCCustomTextStyle.NORMAL)
        textView.setGravity(Gravity.CENTER_VERTICAL)
        var params: TableRow.LayoutParams
        if (dynamicParentLayout) {
            params = TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT)
            params.weight = 1f
        } else {
            params = TableRow.LayoutParams((maxWidth / 3).toInt(), TableRow.LayoutParams.MATCH_PARENT)
        }
        textView.setLayoutParams(params)
        // When a top divider is given it is mutated and its item_for_divider layer painted white
        // before being used as the label background; the drawable must be a LayerDrawable with
        // that layer.
        if (dividerTop != null) {
            dividerTop.mutate()
            val layerDrawable: LayerDrawable = dividerTop as LayerDrawable
            val shape: GradientDrawable = layerDrawable.findDrawableByLayerId(R.id.item_for_divider) as GradientDrawable
            shape.setColor(Color.parseColor("#FFFFFF"))
            textView.setBackground(dividerTop)
        }
        createViewForDisplayName(tableRow, textView, name)
    }

    /**
     * Creates the empty value view that setRecordValueToView later fills. Each branch here must
     * match the same type tests in setRecordValueToView, because that method casts the stored view
     * to LinearLayout, FrameLayout or ZCCustomTextView according to the field type.
     */
    private fun constructFieldValueLayout(
        tableRow: TableRow,
        maxLayout: Float,
        zcField: ZCField,
        layoutParams: ViewGroup.LayoutParams,
        backgroundDrawable: Drawable?,
        imageHolder: ZCBaseUtil.MCImageDownloaderTaskHolder?
    ) {
        // Media fields get a LinearLayout holding the media view and a hidden text view; see
        // constructImageField.
        if (ZCFieldType.isMediaField(zcField.type)) {
            val containerLayout: LinearLayout = LinearLayout(context)
            containerLayout.setLayoutParams(layoutParams)
            constructImageField(tableRow, containerLayout, zcField, maxLayout)
        } else if ((ZCFieldType.SUB_FORM == zcField.type || zcField.isLinkedLookup())) {
            val valueLayout: LinearLayout = LinearLayout(context)
            valueLayout.setLayoutParams(layoutParams)
            valueLayout.setGravity(Gravity.CENTER_VERTICAL)
            valueLayout.setMinimumHeight((28 * scale).toInt())
            valueLayout.setPadding((3 * scale).toInt(), 0, 0, 0)
            tableRow.addView(valueLayout)
        } else if ((ZCFieldType.FORMULA == zcField.type && ("html" == zcField.getFormulaDisplayType()) || ZCFieldType.RICH_TEXT == zcField.type)) {
            val valueLayout: LinearLayout = LinearLayout(context)
            valueLayout.setLayoutParams(layoutParams)
            valueLayout.setGravity(Gravity.CENTER_VERTICAL)
            tableRow.addView(valueLayout)
        } else if ((ZCFieldType.AR_FIELD == zcField.type)) {
            val frameLayout: FrameLayout = FrameLayout(context)
            frameLayout.setPaddingRelative(
                (10 * scale).toInt(),
                (9 * scale).toInt(),
                (15 * scale).toInt(),
                (7 * scale).toInt()
            )
            frameLayout.setLayoutParams(layoutParams)
            createARFieldValueLayout(tableRow, frameLayout)
        } else {
            // Every other field type gets a plain ZCCustomTextView as its value view.
            constructValueViewForText(layoutParams, zcField, backgroundDrawable, tableRow)
        }
    }

    /**
     * Inserts a custom button into the table layout.
     *
     * @param tableLayout                The main TableLayout in which rows are being inserted,
     * @param maxWidth                   The width of the first column of the table layout is calculated by maxWidth / 3,
     * @param layoutParams               The layout params for the view in the value column,
     * @param customButtons         The action shown as a button in the row.
     */
    private fun insertButtonIntoTable(
        tableLayout: TableLayout,
        maxWidth: Float,
        layoutParams: ViewGroup.LayoutParams,
        customButtons: ZCAction?
    ) {
        val tableRow = getTableRow()
        // The action name becomes the row label, and the action must not be null; the display name
        // goes on the button itself.
        constructFieldNameLayout(tableRow, maxWidth, null, customButtons!!.actionName)
        val linearLayout = LinearLayout(context)
        linearLayout.setLayoutParams(layoutParams)
        linearLayout.setPadding(
            (10 * scale).toInt(),
            (7 * scale).toInt(),
            (15 * scale).toInt(),
            (7 * scale).toInt()
        )
        linearLayout.setGravity(Gravity.CENTER_VERTICAL)
        val zCCustomTextView = ZCCustomTextView(context, null)
        zCCustomTextView.setLayoutParams(
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        zCCustomTextView.setBackground(ZCReportUIUtil.getCustomActionButtonBackground(context))
        zCCustomTextView.setTextStyle(ZCCustomTextStyle.NORMAL)
        // The color state list switches the button text to the disabled color when
        // setRecordToCustomActionButton disables it.
        zCCustomTextView.setTextColor(getLinkColorWithDisabledState())
        zCCustomTextView.setText(customButtons.actionDisplayName)
        zCCustomTextView.setFocusable(true)
        zCCustomTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        zCCustomTextView.setPadding(
            (15 * scale).toInt(),
            (8 * scale).toInt(),
            (15 * scale).toInt(),
            (8 * scale).toInt()
        )
        // The button text view is child 0 of this LinearLayout, which
        // setRecordToCustomActionButton reads with getChildAt(0).
        linearLayout.addView(zCCustomTextView)
        tableRow.addView(linearLayout)
        tableLayout.addView(tableRow)
    }

    /**
     * Creates a custom text view and adds it to tableRow
     *
     * @param width                 The layout params of the value view
     * @param dividerByDrawable     The background drawable of the value view, if any
     */
    private fun constructValueViewForText(
        width: ViewGroup.LayoutParams,
        zcField: ZCField?,
        dividerByDrawable: Drawable?,
        tableRow: TableRow?
    ) {
        val textView: ZCCustomTextView = ZCCustomTextView(context, null)
        // The value column layout params are used as given, so the text view takes the value
        // column width or weight.
        textView.setLayoutParams(width)
        textView.setTextStyle(ZCCustomTextStyle.NORMAL)
        textView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.detail_view_table_layout_field_value_text_color
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
        }
        if (dividerByDrawable != null) {
            textView.setBackground(dividerByDrawable)
        }
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        textView.setPadding(
            (10 * scale).toInt(),
            (7 * scale).toInt(),
            (15 * scale).toInt(),
            (7 * scale).toInt()
        )
        tableRow!!.addView(textView)
    }

    /**
     * Fills the rows built by constructTableLayout. Nothing happens when table.tag is null. Cells
     * with no view in the map are skipped; the button lookups throw if a button has no view.
     */
    fun setRecord(table: TableLayout, record: ZCRecord) {
        // Recomputes the same fixed width as constructTableLayout, or uses dynamicParentWidth in
        // dynamic mode, because WebView sizes and rich-text wrapping depend on it.
        var maxWidth: Float = displayWidth.toFloat() - (2 * (ZCTheme.recordSummaryLeftAndRightPaddingWidth * scale))
        if (dynamicParentLayout) {
            maxWidth = dynamicParentWidth.toFloat()
        }
        var recordLayoutParams: TableRow.LayoutParams
        if (dynamicParentLayout) {
            recordLayoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT)
            recordLayoutParams.weight = 2.0f
        } else {
            recordLayoutParams = TableRow.LayoutParams(((maxWidth.toInt() * 2) / 3), TableRow.LayoutParams.MATCH_PARENT)
        }
        // Unchecked cast of the map stored by constructTableLayout; a table that was never built
        // has a null tag and is left untouched.
        val linkNamesToViews = table.tag as MutableMap<String?, View>?
        if (linkNamesToViews != null) {
            for (cell in datablockCells) {
                // Cells that got no row, such as a skipped global search ID, have no entry and are
                // skipped.
                val view: View = linkNamesToViews.get(cell.linkName) ?: continue
                setRecordValueToView(view, record, cell, maxWidth, recordLayoutParams, null)
            }
            val dataBlock: ZCDatablock? = this.datablock
            val customButtons: ZCRecordAction? = dataBlock?.datablockActionsMap?.get(7)
            if (customButtons != null && !customButtons.actions.isEmpty()) {
                for (buttonAction in customButtons.actions) {
                    // Each summary button must have a view stored under "zc_button_" plus its
                    // action name; the !! throws if constructTableLayout never placed that button.
                    val childView: View =
                        linkNamesToViews.get("zc_button_" + buttonAction!!.actionName)!!
                    setRecordToCustomActionButton(buttonAction, record, childView)
                }
            }
        }
    }

    /**
     * Configures a custom action button for a given record,
     * enabling or disabling it based on criteria and setting its click action.
     *
     * @param customButton The [ZCAction] to be configured.
     *
     * @param record The [ZCRecord] to determine if the button is active.
     * @param view The [View] that represents the button container.
     */
    private fun setRecordToCustomActionButton(customButton: ZCAction, record: ZCRecord, view: View) {
        // The record decides per button whether the button's criteria are met, and that result
        // controls both the enabled state and the click handler.
        val enable: Boolean = record.isRecordSatisfyCriteriaForCustomActionsWithCriteria(customButton)
        // The row stores the button's LinearLayout container, and the text view that acts as the
        // button is its first child.
        val child: View = (view as ViewGroup).getChildAt(0)
        if (enable) {
            child.setEnabled(true);
            child.setClickable(true);
            child.setOnClickListener(View.OnClickListener {
                actionHandler.executeAction(customButton, record)
            })
        } else {
            // A disabled button keeps any listener set for an earlier record, but it is not
            // clickable, so that listener does not fire.
            child.setEnabled(false);
            child.setClickable(false);
        }
    }

    /**
     * Sets the record value to the corresponding view based on the field type.
     *
     * This function processes different field types such as media fields, text fields, or complex
     * ones like sub-forms, formulas, and records. It adjusts the view properties based on the field
     * type and the record value.
     *
     * @param view The view that will be updated with the record value, which can be a LinearLayout, FrameLayout, or TextView.
     * @param record The ZCRecord object that contains the values to be displayed in the view.
     * @param cell The ZCCell object, which represents the field in the record, will be used to match the value to the correct field.
     * @param maxWidth The maximum width allocated for the view, used to adjust layout width dynamically.
     * @param layoutParams The layout parameters for the view, used to adjust position and size.
     * @param backgroundDrawable The background drawable to apply to the view, if any.
     */
    private fun setRecordValueToView(
        view: View,
        record: ZCRecord?,
        cell: ZCCell?,
        maxWidth: Float,
        layoutParams: ViewGroup.LayoutParams,
        backgroundDrawable: Drawable?
    ) {
        val recordValues: List<ZCRecordValue?> = record!!.getValues()
        // Values are found by field name rather than by cell index, because the record's value
        // list can be ordered differently from the cells.
        val fieldPosition = findFieldPositionByLinkName(recordValues, cell!!.linkName)
        // A cell with no matching value in the record leaves its view exactly as it was, which can
        // include content from an earlier record.
        if(fieldPosition == -1){
            return
        }
        val recordValue: ZCRecordValue? = recordValues.get(fieldPosition)
        val zcField =  recordValue!!.field

        if (ZCFieldType.isMediaField(zcField!!.type)) {
            val valueLayout = view as LinearLayout
            val imageLayout = valueLayout.getChildAt(0)
            val textViewForNativeFile = valueLayout.getChildAt(1)
            val recValue: String? = recordValue.displayValue
            // An empty or null display value shows the fallback text view (child 1) and hides the
            // media view (child 0).
            if (recValue.isNullOrEmpty()) {
                imageLayout.visibility = View.GONE
                textViewForNativeFile.visibility = View.VISIBLE
            } else {
                imageLayout.visibility = View.VISIBLE
                textViewForNativeFile.visibility = View.GONE
                reportColumnLayoutBuilderForSummary.setRecordValuesForMediaField(imageLayout, datablock, record, recordValue, null)
            }
        } else if ((ZCFieldType.SUB_FORM == zcField.type || zcField.isLinkedLookup())) {
            val subGridValueLayout = view as LinearLayout
            // The SubformViewHolder is cached under R.id.holder_id, so later calls for other
            // records reuse it instead of building a new one.
            var holder = subGridValueLayout.getTag(R.id.holder_id) as SubformViewHolder?
            if (null == holder) {
                holder = SubformViewHolder(subGridValueLayout)
                subGridValueLayout.setTag(R.id.holder_id, holder)
            }
            reportColumnLayoutBuilderForSummary.setRecordValuesForSubForm(subGridValueLayout, datablock, record, recordValue)
            if (null != holder.webView) {
                if (null != backgroundDrawable) {
                    subGridValueLayout.setBackground(backgroundDrawable)
                }
                // WebView content always gets two thirds of maxWidth in pixels, even when the
                // table uses weights.
                val webLayoutParams: TableRow.LayoutParams = TableRow.LayoutParams(
                    ((maxWidth * 2) / 3).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The scroll bar is narrowed only when some subform entry has a value
                var allEntriesEmpty = true
                for (entry in recordValue.subformEntriesKeyValueList.entries) {
                    if (allEntriesEmpty && (entry.value as CharSequence).isEmpty()) {
                        continue
                    }
                    allEntriesEmpty = false
                }
                holder.webView.setLayoutParams(webLayoutParams)
                if (!allEntriesEmpty && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.webView.setScrollBarSize(1)
                }
            } else if (null != holder.textView) {
                holder.textView.setLayoutParams(layoutParams)
                if (null != backgroundDrawable) {
                    holder.textView.setBackground(backgroundDrawable)
                }
                holder.textView.setPadding(
                    (10 * scale).toInt(),
                    (7 * scale).toInt(),
                    (15 * scale).toInt(),
                    (7 * scale).toInt()
                )
            }
        } else if ((ZCFieldType.FORMULA == zcField.type && ("html" == zcField.getFormulaDisplayType()) || ZCFieldType.RICH_TEXT == zcField.type)) {
            // Same holder reuse as the subform branch, but without the scroll bar handling.
            val subGridValueLayout = view as LinearLayout
            var holder = subGridValueLayout.getTag(R.id.holder_id) as SubformViewHolder?
            if (null == holder) {
                holder = SubformViewHolder(subGridValueLayout)
                subGridValueLayout.setTag(R.id.holder_id, holder)
            }
            reportColumnLayoutBuilderForSummary.setRecordValuesForSubForm(subGridValueLayout, datablock, record, recordValue)
            if (null != holder.webView) {
                val webLayoutParams: TableRow.LayoutParams = TableRow.LayoutParams(
                    ((maxWidth * 2) / 3).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT
                )
                holder.webView.setLayoutParams(webLayoutParams)
                if (null != backgroundDrawable) {
                    holder.webView.setBackground(backgroundDrawable)
                }
            } else if (null != holder.textView) {
                holder.textView.setLayoutParams(layoutParams)
                if (null != backgroundDrawable) {
                    holder.textView.setBackground(backgroundDrawable)
                }
                holder.textView.setPadding(
                    (10 * scale).toInt(),
                    (7 * scale).toInt(),
                    (15 * scale).toInt(),
                    (7 * scale).toInt()
                )
            }
        } else if ((ZCFieldType.AR_FIELD == zcField.type)) {
            // Child 0 is the AR indicator layout and child 1 the fallback text view, as built by
            // createARFieldValueLayout.
            val frameLayout = view as FrameLayout
            val imageLayout = frameLayout.getChildAt(0)
            val textViewForNativeFile = frameLayout.getChildAt(1)
            val arModelList = recordValue.getArModels()
            // With no AR models only the fallback text is visible; otherwise the helper fills the
            // indicator layout.
            if (arModelList.isNullOrEmpty()) {
                textViewForNativeFile.visibility = View.VISIBLE
                imageLayout.visibility = View.GONE
            } else {
                textViewForNativeFile.visibility = View.GONE
                imageLayout.visibility = View.VISIBLE
                reportColumnLayoutBuilderForSummary.setRecordValuesForARField(imageLayout, datablock, record, recordValue)
            }
        } else {
            // Any other type uses the plain text view created by constructValueViewForText.
            val textView = view as ZCCustomTextView
            setValueViewForText(textView, zcField, recordValue, fieldPosition, recordValues, record, maxWidth)
        }
    }

    /**
     * Sets the value of the specified field into the given view. The view is a `ZCCustomTextView`.
     * It handles specific field types such as addresses and external fields, adding touch listeners for clickable fields.
     *
     * @param zcCustomTextView The view where the value should be set.
     * @param zcField The field containing the field metadata.
     * @param recordValue The value of the field to be set.
     * @param position The position of the record value.
     * @param recordValues All values of the record.
     * @param zcRecord The record object to extract specific data.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setValueViewForText(
        zcCustomTextView: ZCCustomTextView,
        zcField: ZCField?,
        recordValue: ZCRecordValue,
        position: Int,
        recordValues: List<ZCRecordValue?>,
        zcRecord: ZCRecord?,
        maxWith: Float
    ): ZCCustomTextView? {
        // The display value may gain a currency prefix below before it is formatted.
        var recValue: String? = recordValue.displayValue
        if (zcField!!.type == ZCFieldType.MULTI_LINE) {
            zcCustomTextView.setSingleLine(false)
        } else if (zcField.type == ZCFieldType.CURRENCY) {
            // Example: symbol "$" and value "1,200" give "$ 1,200". An encrypted value that
            // already contains the symbol is left unprefixed so it is not shown twice.
            val symbol = zcField.getCurrencySymbol()
            if (symbol != null && symbol.length > 0) {
                if (recValue != null && recValue.length > 0) {
                    if (!zcField.isEncryptedField() || !recValue.contains(symbol)) {
                        recValue = "$symbol $recValue"
                    }
                }
            }
        }
        // Only a non-empty external field value gets the tap handler; an empty one keeps whatever
        // touch listener the view already had.
        if ((ZCFieldType.EXTERNAL_FIELD == zcField.type) && recValue != null && recValue.length > 0) {
            val gestureDetectorCompat: GestureDetectorCompat = GestureDetectorCompat(context, GestureDetector.SimpleOnGestureListener())
            gestureDetectorCompat.setOnDoubleTapListener(object: GestureDetector.OnDoubleTapListener {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // A confirmed single tap stores the record value as the "choiceValue" user
                    // object and then opens DialogActivity, marked as coming from the record
                    // summary.
                    val it = Intent(context, DialogActivity::class.java)
                    it.putExtra("ISFROMRECORDSUMMARY", true)
                    ZCBaseUtil.setUserObject("choiceValue", recordValue)
                    context.startActivity(it)

                    return false
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    return false
                }

                override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                    return false
                }
            })
            // The listener returns false so the text view still handles the touch for selection
            // and links after the detector sees it.
            zcCustomTextView.setOnTouchListener { v, event ->
                gestureDetectorCompat.onTouchEvent(event)
                false
            }
        } else if ((ZCFieldType.ADDRESS == zcField.type)) {
            // Addresses open the map only when map linking is enabled and both coordinates pass
            // ZCBaseUtil.isValidCoordinate.
            if (recordValue.field.isLinkToMapEnabled() && ZCBaseUtil.isValidCoordinate(recordValue.latitude) && ZCBaseUtil.isValidCoordinate(recordValue.longitude)) {
                val gestureDetectorCompat: GestureDetectorCompat = GestureDetectorCompat(context, GestureDetector.SimpleOnGestureListener())
                gestureDetectorCompat.setOnDoubleTapListener(object: GestureDetector.OnDoubleTapListener {
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        ZCViewUtil.openAddressInGoogleMap(context, recordValue.latitude.toString(),
                            recordValue.longitude.toString(), recordValue.getDisplayValue())
                        return false
                    }

                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        return false
                    }

                    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                        return false
                    }
                })
                zcCustomTextView.setOnTouchListener { v, event ->
                    gestureDetectorCompat.onTouchEvent(event)
                    false
                }
            } else {
                // Clears a listener that may remain from an earlier record, since setRecord can
                // fill the same view again.
                zcCustomTextView.setOnTouchListener(null)
            }
        }
        configureTextViewForRecordValue(
            zcCustomTextView,
            emptyCheck(recValue),
            zcField.type,
            zcField,
            position,
            recordValues,
            zcRecord,
            maxWith
        )
        return zcCustomTextView
    }

    /**
     * Sets label text and styling, then adds the label to the row; rowName must not be null.
     */
    private fun createViewForDisplayName(row: TableRow, valueView: TextView, rowName: String?) {
        valueView.setTextIsSelectable(true)
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        valueView.setPadding(
            (15 * scale).toInt(),
            (9 * scale).toInt(),
            (10 * scale).toInt(),
            (8 * scale).toInt()
        )
        valueView.setGravity(Gravity.RIGHT)
        valueView.setFocusable(true)
        valueView.setLinksClickable(true)

        // Trims characters with code 32 or below from both ends, the same set String.trim removes.
        // Example: "  Name\t" becomes "Name"; an empty or all-blank name gives "".
        var startPos = 0
        var endPos: Int = rowName!!.length - 1
        var isStarted = false
        while (startPos <= endPos) {
            val check: Char = rowName[(if (!isStarted) startPos else endPos)]
            if (!isStarted) {
                if (check.code <= 32) {
                    startPos++
                } else {
                    isStarted = true
                }
            } else {
                if (check.code > 32) {
                    break
                }
                endPos--
            }
        }

        // endPos + 1 is an exclusive end, and for an all-blank name startPos is then past endPos,
        // so the substring is empty.
        val custom: String = rowName.subSequence(startPos, endPos + 1).toString()
        valueView.text = custom
        // Turns any URL spans in the label into URLSpanNoUnderline.
        stripUnderlines(valueView)
        row.addView(valueView)
    }

    /**
     * Formats one value into t according to its field type and decides at the end whether
     * LinkMovementMethod is installed; position indexes datablockRecValues and must point to this
     * field's value.
     */
    fun configureTextViewForRecordValue(
        t: TextView,
        recValue: String?,
        fieldType: ZCFieldType?,
        field: ZCField?,
        position: Int,
        datablockRecValues: List<ZCRecordValue?>,
        record: ZCRecord?,
        maxWith: Float
    ) {
        var recValue = recValue
        // Branches that set this to false either have installed their own movement method, use
        // touch listeners, or show text without links.
        var setMovementMethod = true
        t.setTextIsSelectable(true)

        // A field shown decrypted on click wraps the whole value in one EncryptedFieldValueSpan,
        // regardless of type, and this takes priority over every other branch.
        if (field!!.isShowDecryptedValueOnClick && recValue != null) {
            val encryptedFieldValueSpan: EncryptedFieldValueSpan = EncryptedFieldValueSpan(
                context,
                baseReport,
                field,
                record,
                t,
                true,
                actionHandler
            )
            val ssb: SpannableStringBuilder = SpannableStringBuilder(recValue)
            ssb.setSpan(encryptedFieldValueSpan, 0, recValue.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            t.setText(ssb)
            t.setGravity(Gravity.CENTER_VERTICAL)
            // Installs LinkMovementMethod only if the view does not already use it, so the span
            // receives clicks.
            if (t.movementMethod !is LinkMovementMethod) {
                t.movementMethod = LinkMovementMethod.getInstance()
            }
            setMovementMethod = false
        } else if (fieldType == null || fieldType != ZCFieldType.PHONE_NUMBER) {
            if (fieldType == ZCFieldType.ADDRESS) {
                // A multiple-address value is HTML where each address is a link whose URL packs
                // its coordinates and text.
                if (datablockRecValues.get(position)!!.isMultipleAddress) {
                    val spannableStringBuilder: SpannableStringBuilder =
                        SpannableStringBuilder(Html.fromHtml(recValue))
                    val spans: Array<URLSpan> = spannableStringBuilder.getSpans(
                        0,
                        Html.fromHtml(recValue).length,
                        URLSpan::class.java
                    )
                    for (span in spans) {
                        val location: String = span.getURL()
                        // The URL is split on "@ZCSep@" into latitude, longitude and address. With
                        // fewer parts the missing values are left empty.
                        val result: Array<String> =
                            Regex("@ZCSep@").split(location, 0).toTypedArray()
                        var lat = ""
                        var lng = ""
                        var address = ""
                        if (result[0] != null) {
                            try {
                                lat = result[0]
                                try {
                                    lng = result.getOrElse(1) { "" }
                                    address = result.getOrElse(2) { "" }
                                } catch (e: NumberFormatException) {
                                }
                            } catch (e: NumberFormatException) {
                            }
                        }


                        val start: Int = spannableStringBuilder.getSpanStart(span)
                        val end: Int = spannableStringBuilder.getSpanEnd(span)
                        val flags: Int = spannableStringBuilder.getSpanFlags(span)

                        val clickable: ClickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                ZCViewUtil.openAddressInGoogleMap(context, lat, lng, address)
                            }
                        }

                        // Mail links keep their original URLSpan; every other link gets a
                        // map-opening ClickableSpan over the same range.
                        if (!span.url.contains("mailto")) {
                            spannableStringBuilder.setSpan(
                                clickable,
                                start,
                                end,
                                flags
                            ) // to open the map
                            // The original span is swapped for URLSpanNoUnderline at the same
                            // range so the link is drawn without an underline.
                            spannableStringBuilder.removeSpan(span)
                            spannableStringBuilder.setSpan(
                                URLSpanNoUnderline(
                                    span.getURL(),
                                    false
                                ), start, end, 0
                            ) // to remove underline
                        }
                    }
                    t.isClickable = true
                    t.text = spannableStringBuilder
                    t.setLinksClickable(true)
                    // Link color follows the value's conditional text color when one is applied,
                    // and otherwise the theme link color.
                    if (datablockRecValues.get(position)!!.isTextColorApplied) {
                        t.setLinkTextColor(datablockRecValues.get(position)!!.textColor)
                    } else {
                        t.setLinkTextColor(
                            getLinkColor(
                                ZCBaseUtil.getThemeColor(
                                    context
                                )
                            )
                        )
                    }
                    t.setTextColor(datablockRecValues.get(position)!!.textColor)
                    ZCViewUtil.setConditionFormatingChanges(t, datablockRecValues.get(position))
                    t.setFocusable(true)
                } else if ((!datablockRecValues.get(position)!!.field.isLinkToMapEnabled() || !ZCBaseUtil.isValidCoordinate(
                        datablockRecValues.get(
                            position
                        )!!.latitude
                    ) || !ZCBaseUtil.isValidCoordinate(datablockRecValues.get(position)!!.longitude))
                ) {
                    setChangesToTextView(t, recValue, datablockRecValues.get(position)!!, false, true)
                    setMovementMethod = false
                } else {
                    // A mappable single address is formatted as clickable; the tap itself is
                    // handled by the touch listener set in setValueViewForText.
                    setChangesToTextView(t, recValue, datablockRecValues.get(position)!!, true, true)
                    t.isClickable = true
                }
            } else if (fieldType == ZCFieldType.RICH_TEXT) {
                // Rich text is parsed with custom fonts from assets and images loaded through
                // GlideImageGetter into t.
                val rtf_spannable: CharSequence = CustomHtml.fromHtml(
                    recValue,
                    Html.FROM_HTML_MODE_COMPACT, CaseInsensitiveAssetFontLoader(
                        context.getApplicationContext()
                    ), GlideImageGetter(context, t, baseReport.getZCApp()), null
                )
                val spannableStringBuilder: SpannableStringBuilder? =
                    SpannableStringBuilder(rtf_spannable)
                // Target line width is half of maxWith. Example: maxWith 984 gives (984 * 1.5 /
                // 3).toInt() = 492 px.
                val resource: Int = (maxWith * 1.5 / 3).toInt()
                try {
                    val textPaint: Paint = t.getPaint()

                    val width: Float =
                        textPaint.measureText(rtf_spannable.toString())
                    // Approximate characters per line. Example: 100 characters measuring 1200 px
                    // at 492 px per line give (492 * 100 / 1200).toInt() = 41.
                    val posHeight: Int =
                        (resource * rtf_spannable.length / width).toInt()
                    var textBuilder: StringBuilder? = StringBuilder("")
                    var charLimit = 0
                    var totalLinesAdded = 0
                    var spaceCharlimit = -1
                    var i = 0
                    // Counts characters since the last line break. Once posHeight is reached, a
                    // newline goes in at the last space seen, or at the current index if there is
                    // none.
                    while (i < rtf_spannable.length) {
                        charLimit++
                        if (rtf_spannable.get(i) == '\n') {
                            textBuilder = StringBuilder("")
                            charLimit = 0
                            spaceCharlimit = -1
                        } else {
                            textBuilder!!.append(rtf_spannable.get(i))
                        }
                        if (rtf_spannable.get(i) == ' ') {
                            spaceCharlimit = i
                        }
                        if (charLimit >= posHeight) {
                            if (spaceCharlimit != -1) {
                                // totalLinesAdded shifts positions, because each inserted newline
                                // moves later characters in the builder one place to the right
                                // compared with rtf_spannable.
                                spannableStringBuilder!!.insert(spaceCharlimit + totalLinesAdded, "\n")
                                // Restarting the scan just after the space makes the next line
                                // count begin from the wrapped word.
                                i = spaceCharlimit
                            } else {
                                spannableStringBuilder!!.insert(i + totalLinesAdded, "\n")
                            }
                            totalLinesAdded += 1
                            textBuilder = StringBuilder("")
                            charLimit = 0
                            spaceCharlimit = -1
                        }
                        i++
                    }
                } catch (e: Exception) {
                    Log.e("RTF", e.message ?: "")
                }
                // The record value's background color is applied over the range 0 to the length of
                // the original rich text.
                spannableStringBuilder!!.setSpan(
                    BackgroundColorSpan(
                        datablockRecValues.get(
                            position
                        )!!.bgColor
                    ),
                    0,
                    rtf_spannable.toString().length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                ZCViewUtil.setConditionFormatingChanges(t, datablockRecValues.get(position))
                t.setFocusable(true)
                if (datablockRecValues.get(position)!!.isTextColorApplied) {
                    t.setTextColor(datablockRecValues.get(position)!!.textColor)
                } else {
                    t.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.detail_view_table_layout_field_value_text_color
                        )
                    )
                }
                t.setText(spannableStringBuilder)
                t.setLinksClickable(true)
                // Horizontal scrolling is turned on after the manual newline wrapping, so lines
                // break only where newlines were inserted.
                t.setHorizontallyScrolling(true)
                t.setLinkTextColor(getLinkColor(ZCBaseUtil.getThemeColor(context)))
                stripUnderlines(t)
            } else if (fieldType == ZCFieldType.EXTERNAL_FIELD) {
                // External field values are reduced to plain text from HTML and formatted as
                // clickable; the tap is handled by the listener from setValueViewForText.
                setChangesToTextView(
                    t,
                    Html.fromHtml(recValue).toString(),
                    datablockRecValues.get(position)!!,
                    true,
                    true
                )
            } else if (recValue != null && !recValue.contains("<a href") && fieldType == ZCFieldType.EMAIL && !field.isEncryptedField()) {
                recValue = "<a href=\"mailto:$recValue\">$recValue</a>"
                Linkify.addLinks(t, Linkify.EMAIL_ADDRESSES)
                setChangesToTextView(t, recValue, datablockRecValues.get(position)!!, true, true)
            } else if (fieldType != null && recValue != null && fieldType == ZCFieldType.URL) {
                var urlWithoutLoad = ""
                // The link target is the href of the first anchor parsed by Jsoup; a URL value
                // with no anchor or no href keeps an empty target.
                if (recValue.contains("href")) {
                    val url: Node? = (Jsoup.parse(recValue).select("a").first())
                    if (url != null) {
                        urlWithoutLoad = url.attr("href")
                    }
                }

                val urlMap: MutableMap<ZCField?, String?> = HashMap()
                urlMap.put(field, urlWithoutLoad)

                // With no target the URL is shown as non-clickable text and any old touch listener
                // is removed.
                if (urlWithoutLoad.isEmpty()) {
                    t.setOnTouchListener(null)
                    setChangesToTextView(t, recValue, datablockRecValues.get(position)!!, false, true)
                    setMovementMethod = false
                } else {
                    setChangesToTextView(
                        t,
                        Html.fromHtml(recValue).toString(),
                        datablockRecValues.get(position)!!,
                        true,
                        true
                    )
                    val gestureDetectorCompat = GestureDetectorCompat(context,
                        GestureDetector.SimpleOnGestureListener());
                    gestureDetectorCompat.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            return false
                        }

                        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                            return false
                        }

                        // A confirmed single tap opens the target through loadUrl; a ZCException
                        // is only printed.
                        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                            try {
                                loadUrl(urlMap.get(field))
                            } catch (exception: ZCException) {
                                exception.printStackTrace()
                            }
                            return false
                        }
                    })
                    t.setOnTouchListener { v, event ->
                        gestureDetectorCompat.onTouchEvent(event)
                        false
                    }
                }
            } else if (fieldType == ZCFieldType.FORMULA) {
                // Underlining comes from the field's own record value and is false when that is
                // null.
                val isUnderLine: Boolean =
                    if (field.getRecordValue() != null && field.getRecordValue()!!
                            .isUnderLine
                    ) {
                        field.recordValue!!.isUnderLine
                    } else {
                        false
                    }
                // Formula text is parsed as HTML only when its display type is "html"; otherwise
                // the raw string is used.
                val spannableStringBuilder = SpannableStringBuilder(
                    if (("html" == field.getFormulaDisplayType())) Html.fromHtml(recValue) else recValue
                )
                ZCViewUtil.getPropertyAppliedSpannableStringBuilderForSummary(
                    spannableStringBuilder,
                    spannableStringBuilder.toString(),
                    datablockRecValues.get(position)!!,
                    false,
                    context,
                    false,
                    getLinkColor(ZCBaseUtil.getThemeColor(context))
                )
                ZCViewUtil.setURLSpansForField(
                    actionHandler,
                    t,
                    spannableStringBuilder,
                    isUnderLine,
                    getLinkColor(ZCBaseUtil.getThemeColor(context))
                )

                t.setText(spannableStringBuilder)
                setMovementMethod = false
            } else {
                // Remaining types are shown as non-clickable text; only NAME values are parsed as
                // HTML.
                val isNameField = fieldType == ZCFieldType.NAME
                setChangesToTextView(t, recValue, datablockRecValues.get(position)!!, false, isNameField)
                setMovementMethod = false
            }
        } else {
            // Phone numbers get a movement method only when the value already holds an anchor; a
            // null phone value leaves the view unchanged.
            if (recValue != null) {
                if (recValue.contains("<a href=")) {
                    Linkify.addLinks(t, Linkify.PHONE_NUMBERS)
                } else {
                    setMovementMethod = false
                }
                setChangesToTextView(t, recValue, datablockRecValues.get(position)!!, false, true)
            } else {
                setMovementMethod = false
            }
        }
        // Applied last so that only branches leaving the flag true get LinkMovementMethod.
        if (setMovementMethod) {
            t.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Converts recValue to styled text on textView, applying the record value's formatting and
     * link colors; recValue must not be null.
     */
    private fun setChangesToTextView(
        textView: TextView,
        recValue: String?,
        zcRecordValue: ZCRecordValue,
        isClickable: Boolean,
        isHtml: Boolean
    ) {
        var isHtml: Boolean = isHtml
        var recValue: String? = recValue
        // For formula fields the caller's isHtml is replaced by whether the formula's display type
        // is "html".
        if (zcRecordValue.getField().type == ZCFieldType.FORMULA) {
            isHtml = ("html" == zcRecordValue.getField().getFormulaDisplayType())
        }

        if (isHtml) {
            // Newlines and div tags become <br /> so line breaks survive Html.fromHtml, which
            // would otherwise collapse them.
            recValue = recValue!!.replace("\n".toRegex(), "<br />")
            recValue = recValue.replace("<div>".toRegex(), "<br />")
            recValue = recValue.replace("</div>".toRegex(), "")
        }

        var cleanText: CharSequence?

        var startPos: Int = 0
        // Same trim rule as in createViewForDisplayName: characters with code 32 or below are
        // removed from both ends.
        var endPos: Int = recValue!!.length - 1
        var isStarted = false
        while (startPos <= endPos) {
            val check: Char = if (!isStarted) recValue[startPos] else recValue[endPos]
            if (!isStarted) {
                if (check.code <= 32) {
                    startPos++
                } else {
                    isStarted = true
                }
            } else {
                if (check.code > 32) {
                    break
                } else {
                    endPos--
                }
            }
        }
        cleanText = recValue.subSequence(startPos, endPos + 1).toString()

        // In HTML mode the trimmed text is replaced by the parsed, untrimmed value.
        if (isHtml) {
            cleanText = Html.fromHtml(recValue)
        }
        val spannableStringBuilder: SpannableStringBuilder? = SpannableStringBuilder(cleanText)
        ZCViewUtil.getPropertyAppliedSpannableStringBuilderForSummary(
            spannableStringBuilder,
            cleanText.toString(),
            zcRecordValue,
            false,
            context,
            isClickable,
            getLinkColor(
                ZCBaseUtil.getThemeColor(
                    context
                )
            )
        )
        textView.text = spannableStringBuilder
        textView.setLinksClickable(true)
        // Conditional text color overrides the theme link color for links.
        if (zcRecordValue.isTextColorApplied) {
            textView.setLinkTextColor(zcRecordValue.textColor)
        } else {
            textView.setLinkTextColor(
                getLinkColor(
                    ZCBaseUtil.getThemeColor(
                        context
                    )
                )
            )
        }
        // Email values get EmailSpans that offer email options with the display value; every other
        // type has its URL spans replaced by URLSpanNoUnderline.
        if (ZCFieldType.EMAIL == zcRecordValue.getField().type) {
            setCustomEmailSpan(textView, zcRecordValue.getDisplayValue())
        } else {
            stripUnderlines(textView)
        }
        textView.setFocusable(true)
    }

    /**
     * Returns the given color unchanged, except that theme_color_two is replaced by the material
     * link color.
     */
    fun getLinkColor(color: Int): Int {
        var linkColor: Int = color
        if (color == ContextCompat.getColor(context, R.color.theme_color_two)) {
            linkColor = ContextCompat.getColor(context, R.color.material_text_link_color)
        }
        return linkColor
    }

    /**
     * The first matching state wins: enabled views use the link color, and views in any other
     * state use the disabled button color.
     */
    fun getLinkColorWithDisabledState(): ColorStateList {
        return ColorStateList(
            arrayOf<IntArray?>(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled)
            ),
            intArrayOf(
                getLinkColor(ZCBaseUtil.getThemeColor(context)),
                ContextCompat.getColor(context, R.color.recordsummary_disabled_button_color)
            )
        )
    }

    /**
     * Replaces each URLSpan in the text with an EmailSpan at the same range; clicking it shows the
     * email options for display, not the span URL.
     */
    private fun setCustomEmailSpan(recValue: TextView, display: String?) {
        val mailStyledText: Spannable = SpannableString(recValue.getText())
        val urlSpans: Array<URLSpan> = mailStyledText.getSpans(0, mailStyledText.length, URLSpan::class.java)
        for (span in urlSpans) {
            val start: Int = mailStyledText.getSpanStart(span)
            val end: Int = mailStyledText.getSpanEnd(span)
            mailStyledText.removeSpan(span)
            val emailSpan: EmailSpan = EmailSpan(span.url, false)
            emailSpan.setOnClickListener(View.OnClickListener { v: View? ->
                ZCViewUtil.showEmailOnClickOptions(context, recValue, display)
            })
            mailStyledText.setSpan(emailSpan, start, end, 0)
        }
        recValue.text = mailStyledText
    }

    /**
     * Copies the current text into a new SpannableString, moves each URLSpan's range to a
     * URLSpanNoUnderline, and sets the copy back on the view.
     */
    private fun stripUnderlines(recValue: TextView) {
        val s: Spannable = SpannableString(recValue.getText())
        val spans: Array<URLSpan> = s.getSpans(0, s.length, URLSpan::class.java)
        for (span in spans) {
            val start: Int = s.getSpanStart(span)
            val end: Int = s.getSpanEnd(span)
            s.removeSpan(span)
            val uRLSpanNoUnderline: URLSpanNoUnderline = URLSpanNoUnderline(span.url, false)
            s.setSpan(uRLSpanNoUnderline, start, end, 0)
        }
        recValue.text = s
    }

    /**
     * Child order matters: the media view is child 0 and the hidden fallback text view is child 1,
     * the layout setRecordValueToView expects.
     */
    private fun constructImageField(tableRow: TableRow, valueLayout: LinearLayout, zcField: ZCField?, width: Float) {
        val recValueLayout: View = reportColumnLayoutBuilderForSummary.getViewForMediaField(zcField!!)
        val layout: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layout.setMargins((10 * scale).toInt(), (9 * scale).toInt(), (15 * scale).toInt(), (7 * scale).toInt())
        valueLayout.addView(recValueLayout, layout)

        // Stays hidden until setRecordValueToView finds an empty media value.
        val textView: TextView = ZCCustomTextView(context, null)
        textView.setPadding((10 * scale).toInt(), (9 * scale).toInt(), (15 * scale).toInt(), (7 * scale).toInt())
        textView.setVisibility(View.GONE)
        valueLayout.addView(textView)
        tableRow.addView(valueLayout)
    }



    /**
     * Returns "" for null or empty input and the input otherwise, so callers get a non-null
     * string.
     */
    private fun emptyCheck(report: String?): String {
        var report = report
        if ((report == null) || report.isEmpty()) {
            report = ""
        }
        return report
    }

    /**
     * A null link is ignored; otherwise the link is sent to the action handler to open in a new
     * window, and a ZCException from the handler propagates.
     */
    @Throws(ZCException::class)
    fun loadUrl(link: String?) {
        if (link != null) {
            val loadUrlUIActionInfo: LoadUrlUIActionInfo = LoadUrlUIActionInfo(link, ZCOpenUrl.WindowType.NEW_WINDOW)
            actionHandler!!.executeAction(ReportUIAction.LOAD_URL, loadUrlUIActionInfo)
        }
    }

    /**
     * Adds the AR indicator layout as child 0 and a 16 sp text view as child 1 of the frame, then
     * the frame to the row.
     */
    private fun createARFieldValueLayout(tableRow: TableRow, frameLayout: FrameLayout) {
        val imageTextIndicatorLayout: LinearLayout = LinearLayout(context)
        imageTextIndicatorLayout.setOrientation(LinearLayout.VERTICAL)
        imageTextIndicatorLayout.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        frameLayout.addView(imageTextIndicatorLayout)

        val gone: TextView = ZCCustomTextView(context, null)
        gone.setTextSize(16f)
        frameLayout.addView(gone)

        tableRow.addView(frameLayout)
    }

    /**
     * Does nothing for this builder; values in this table are formatted by
     * configureTextViewForRecordValue instead.
     */
    override fun applyFormattedText(
        view: View?,
        formattedText: SpannableStringBuilder,
        record: ZCRecord?,
        zcRecValue: ZCRecordValue,
        cell: ZCCell?,
        formatterInfo: AbstractZmlLayoutBuilder.FormatterInfo,
        fieldSpecificInfo: AbstractZmlLayoutBuilder.FieldSpecificInfo?
    ) {
    }

    /**
     * Returns toSet unchanged.
     */
    override fun getModifiedTextPropertyForField(
        toSet: String,
        recordValue: ZCRecordValue,
        formatterInfo: AbstractZmlLayoutBuilder.FormatterInfo
    ): String {
        return toSet
    }

    /**
     * Does nothing for this builder.
     */
    override fun setViewPropertiesForFieldView(
        view: View?,
        toSet: String,
        recordValue: ZCRecordValue,
        formatterInfo: AbstractZmlLayoutBuilder.FormatterInfo,
        fieldSpecificInfo: AbstractZmlLayoutBuilder.FieldSpecificInfo?
    ) {
    }

    companion object {
        /**
         * Returns the index of the first value whose field name equals linkName, or -1 when none
         * does; null entries are compared through a null field name.
         */
        private fun findFieldPositionByLinkName(
            zcRecordValues: List<ZCRecordValue?>,
            linkName: String?
        ): Int {
            zcRecordValues.forEachIndexed { index, value ->
                if (value?.field?.fieldName == linkName) {
                    return index
                }
            }
            return -1
        }
    }
}
