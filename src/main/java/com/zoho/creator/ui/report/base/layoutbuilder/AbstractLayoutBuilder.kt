/*
 * Turns a record's field values into styled SpannableStringBuilder text for report layouts.
 * getValueToSetFromRecordValue expands ${field} placeholders in a template and sends each value
 * through setTextProperty. setTextProperty adjusts the raw display value by field type, lets the
 * subclass rewrite the text and configure the view, and then getFormattedText trims it, optionally
 * parses it as HTML, and layers size, colour, typeface, decoration, background and link spans. The
 * three abstract hooks run in a fixed order for each value: the first two only for a non-null
 * display value, and applyFormattedText only for non-empty text. A fresh FormatterInfo per value
 * carries the flags those steps share.
 */
package com.zoho.creator.ui.report.base.layoutbuilder

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCCell
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.GlideImageGetter
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.report.base.CustomTypefaceSpan
import com.zoho.creator.ui.report.base.EmailSpan
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.layoutbuilder.AbstractZmlLayoutBuilder.FieldSpecificInfo
import com.zoho.creator.ui.report.base.layoutbuilder.AbstractZmlLayoutBuilder.FormatterInfo
import com.zoho.creator.ui.report.base.utils.URLSpanNoUnderline

import info.degois.damien.android.CustomFontHtml.CustomHtml

import net.nightwhistler.htmlspanner.HtmlSpanner

/**
 * context supplies resources, the theme link colour and typefaces; baseReport supplies the
 * application passed to the Glide image getters used when HTML values are decoded.
 */
