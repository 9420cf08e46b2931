/*
 * Lays out a record as a two-column TableLayout, with the field label on the left and its value on
 * the right, and then fills the value cells from a ZCRecord. constructTableLayout must run first:
 * it adds one row per field in datablockCells and stores a map from field name to value view in
 * table.tag, which setRecord reads back. For each field, setRecord finds the matching record value
 * and passes it through configureTextViewForRecordValue, which picks the link handling for the
 * field type. It then calls setChangesToTextView, which turns the value into HTML or plain text,
 * trims it, and applies formatting spans and link colors. Column widths come from the display
 * width minus the theme padding, split one third to the label and two thirds to the value, or use
 * weights 1 and 2 when dynamicParentLayout is set.
 */
package com.zoho.creator.ui.report.base.layoutbuilder

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Parcelable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Display
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.EmailSpan
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.utils.URLSpanNoUnderline
import org.jsoup.Jsoup

/**
 * The activity supplies resources, the display and the intent used by loadUrl, and containerFrag
 * is passed on when a URL is opened. datablockCells fixes both the order of the rows and the set
 * of fields that setRecord fills.
 */
class DetailViewTableLayoutBuilderForRecord(private val activity: ZCBaseActivity, private val containerFrag: ZCFragment?, private val datablockCells: List<ZCField>) {
    /**
     * When true, both columns use zero width with weights 1 and 2 instead of fixed pixel widths
     * derived from the display width.
     */
    private var dynamicParentLayout: Boolean = false
    private val display: Display
    /**
     * Screen density, used to turn dp values into pixels. For example, 10dp at density 2.5 gives
     * 25 px.
     */
    private val scale: Float

    init {
        scale = activity.resources.displayMetrics.density
        // The display width is the basis for every fixed column width in the non-dynamic layout.
        display = activity.windowManager.getDefaultDisplay()
    }

    /**
     * Rebuilds the table from scratch, so calling it again drops the old rows. If datablockCells
     * is empty, the table is hidden and table.tag is left as it was, so setRecord must not be
     * called in that state.
     */
    fun constructTableLayout(layout: LinearLayout?, table: TableLayout) {
        var lp: TableRow.LayoutParams
        table.dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.dividerfortable)
        table.showDividers = TableLayout.SHOW_DIVIDER_MIDDLE
        table.setPadding(0, (10f * scale).toInt(), 0, (10f * scale).toInt())

