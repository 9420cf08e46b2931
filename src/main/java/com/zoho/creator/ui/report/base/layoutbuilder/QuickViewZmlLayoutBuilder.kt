/*
 * Quick-view variant of the ZML layout builder. It does no per-field view setup, spans or
 * delegated rendering, and only rewrites text. For subform and linked-lookup values, each entry's
 * HTML has its img tags turned into anchor links labelled with a short file name. Entries are
 * joined with the field's choice delimiter, and formatterInfo.isDecodeData is set so the result is
 * treated as HTML.
 */
package com.zoho.creator.ui.report.base.layoutbuilder

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCCell
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt.ellipsize
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.actions.ReportActionHandler

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class QuickViewZmlLayoutBuilder(context: Context, baseReport: ZCReport,
                                actionHandler: ReportActionHandler, recordItemLayoutBuilder: RecordItemLayoutBuilder)
    : AbstractZmlLayoutBuilder(context, baseReport, actionHandler, recordItemLayoutBuilder) {

    /**
     * Left empty, so quick-view text gets no link handlers, movement methods or link colour.
     */
    override fun setViewPropertiesForFieldView(view: View?, toSet: String, recordValue: ZCRecordValue,
                                               formatterInfo: FormatterInfo,info: FieldSpecificInfo?) {

    }

    /**
     * Always false, so every field falls back to the caller's default rendering.
     */
    override fun handleSetRecordValuesForField(rootLayout: View, childView: View, datablock: ZCDatablock?, record: ZCRecord, recordValue: ZCRecordValue): Boolean {
        return false
    }

    override fun applyFormattedText(view: View?, formattedText: SpannableStringBuilder, record: ZCRecord?, zcRecValue: ZCRecordValue, cell: ZCCell?, formatterInfo: FormatterInfo, info: FieldSpecificInfo?) {

    }

    override fun getModifiedTextPropertyForField(toSet: String, recordValue: ZCRecordValue, formatterInfo: FormatterInfo): String {
        // Plain fields pass through untouched; unlike the detail view, emails are not wrapped in
        // mailto anchors.
        if(!recordValue.field.isLinkedLookup && recordValue.field.type != ZCFieldType.SUB_FORM) {
            return toSet
        }
        var subFormNewValueBuilder = StringBuilder()
        for(subFormValueEntry in recordValue.subformEntriesKeyValueList.entries) {
            var subFormHtmlData = subFormValueEntry.value
            subFormHtmlData = JSONParserKt.replaceURLForCreatorImage(subFormHtmlData)
            val images = Jsoup.parse(subFormHtmlData)
            val settings = Document.OutputSettings()
            settings.prettyPrint(false)
            images.outputSettings(settings)
            val imageTags = images.select("img")
            // Images are shown as links labelled with their file name
            imageTags.tagName("a")
            var fileName: String?
            for (imageTag in imageTags) {
                val source = imageTag.attr("src")
                if (ZOHOCreator.isCreatorExportUrl(source) || ZOHOCreator.isCreatorLiveUrl(source)) {
                    // Here the '?' is skipped, so "…/download?filepath=x.png" gives
                    // "filepath=x.png". If there is no '?' or it is the last character, the whole
                    // URL is used.
                    var parameterPosition = source.indexOf('?')
                    if (parameterPosition == -1 || parameterPosition == source.length - 1) {
                        parameterPosition = 0
                    } else {
                        parameterPosition++
                    }
                    val parameterString = source.substring(parameterPosition)
                    fileName = ZCBaseUtil.getFileNameFromCreatorUrl(parameterString, "")
                    // The link target keeps the original source URL.
                    imageTag.attr("href", source)
                } else if (source.startsWith("/")) {
                    // A relative path takes its last segment as the name, and its link gets the
                    // Creator server URL as a prefix.
                    fileName = source.split("/".toRegex()).toTypedArray()[source.split("/".toRegex()).toTypedArray().size - 1]
                    imageTag.attr("href", ZCURL.getCreatorServerURL() + source)
                } else {
                    // For any other source, the alt text serves as the name.
                    fileName = imageTag.attr("alt")
                    imageTag.attr("href", source)
                }
                // The label is cut to 16 characters and falls back to the source when no name was
                // found.
                if (fileName.isNullOrEmpty()) {
                    imageTag.text(ellipsize(source, 16, TextUtils.TruncateAt.END))
                } else {
                    imageTag.text(ellipsize(fileName, 16, TextUtils.TruncateAt.END))
                }
            }
            // Attributes that only apply to images are dropped now that the elements are anchors.
            imageTags.removeAttr("border")
            imageTags.removeAttr("src")
            if (!TextUtils.isEmpty(subFormNewValueBuilder.toString())) {
                // A newline delimiter becomes "<br/>" because the output is HTML, so two entries A
                // and B give "A<br/>B". Other delimiters are appended as they are.
                val delimiter = recordValue.field.choiceDelimiter
                if ("\n" == delimiter) {
                    subFormNewValueBuilder.append("<br/>")
                } else if (", " == delimiter) {
                    subFormNewValueBuilder.append(", ")
                } else {
                    subFormNewValueBuilder.append(delimiter)
                }
            }
            subFormNewValueBuilder.append(images.body().html())
            formatterInfo.isDecodeData = true
        }
        return subFormNewValueBuilder.toString()
    }
}