abstract class AbstractLayoutBuilder
    (
    protected val context: Context,
    protected val baseReport: ZCReport,
    protected val actionHandler: ReportActionHandler
) {
    var runAsyncTaskSerially = false

    // Tries the record's map first; if the map is null or lacks the key, it scans values in order
    // and returns the first whose field name matches exactly, or null when none does.
    protected fun getRecordValueFromFieldName(fieldName: String, zcRecord: ZCRecord): ZCRecordValue? {
        var zcRecordValue = zcRecord.recordValueMap?.get(fieldName)
        if (zcRecordValue == null) {
            var i = 0
            val size = zcRecord.values.size
            while (i < size) {
                if (fieldName == zcRecord.values[i].field.fieldName) {
                    zcRecordValue = zcRecord.values[i]
                    break
                }
                i++
            }
        }
        return zcRecordValue
    }

    // A value counts as non-empty when its display value still has text after Html.fromHtml strips
    // the markup. External fields are stripped twice, so entity-escaped markup such as
    // "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>" and then "x".
    private fun isRecordValueNotEmpty(zcRecVlaue : ZCRecordValue?) : Boolean {
        if (zcRecVlaue == null) {
            return false
        }
        val field = zcRecVlaue.field

        var displayValue = Html.fromHtml(zcRecVlaue.displayValue).toString()
        if(field.type == ZCFieldType.EXTERNAL_FIELD)
            displayValue = Html.fromHtml(displayValue).toString()

        if (displayValue.isNotEmpty())
            return true
        return false
    }

    // Builds text from a template such as "${a} - ${b}", appending each field's formatted value.
    // Literal text before a placeholder is added only when an earlier value was non-empty and this
    // one is too, so separators collapse around empty values. With a="X" and b="Y" the result is
    // "X - Y"; with a empty it is "Y"; with b empty it is "X". Text before the first placeholder
    // and after the last one is never added, and a placeholder naming no field in the record is
    // skipped together with its leading text.
    fun getValueToSetFromRecordValue(string: String?, zcRecord: ZCRecord?, view: View): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder("")
        if (string == null || string.isEmpty() || zcRecord == null) {
            return spannableStringBuilder
        }
        var formulaStartCharIndex = 0
        // Despite its name, this becomes true once a non-empty value has been seen, and it then
        // enables appending of separator text.
        var isAllEmpty = false
        while (true) {
            val indexOfDollarCharacter = string.indexOf("\${", formulaStartCharIndex)
            if (indexOfDollarCharacter == -1) {
                return spannableStringBuilder
            }
            // The closing brace is searched from the "$" position; an unterminated placeholder
            // ends the loop and returns what has been built so far.
            val gridIndexOftheExpression = string.indexOf('}', indexOfDollarCharacter)
            if (gridIndexOftheExpression == -1) {
                return spannableStringBuilder
            }
            // Takes the name between "${" and "}": for "${Name}" at index 0, substring(2, 6) gives
            // "Name".
            val fieldName = string.substring(indexOfDollarCharacter + 2, gridIndexOftheExpression)
            val recordValueFromFieldName = getRecordValueFromFieldName(fieldName, zcRecord)
            if (recordValueFromFieldName != null) {
                if (isAllEmpty && isRecordValueNotEmpty(recordValueFromFieldName)) {
                    if (string.substring(formulaStartCharIndex, indexOfDollarCharacter).isNotEmpty())
                        spannableStringBuilder.append(string.substring(formulaStartCharIndex, indexOfDollarCharacter))
                }
                if (!isAllEmpty && isRecordValueNotEmpty(recordValueFromFieldName)) {
                    isAllEmpty = true
                }
                // No cell or FieldSpecificInfo is passed, so the cell-based font size, opacity and
                // font style branches in getFormattedText are skipped for template values.
                val textProperty = setTextProperty(zcRecord, recordValueFromFieldName, null, view, null)
                spannableStringBuilder.append(textProperty)
            }
            // Scanning resumes just past the closing brace, so the next iteration finds the
            // following placeholder.
            formulaStartCharIndex = gridIndexOftheExpression
            formulaStartCharIndex++
        }
    }

    /**
     * set the text properties for the given record value specified
     *
     * @param zcRecord current record for which the field value is to be applied
     * @param zcRecValue current record value
     * @return formatted text to be set to the end user [SpannableStringBuilder]
     */
    fun setTextProperty(zcRecord: ZCRecord, zcRecValue: ZCRecordValue,
                        cell : ZCCell?, view : View?,
                        fieldSpecificInfo : FieldSpecificInfo?): SpannableStringBuilder {
        var displayValue: String? = zcRecValue.displayValue
        val formatterInfo = FormatterInfo()
        // The theme colour is used for links and, in QuickViewZmlLayoutBuilder, for fields that
        // show decrypted values on click.
        formatterInfo.linkColor = ZCBaseUtil.getThemeColor(context)
        val fieldType = zcRecValue.field.type
        // External field values are decoded once here and, because isDecodeData is set, parsed as
        // HTML again in getFormattedText.
        if (fieldType == ZCFieldType.EXTERNAL_FIELD) {
            displayValue = Html.fromHtml(displayValue).toString()
            formatterInfo.isDecodeData = true
        } else if (fieldType == ZCFieldType.RICH_TEXT
            || fieldType == ZCFieldType.PHONE_NUMBER
            || fieldType == ZCFieldType.EMAIL
            || fieldType == ZCFieldType.URL
            || fieldType == ZCFieldType.ADDRESS
            || fieldType == ZCFieldType.NAME) {
            // Values of these types are treated as HTML, and any link spans produced by parsing
            // are handled at the end of getFormattedText.
            formatterInfo.isDecodeData = true
        } else if (fieldType == ZCFieldType.FORMULA) {
            // Formula values are parsed as HTML only when their display type is exactly "html".
            formatterInfo.isDecodeData = "html" == zcRecValue.field.getFormulaDisplayType()
        } else if (fieldType == ZCFieldType.CURRENCY) {
            val currencySymbol = zcRecValue.field.getCurrencySymbol()
            // Encrypted values may already carry the currency symbol
            if (!currencySymbol.isNullOrEmpty() && !displayValue.isNullOrEmpty()
                && (!zcRecValue.field.isEncryptedField || !displayValue.contains(currencySymbol))) {
                // Prefixes the symbol and a space, so "$" and "10.00" give "$ 10.00"; this is
                // skipped when either part is null or empty.
                displayValue = "$currencySymbol $displayValue"
            }
        } else if (ZCFieldType.isMediaField(fieldType) && displayValue != null) {
            // a file is shown by its name
            displayValue = ZCBaseUtilKt.getFileDisplayName(displayValue)
        }
        // With a null display value neither hook runs, and getFormattedText returns an empty
        // builder without calling applyFormattedText.
        if (displayValue != null) {
            displayValue = getModifiedTextPropertyForField(displayValue, zcRecValue, formatterInfo)
            setViewPropertiesForFieldView(view, displayValue, zcRecValue, formatterInfo, fieldSpecificInfo)
        }
        return getFormattedText(view, displayValue, zcRecord, zcRecValue, cell, formatterInfo, fieldSpecificInfo)
    }

    // Receives the text after the field-type adjustments above and returns the text that replaces
    // it. FormatterInfo flags read later, such as isLink and isEmailSpan, are never set in this
    // class, so they can only change here, in the next hook, or in FormatterInfo itself.
    abstract protected fun getModifiedTextPropertyForField( text: String, zcRecValue: ZCRecordValue,
                                        formatterInfo: FormatterInfo): String

    // Called after the text has been rewritten and before any span is built; view may be null when
    // the caller passes none.
    abstract protected fun setViewPropertiesForFieldView(view: View?,
                                                         text: String, zcRecValue: ZCRecordValue,
                                                         formatterInfo: FormatterInfo,
                                                         fieldSpecificInfo: FieldSpecificInfo?)

    // Returns an empty builder for null or empty text. Otherwise every span below runs from 0 to
    // the length of the trimmed or parsed text, and the result is then handed to
    // applyFormattedText.
    private fun getFormattedText(view: View?,
                                  text: String?, zcRecord: ZCRecord?, zcRecValue: ZCRecordValue,
                                  cell : ZCCell?, formatterInfo: FormatterInfo,
                                 fieldSpecificInfo: FieldSpecificInfo?): SpannableStringBuilder {
        if (text == null || text.isEmpty()) {
            return SpannableStringBuilder("")
        }
        var trimedText: CharSequence
        var startIndex = 0
        var endIndex = text.length -1
        var isValueFound = false

        // Trims characters at or below ' ' from both ends: for "  ab \n", startIndex stops at 2
        // and endIndex at 3, giving "ab". Text made only of such characters leaves startIndex past
        // endIndex, so the result is empty.
        while (startIndex <= endIndex) {
            val reference = if (!isValueFound) startIndex else endIndex
            val currentChar = text[reference] <= ' '

            if (!isValueFound) {
                if (!currentChar)
                    isValueFound = true
                else
                    startIndex++
            } else {
                if (!currentChar) {
                    break
                }
                endIndex--
            }
        }
        // The HTML parsing below reads the untrimmed text, so the trimmed string is kept only when
        // no decoding takes place.
        trimedText = text.subSequence(startIndex, endIndex + 1).toString()

        if (formatterInfo.isDecodeData) {

            // Subform values loaded into a TextView go through CustomHtml with a Glide image
            // getter so that embedded images load into that view; any other view gets plain
            // Html.fromHtml with no image loading.
            if(zcRecValue.field.type == ZCFieldType.SUB_FORM) {
                if (view is TextView) {
                    val maximumDim = 200
                    val glideImageGetter : GlideImageGetter = GlideImageGetter(context, view, baseReport.zcApp)
                    glideImageGetter.setMaxSize(maximumDim)
                    trimedText = CustomHtml.fromHtml(text, Html.FROM_HTML_MODE_COMPACT, null,glideImageGetter, null)

                } else {
                    trimedText = Html.fromHtml(text)
                }
            } else {
                val maximumDim = 200
                // This cast requires view to be a non-null TextView; any other view or null throws
                // here for every decoded type other than subform.
                val glideImageGetterInvt : GlideImageGetter = GlideImageGetter(context, view as TextView, baseReport.zcApp)
                glideImageGetterInvt.setMaxSize(maximumDim)

                val htmlSpannerInvt : HtmlSpanner = HtmlSpanner(glideImageGetterInvt)
                trimedText = htmlSpannerInvt.fromHtml(text)
            }
        }

        val finalText : SpannableStringBuilder = SpannableStringBuilder(trimedText)

        // An explicit size on the record value wins over the cell's size: "16px" and "14px" map to
        // their dimens, and any other non-empty value maps to the twelve dimen.
        if (zcRecValue.fontSize != "") {
            val fontSize = zcRecValue.fontSize
            if(fontSize == "16px") {
                val res = context.resources
                val fontSize = res.getDimension(R.dimen.sixteen_font_size).toInt()

                val sizeSpan = AbsoluteSizeSpan(fontSize)
                finalText.setSpan(sizeSpan,
                    0,
                    trimedText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            } else if(fontSize == "14px") {
                val res = context.resources
                val fontSize = res.getDimension(R.dimen.fourteen_font_size).toInt()

                val sizeSpan = AbsoluteSizeSpan(fontSize)
                finalText.setSpan(sizeSpan,
                    0,
                    trimedText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            } else {
                val res = context.resources
                val fontSize = res.getDimension(R.dimen.twelve_font_size).toInt()

                val sizeSpan = AbsoluteSizeSpan(fontSize)
                finalText.setSpan(sizeSpan,
                    0,
                    trimedText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

        } else {
            // Without a value size, the cell's fontSize selects the dimen: 2 maps to fifteen, 1 to
            // seventeen, and anything else to thirteen. With no cell, no size span is added.
            if(cell != null) {
                when (cell.fontSize) {
                    2 -> {
                        val res = context.resources
                        val fontSize = res.getDimension(R.dimen.fifteen_font_size).toInt()

                        val sizeSpan = AbsoluteSizeSpan(fontSize)
                        finalText.setSpan(sizeSpan,
                            0,
                            trimedText.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    1 -> {
                        val res = context.resources
                        val fontSize = res.getDimension(R.dimen.seventeen_font_size).toInt()

                        val sizeSpan = AbsoluteSizeSpan(fontSize)
                        finalText.setSpan(sizeSpan,
                                0,
                                trimedText.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    else -> { val res = context.resources
                        val fontSize = res.getDimension(R.dimen.thirteen_font_size).toInt()

                        val sizeSpan = AbsoluteSizeSpan(fontSize)
                        finalText.setSpan(sizeSpan,
                                0,
                                trimedText.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        // Colour priority: link colour for links without their own text colour, then link colour
        // for decrypt-on-click fields in the quick view, then the value's own text colour, and
        // finally a cell-based opacity colour. With no cell, the last case adds no colour span.
        if((formatterInfo.isLink && !zcRecValue.isTextColorApplied))
        {
            finalText.setSpan(ForegroundColorSpan(formatterInfo.linkColor),
                0,
                trimedText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        } else if((this is QuickViewZmlLayoutBuilder) && (zcRecValue.field.isShowDecryptedValueOnClick)){
            finalText.setSpan(ForegroundColorSpan(formatterInfo.linkColor),
                    0,
                    trimedText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        } else if (zcRecValue.isTextColorApplied){
            finalText.setSpan(ForegroundColorSpan(zcRecValue.textColor),
                0,
                trimedText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        } else {
            if(cell != null) {

                // This fixed colour is kept when the cell has no opacity; any opacity other than
                // "dark" or "medium" uses the light colour.
                var foregroundSpan : ForegroundColorSpan = ForegroundColorSpan(Color.parseColor("#717984"))

                if(cell.opacity != null ) {
                    val opacity = cell.opacity

                    foregroundSpan = if(opacity == "dark") {
                        ForegroundColorSpan(context.resources.getColor(R.color.opacity_dark))
                    } else if(opacity == "medium") {
                        ForegroundColorSpan(context.resources.getColor(R.color.opacity_medium))
                    } else {
                        ForegroundColorSpan(context.resources.getColor(R.color.opacity_light))
                    }

                }

                finalText.setSpan(foregroundSpan, 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        val typefaceManager =TypefaceManager.getInstance()
        // The value's bold and italic flags override the cell's style. With neither flag set, cell
        // "bold" gives bold and every other style gives normal; with no cell, no typeface span is
        // added.
        if (zcRecValue.isBold && zcRecValue.isItalic) {
            finalText.setSpan(
                CustomTypefaceSpan(ZCCustomTextStyle.BOLD_ITALIC.getName(),
                    typefaceManager.getTypeface(context, ZCCustomTextStyle.BOLD_ITALIC)), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (zcRecValue.isBold) {
            finalText.setSpan(
                CustomTypefaceSpan(ZCCustomTextStyle.BOLD.getName(),
                    typefaceManager.getTypeface(context, ZCCustomTextStyle.BOLD)), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (zcRecValue.isItalic) {
            finalText.setSpan(
                CustomTypefaceSpan(ZCCustomTextStyle.ITALIC.getName(),
                    typefaceManager.getTypeface(context, ZCCustomTextStyle.ITALIC)), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            if(cell != null) {
                when (cell.fontStyle) {
                    "regular" ->
                        finalText.setSpan(
                            CustomTypefaceSpan(ZCCustomTextStyle.NORMAL.getName(),
                                typefaceManager.getTypeface(context, ZCCustomTextStyle.NORMAL)), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    "bold" ->
                        finalText.setSpan(
                            CustomTypefaceSpan(ZCCustomTextStyle.BOLD.getName(),
                                typefaceManager.getTypeface(context, ZCCustomTextStyle.BOLD)), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    else ->
                        finalText.setSpan(
                            CustomTypefaceSpan(ZCCustomTextStyle.NORMAL.getName(),
                                typefaceManager.getTypeface(context, ZCCustomTextStyle.NORMAL)), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                }
            }
        }

        //UnderLine and strikeThrough should handle independent as well as in combination
        if (zcRecValue.isUnderLine && zcRecValue.isLineThrough) {
            finalText.setSpan(StrikethroughSpan(), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            finalText.setSpan(UnderlineSpan(), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (zcRecValue.isUnderLine) {
            finalText.setSpan(UnderlineSpan(), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (zcRecValue.isLineThrough) {
            finalText.setSpan(StrikethroughSpan(), 0, trimedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // A background span is added only when the text has none yet, for example none coming from
        // parsed HTML.
        val backGroundColorCheck = finalText.getSpans(0, finalText.length, BackgroundColorSpan::class.java)

        if(backGroundColorCheck.isEmpty()) {

            // A non-transparent background gets one padding space on each side, and its span
            // covers the text plus those two characters so the colour extends past the glyphs.
            if (zcRecValue.bgColor != Color.parseColor("#00000000")) {
                finalText.insert(0, " ");
                finalText.append(" ");
                finalText.setSpan(BackgroundColorSpan(zcRecValue.bgColor),
                        0,
                        (trimedText.length + 2),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            } else {
                finalText.setSpan(BackgroundColorSpan(zcRecValue.bgColor),
                        0,
                        trimedText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        val isEmailType : Boolean = ZCFieldType.EMAIL == zcRecValue.field.type

        // URL spans from parsed HTML are replaced over the same range, unless the value is
        // underlined and has no explicit text colour, in which case they are kept as they are.
        if(!zcRecValue.isUnderLine || zcRecValue.isTextColorApplied) {
            val spans = finalText.getSpans(0, finalText.length, URLSpan::class.java)
            for (span in spans) {
                val start = finalText.getSpanStart(span)
                val end = finalText.getSpanEnd(span)
                finalText.removeSpan(span)

                //email type changes
                if (isEmailType && formatterInfo.isEmailSpan) {
                    //for email specific spans
                    val emailSpan = EmailSpan(span.url, zcRecValue.isUnderLine)
                    // The click shows the email options for the raw display value, not for the
                    // formatted text.
                    emailSpan.setOnClickListener {
                        ZCViewUtil.showEmailOnClickOptions(context, view, zcRecValue.displayValue)
                    }
                    finalText.setSpan(emailSpan, start, end, 0)

                } else {
                    //normal spans
                    val span = URLSpanNoUnderline(span.url, zcRecValue.isUnderLine)
                    finalText.setSpan(span, start, end, 0);
                }
            }
        }
        // The subclass decides how the finished text reaches the view. The same builder is
        // returned afterwards, so any change the hook makes to it is also visible to callers.
        applyFormattedText(view, finalText, zcRecord, zcRecValue, cell, formatterInfo, fieldSpecificInfo)

        return finalText
    }

    /**
     * Function to Identify what type of View the call this should be different in both.
     *
     * @param view current view
     * @param spannableStringBuilder formatted text to be set to the UI
     * @param zcRecord current record
     * @param zcRecValue current record value
     * @param cell : cell to which the field is to be applied
     * @param formatterInfo [FormatterInfo] applied for the Field Value
     * @param fieldSpecificInfo [FieldSpecificInfo] additional info about the field
     */
    abstract protected fun applyFormattedText(view: View?, spannableStringBuilder: SpannableStringBuilder,
                                              zcRecord: ZCRecord?, zcRecValue: ZCRecordValue,
                                              cell : ZCCell?, formatterInfo: FormatterInfo,
                                              fieldSpecificInfo: FieldSpecificInfo?)
}