        val layoutWidth: Float
        val valueColWidth: Float
        val orgPos = ZCTheme.recordSummaryLeftAndRightPaddingWidth
        // Worked example: a 1080 px display with padding 16 at scale 3 gives 1080 - 2 * 48 = 984
        // px of usable width.
        layoutWidth = display.width - 2.0f * (orgPos * scale)
        if(dynamicParentLayout){
            lp = TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.weight = 2.0f
        }else{
            // The value column gets two thirds of the layout width, with integer truncation: 984 *
            // 2 / 3 = 656 px.
            lp = TableRow.LayoutParams((layoutWidth.toInt() * 2) / 3, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The full width is passed as valueColWidth, and constructFieldNameLayout takes one third
        // of it (328 px in the example above), so the two columns add up to the layout width.
        valueColWidth = layoutWidth
        // Create Table rows from here
        table.removeAllViews()
        // Restores visibility, because an earlier call with no fields may have set the table to
        // GONE.
        table.visibility = View.VISIBLE
        val cellsCount = datablockCells.size
        if (cellsCount > 0) {
            val divider = ContextCompat.getDrawable(activity, R.drawable.dividerfortable) as LayerDrawable

            // mutate() gives this drawable its own state, so the color change below does not leak
            // into other drawables loaded from the same resource.
            divider.mutate()
            var dividerShape = divider.findDrawableByLayerId(R.id.table_divider)
            dividerShape as GradientDrawable
            dividerShape.setColor(Color.parseColor("#FFFFFF"))
            // Dark mode swaps the white divider for a fully transparent one.
            if(ZCBaseUtilKt.isDarkModeApplied(activity)){
                dividerShape.setColor(Color.parseColor("#00000000"))
            }
            table.dividerDrawable = divider
            val tempMap: HashMap<String, View> = HashMap()
            // insertRowIntoTable always appends, so the new row is the last child. Child 0 of that
            // row is the label and child 1 is the value view. If two fields share a name, the
            // later row's view replaces the earlier one in the map.
            for (i in 0..cellsCount - 1) {
                insertRowIntoTable(table, valueColWidth, lp, i, datablockCells)
                val fieldName = datablockCells.get(i).getFieldName()
                val tableRow = table.getChildAt(table.childCount-1) as ViewGroup
                val tableChildView = tableRow.getChildAt(1)
                tempMap.put(fieldName, tableChildView)
            }
            // setRecord casts this tag back to the map and looks up every field in it, so the tag
            // must not be overwritten between the two calls.
            table.tag = tempMap
        } else {
            table.visibility = View.GONE
        }
    }

    /**
     * The label must be added before the value, because constructTableLayout reads the value view
     * at child index 1. A null display name gives an empty label. The row is tagged with the field
     * name.
     */
    private fun insertRowIntoTable(layout: TableLayout, valueColWidth: Float, lp: ViewGroup.LayoutParams, i: Int, DatablockRecFields: List<ZCField>) {

        val recField = DatablockRecFields.get(i)
        val row = getTableRow()

        val displayName = recField.getDisplayName()
        constructFieldNameLayout(row, valueColWidth, displayName ?: "")

        constructFieldValueLayout(row, recField, lp)
        row.tag = recField.getFieldName()

        layout.addView(row)
    }

    private fun getTableRow(): TableRow{
        val row = TableRow(activity)
        // Each row is at least 28dp tall, even when both cells hold little text.
        row.minimumHeight = (28 * scale).toInt()
        return row
    }

    /**
     * The label cell is one third of valueColWidth in the fixed layout, or weight 1 against the
     * value column's weight 2 in the dynamic layout.
     */
    private fun constructFieldNameLayout(row: TableRow, valueColWidth: Float, displayName: String) {
        var textView: ZCCustomTextView?
        var lp: ViewGroup.LayoutParams
        textView = ZCCustomTextView(activity, null)
        textView.setTextColor(ContextCompat.getColor(activity, R.color.rec_summary_lft_col_txt_color_like_crm))
        textView.setTextStyle(ZCCustomTextStyle.NORMAL)
        textView.gravity = Gravity.CENTER_VERTICAL
        if(dynamicParentLayout){
            lp = TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.weight = 1.0f
        }else{
            lp = TableRow.LayoutParams((valueColWidth / 3).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }
        textView.layoutParams = lp

        val divider = ContextCompat.getDrawable(activity, R.drawable.reg_lft) as LayerDrawable

        // The background is mutated before tinting, so the dark-mode tint applies only to this
        // label's copy of the drawable.
        divider.mutate()
        var dividerShape = divider.findDrawableByLayerId(R.id.item_for_divider)
        dividerShape as GradientDrawable
        ZCBaseUtilKt.applyTintIfDarkMode(activity, divider, R.color.nine_percent_white)
        textView.background = divider


        createViewForDisplayName(row, textView, displayName)
    }

    /**
     * HTML formula fields and rich text fields get an empty LinearLayout instead of a text view.
     * setRecordValueToView only writes into ZCCustomTextView cells, so it skips these containers.
     */
    private fun constructFieldValueLayout(row: TableRow, recField: ZCField, lp: ViewGroup.LayoutParams) {
        val fieldType = recField.type
        if ((fieldType == ZCFieldType.FORMULA && "html".equals(recField.getFormulaDisplayType())) || fieldType == ZCFieldType.RICH_TEXT) {
            val container = LinearLayout(activity)
            container.layoutParams = lp
            container.gravity = Gravity.CENTER_VERTICAL
            row.addView(container)
        } else {
            constructValueViewForText(lp, row)
        }
    }

    /**
     * Plain value cell: 15sp text, aligned to the view start, with padding of 10dp at the start,
     * 7dp at the top and bottom, and 15dp at the end.
     */
    private fun constructValueViewForText(lp: ViewGroup.LayoutParams, row: TableRow) {
        val textView = ZCCustomTextView(activity, null)
        textView.layoutParams = lp
        textView.setTextStyle(ZCCustomTextStyle.NORMAL)

        textView.setTextColor(Color.parseColor("#232930"))
        textView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        textView.setPadding((10 * scale).toInt(), (7f * scale).toInt(), (15 * scale).toInt(), (7f * scale).toInt())
        row.addView(textView)
    }

    /**
     * Fills the existing rows with the values of one record. This requires constructTableLayout to
     * have run with at least one field, and every field in datablockCells must have an entry in
     * table.tag, which the !! below enforces.
     */
    fun setRecord(table: TableLayout, parentLayout: LinearLayout?, record: ZCRecord) {
        var valWidth = display.width - 2.0f * (ZCTheme.recordSummaryLeftAndRightPaddingWidth * scale)
        var lp: ViewGroup.LayoutParams
        // The parent's measured width is 0 until a layout pass has run, so in dynamic mode this
        // should be called after the parent has been measured.
        if(dynamicParentLayout && parentLayout != null) {
            var totalWidth = parentLayout.measuredWidth
            valWidth = totalWidth.toFloat()
        }
        if(dynamicParentLayout){
            lp = TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            (lp as TableRow.LayoutParams).weight = 2.0f
        }else{
            lp = TableRow.LayoutParams((valWidth.toInt() * 2) / 3, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        val viewHashMap: HashMap<String, View> = table.tag as HashMap<String, View>
        for (cell in datablockCells) {
            val viewContainer = viewHashMap.get(cell.fieldName)!!
            setRecordValueToView(viewContainer, record, cell, valWidth, lp)
        }
    }

    /**
     * Finds the first record value whose field name equals the cell's field name. If none matches,
     * the cell keeps whatever text it already had. The index is passed on because the later code
     * reads the same entry back by position.
     */
    private fun setRecordValueToView(view: View, record: ZCRecord, cell: ZCField, valWidth: Float, lp: ViewGroup.LayoutParams) {
        val fieldRecValues = record.getValues()
        var recordvalIndex = -1
        //Find the matching record value from the datablock fields in record values
        for ((index, zcRecordValue) in fieldRecValues.withIndex()) {
            if (zcRecordValue.field.fieldName.equals(cell.fieldName)) {
                recordvalIndex = index
                break
            }
        }

        if (recordvalIndex < 0) {
            return
        }

        val recordValue = fieldRecValues.get(recordvalIndex)
        val recField = recordValue.field
        // Container cells, such as rich text cells, fail this cast and are left untouched.
        setValueViewForText(view as? ZCCustomTextView ?: return, recField, recordValue, recordvalIndex, fieldRecValues, record, valWidth)

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setValueViewForText(textView: ZCCustomTextView, recField: ZCField, zcRecordValue: ZCRecordValue, position: Int, fieldRecValues: List<ZCRecordValue>, record: ZCRecord, valWidth: Float): ZCCustomTextView {
        var value: String? = zcRecordValue.getDisplayValue()
        if (recField.type == ZCFieldType.MULTI_LINE) {
            textView.setSingleLine(false)
        } else if (recField.type == ZCFieldType.CURRENCY) {
            val currencyCode = recField.getCurrencySymbol()
            if (currencyCode != null && currencyCode.length > 0) {
                if (value != null && value.length > 0) {
                    //For encrypted field, displayValue may already have the currency symbol
                    if (recField.isEncryptedField()) {
                        if (!value.contains(currencyCode)) {
                            value = currencyCode + " " + value
                        }
                    } else {
                        value = currencyCode + " " + value
                    }
                }
            }
        }
        // emptyCheck turns a null display value into "", so the text formatting further on always
        // receives a non-null string.
        configureTextViewForRecordValue(textView, emptyCheck(value), recField.type, recField, position, fieldRecValues, record, valWidth)
        return textView
    }

    /**
     * Label text is selectable, 12sp and end-aligned, and is trimmed before display.
     */
    private fun createViewForDisplayName(row: TableRow, genericFieldDisplayName: TextView, displayName: String) {

        genericFieldDisplayName.setTextIsSelectable(true)
        genericFieldDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        genericFieldDisplayName.setPadding((15 * scale).toInt(), (9 * scale).toInt(), (10 * scale).toInt(), (8 * scale).toInt())
        genericFieldDisplayName.gravity = Gravity.END
        genericFieldDisplayName.isFocusable = true
        genericFieldDisplayName.setLinksClickable(true)

        var trimmedDisplayName = displayName

        // Removes leading and trailing characters up to and including the space character, so
        // control characters count too. For example, "  Name \n" becomes "Name". An all-blank
        // string such as "   " ends with startIndex 3 past endIndex 2 and gives "".
        var startIndex = 0
        var endIndex = trimmedDisplayName.length - 1
        var startFound = false
        while (startIndex <= endIndex) {
            val index = if (!startFound) startIndex else endIndex
            val isSpace = trimmedDisplayName[index] <= ' '
            if (!startFound) {
                if (!isSpace) {
                    startFound = true
                } else {
                    startIndex++
                }
            } else {
                if (!isSpace) {
                    break
                } else {
                    endIndex--
                }
            }
        }
        trimmedDisplayName = trimmedDisplayName.subSequence(startIndex, endIndex + 1).toString()

        genericFieldDisplayName.text = trimmedDisplayName

        stripUnderlines(genericFieldDisplayName)
        row.addView(genericFieldDisplayName)
    }

    /**
     * Chooses the rendering and link behaviour for each field type. addMovementMethod decides
     * whether LinkMovementMethod is installed at the end. position must be a valid index into
     * datablockRecValues, because every branch reads that entry.
     */
    fun configureTextViewForRecordValue(textView: TextView, fieldValue: String?, recFieldType: ZCFieldType?,
                                        recField: ZCField?, position: Int, datablockRecValues: List<ZCRecordValue>, record: ZCRecord?, valWidth: Float) {
        var addMovementMethod = true
        textView.setTextIsSelectable(true)
        when (recFieldType) {
            // A phone value enables link movement only when it already contains anchor markup.
            // Otherwise the value is still rendered as HTML, but without link movement.
            ZCFieldType.PHONE_NUMBER -> if (fieldValue != null) {
                var formattedPhNo = fieldValue
                if (formattedPhNo.contains("<a href=")) {
                    Linkify.addLinks(textView, Linkify.PHONE_NUMBERS)
                    addMovementMethod = true
                } else {
                    addMovementMethod = false
                }
                setChangesToTextView(textView, formattedPhNo, datablockRecValues[position], false, true)
            } else {
                addMovementMethod = false
            }

            ZCFieldType.ADDRESS -> if (datablockRecValues[position].isMultipleAddress) {
                val fromHtml = Html.fromHtml(fieldValue)
                val strBuilder = SpannableStringBuilder(fromHtml)
                val spannableUrls = strBuilder.getSpans(0, fromHtml.length, URLSpan::class.java)
                for (span in spannableUrls) {
                    val urlString = span.url
                    val tempArr = urlString.split("@ZCSep@".toRegex()).toTypedArray()
                    var lat = ""
                    var lon = ""
                    var displayAddress = ""
                    if (tempArr[0] != null) {
                        // A URL with fewer than three parts leaves the missing values empty.
                        try {
                            lat = tempArr[0]
                            lon = tempArr[1]
                            displayAddress = tempArr[2]
                        } catch (e: NumberFormatException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }
                    }
                    val start = strBuilder.getSpanStart(span)
                    val end = strBuilder.getSpanEnd(span)
                    val flags = strBuilder.getSpanFlags(span)

                    val myURLSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            ZCViewUtil.openAddressInGoogleMap(activity, lat, lon, displayAddress)
                        }
                    }
                    // Links other than mailto links get a click that opens the map, and a
                    // URLSpanNoUnderline is added over the same range with the original URL.
                    // mailto links keep their original span.
                    if (!span.url.contains("mailto")) {
                        strBuilder.setSpan(myURLSpan, start, end, flags)
                        strBuilder.removeSpan(span)
                        strBuilder.setSpan(URLSpanNoUnderline(span.url, false), start, end, 0)
                    }
                }
                textView.isClickable = true
                textView.text = strBuilder
                textView.setLinksClickable(true)
                // The link color is the record's own text color when conditional formatting set
                // one. Otherwise it is derived from the theme color.
                if (datablockRecValues[position].isTextColorApplied) {
                    textView.setLinkTextColor(datablockRecValues[position].textColor)
                } else {
                    val themeColor = ZCBaseUtil.getThemeColor(activity)
                    textView.setLinkTextColor(getLinkColor(themeColor))
                }
                textView.setTextColor(datablockRecValues[position].textColor)
                ZCViewUtil.setConditionFormatingChanges(textView, datablockRecValues[position])
                textView.setFocusable(true)
            } else {
                // A single address becomes a link only when map linking is enabled on the field
                // and both coordinates pass the validity check. Otherwise it is shown without link
                // movement.
                if (datablockRecValues[position].field.isLinkToMapEnabled && ZCBaseUtil.isValidCoordinate(datablockRecValues[position].latitude) && ZCBaseUtil.isValidCoordinate(datablockRecValues[position].longitude)) {
                    setChangesToTextView(textView, fieldValue, datablockRecValues[position], true, true)
                    textView.isClickable = true
                } else {
                    setChangesToTextView(textView, fieldValue, datablockRecValues[position], false, true)
                    addMovementMethod = false
                }
            }
            ZCFieldType.EMAIL -> if (fieldValue != null && !fieldValue.contains("<a href") && !recField!!.isEncryptedField) {
                val mailVal = "<a href=\"mailto:$fieldValue\">$fieldValue</a>"
                Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES)
                addMovementMethod = true
                setChangesToTextView(textView, mailVal, datablockRecValues[position], true, true)
            } else {
                addMovementMethod = false
                setChangesToTextView(textView, fieldValue, datablockRecValues[position], false, false)
            }
            ZCFieldType.URL -> if (fieldValue != null && recFieldType == ZCFieldType.URL) {
                var url_href: String? = null
                // The href is taken from the first <a> element that Jsoup finds. A value without
                // "href", or without an anchor element, leaves url_href empty and the URL is shown
                // as plain text.
                if (fieldValue.contains("href")) {
                    val el = Jsoup.parse(fieldValue).select("a").first()
                    if (el != null) {
                        url_href = el.attr("href")
                    } else {
                        url_href = ""
                    }
                } else {
                    url_href = ""
                }
                // The listener reads the href back from this map when a tap happens.
                var url_va = HashMap<ZCField?, String>()
                url_va.put(recField, url_href)
                if (url_href.isEmpty()) {
                    addMovementMethod = false
                    setChangesToTextView(textView, fieldValue, datablockRecValues[position], false, true)
                } else {
                    addMovementMethod = true
                    // The HTML is reduced to its plain text for display, and a confirmed single
                    // tap opens the href through loadUrl. ZCException from loadUrl is caught and
                    // printed.
                    setChangesToTextView(textView, Html.fromHtml(fieldValue).toString(), datablockRecValues[position], true, true)
                    val gestureDetector = GestureDetectorCompat(activity, GestureDetector.SimpleOnGestureListener())
                    gestureDetector.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
                        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {

                            try {
                                loadUrl(url_va.get(recField))
                            } catch (exception: ZCException) {
                                exception.printStackTrace()
                            }
                            return false
                        }

                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            return false
                        }

                        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                            return false
                        }

                    })
                    // The listener returns false, so the text view still receives every touch
                    // event for selection and link movement after the gesture detector has seen
                    // it.
                    textView.setOnTouchListener { v, event ->
                        gestureDetector.onTouchEvent(event)
                        false
                    }
                }
            } else {
                addMovementMethod = false
                setChangesToTextView(textView, fieldValue, datablockRecValues[position], false, false)
            }
            // Names are rendered as HTML but never made clickable.
            ZCFieldType.NAME -> {
                addMovementMethod = false
                setChangesToTextView(textView, fieldValue, datablockRecValues[position], false, true)
            }


            else -> {addMovementMethod = false; setChangesToTextView(textView, fieldValue, datablockRecValues[position], false, false)}
        }
        if (addMovementMethod) {
            textView.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }


    /**
     * Formula fields override htmlContent and are treated as HTML only when their display type is
     * "html". formattedVal must be non-null because of the !! below; setValueViewForText
     * guarantees this through emptyCheck.
     */
    private fun setChangesToTextView(textView: TextView, formattedVal: String?, datablockRecValues: ZCRecordValue, linkEnabled: Boolean, htmlContent: Boolean) {
        var changeNewLine = '\n'.toString()
        var break_tag = "<br />"
        var div_tag = "<div>"
        var end_tag = "</div>"
        var fieldValue = formattedVal
        var isHtml = htmlContent
        // Formula fields are rendered as HTML only when their display type is html
        if (datablockRecValues.field.type == ZCFieldType.FORMULA) {
            isHtml = "html".equals(datablockRecValues.field.getFormulaDisplayType())
        }
        if (isHtml) {
            // For HTML, newlines and <div> tags both become <br /> and </div> is dropped. For
            // example, "a\nb<div>c</div>" becomes "a<br />b<br />c".
            fieldValue = fieldValue!!.replace(changeNewLine.toRegex(), break_tag)
            fieldValue = fieldValue.replace(div_tag.toRegex(), break_tag)
            fieldValue = fieldValue.replace(end_tag.toRegex(), "")
        }

        // Same blank trimming as for labels. Only the non-HTML path displays the trimmed text; the
        // HTML path parses the full converted string.
        var startIndex = 0
        var endIndex = fieldValue!!.length - 1
        var startFound = false
        while (startIndex <= endIndex) {
            val index = if (!startFound) startIndex else endIndex
            val isSpace = fieldValue[index] <= ' '
            if (!startFound) {
                if (!isSpace) {
                    startFound = true
                } else {
                    startIndex++
                }
            } else {
                if (!isSpace) {
                    break
                } else {
                    endIndex--
                }
            }
        }
        val trimmedValue = fieldValue.subSequence(startIndex, endIndex + 1).toString()

        var set_text: CharSequence = trimmedValue
        if (isHtml) {
            set_text = Html.fromHtml(fieldValue)
        }
        val strBuilder = SpannableStringBuilder(set_text)
        val valuesOfText = set_text.toString()
        // Conditional formatting spans and link styling are applied to the builder, using text
        // extracted from what will actually be shown.
        ZCViewUtil.getPropertyAppliedSpannableStringBuilderForSummary(strBuilder, valuesOfText, datablockRecValues, false, activity, linkEnabled, getLinkColor(ZCBaseUtil.getThemeColor(activity)))
        textView.text = strBuilder
        textView.setLinksClickable(true)

        if (datablockRecValues.isTextColorApplied) {
            textView.setLinkTextColor(datablockRecValues.textColor)
        } else {
            val themeColor = ZCBaseUtil.getThemeColor(activity)
            textView.setLinkTextColor(getLinkColor(themeColor))
        }


        // Email links get an EmailSpan with an options menu. Links in every other type keep their
        // URL but are swapped for URLSpanNoUnderline.
        if (ZCFieldType.EMAIL == datablockRecValues.field.type) {
            setCustomEmailSpan(textView, datablockRecValues.displayValue)
        } else {
            stripUnderlines(textView)
        }

        textView.isFocusable = true
    }

    /**
     * Replaces each URLSpan over the same range with an EmailSpan. Its click shows the email
     * options for the record's display value rather than for the mailto href.
     */
    private fun setCustomEmailSpan(textView: TextView, displayValue: String?) {
        val spannable: Spannable = SpannableString(textView.getText())
        val URLSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (urlSpan in URLSpans) {
            val start = spannable.getSpanStart(urlSpan)
            val end = spannable.getSpanEnd(urlSpan)
            spannable.removeSpan(urlSpan)
            val emailSpan = EmailSpan(urlSpan.url, false)
            emailSpan.setOnClickListener(View.OnClickListener {
                ZCViewUtil.showEmailOnClickOptions(activity, textView, displayValue)
            })
            spannable.setSpan(emailSpan, start, end, 0)
        }
        textView.text = spannable
    }

    /**
     * Copies the current text into a new SpannableString and swaps each URLSpan for a
     * URLSpanNoUnderline with the same URL and range. The copy then replaces the view's text.
     */
    private fun stripUnderlines(textView: TextView) {
        val s: Spannable = SpannableString(textView.getText())
        val spans = s.getSpans(0, s.length, URLSpan::class.java)
        for (span in spans) {
            val start = s.getSpanStart(span)
            val end = s.getSpanEnd(span)
            s.removeSpan(span)
            val noUnderlineSpan = URLSpanNoUnderline(span.url, false)
            s.setSpan(noUnderlineSpan, start, end, 0)
        }
        textView.text = s
    }


    /**
     * Only the theme color theme_color_two is mapped to the material link color. Every other theme
     * color is returned unchanged.
     */
    fun getLinkColor(themeColor: Int): Int {
        var linkColor = themeColor
        if (themeColor == ContextCompat.getColor(activity, R.color.theme_color_two)) {
            linkColor = ContextCompat.getColor(activity, R.color.material_text_link_color)
        }
        return linkColor
    }



    /**
     * Runs on the UI thread. It reads the ZOHOUser from the activity intent extra "ZOHOUSER", and
     * the cast fails if that extra is absent. The URL is opened in a new window, passing
     * containerFrag along.
     */
    @Throws(ZCException::class)
    fun loadUrl(url_va: String?) {
        activity.runOnUiThread(Runnable {
            val Url = url_va
            val activityResultLauncher = null
            val user = activity.getIntent().getParcelableExtra<Parcelable>("ZOHOUSER") as ZOHOUser
            ZCBaseUtil.openUrl(Url, activity, containerFrag, user, ZCOpenUrl.WindowType.NEW_WINDOW, "", 27, activityResultLauncher)
        })
    }

    /**
     * Returns "" for null and for an empty string, and otherwise returns the input unchanged.
     */
    private fun emptyCheck(s: String?) : String {
        if(s == null || s.isEmpty())
            return ""
        return s
    }

}
