/*
 * Prepares how record fields look in the detail view of a ZML report. It picks which field types
 * are drawn by the summary column builder, turns subform and linked-lookup values into HTML, and
 * sets up clickable links and click handlers on TextViews by field type.
 * handleSetRecordValuesForField sends media, subform, rich-text, formula and AR fields to
 * ReportColumnLayoutBuilderForSummary, but only inside a TableLayout.
 * getModifiedTextPropertyForField sets formatterInfo.isDecodeData when it emits HTML.
 * applyFormattedText and setViewPropertiesForFieldView work as a pair: the first attaches spans to
 * the text, and the second gives the TextView the movement method that makes those spans respond.
 */
package com.zoho.creator.ui.report.base.layoutbuilder

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TableLayout
import android.widget.TextView

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCCell
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.DialogActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt.ellipsize
import com.zoho.creator.ui.report.base.EncryptedFieldValueSpan
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.base.detailview.ReportColumnLayoutBuilderForSummary

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class DetailViewZmlLayoutBuilder(context: Context, baseReport: ZCReport,
                                 properties: SubFormReportProperties?,
                                 actionHandler: ReportActionHandler, layoutBuilderHelper: LayoutBuilderHelper,
                                 recordItemLayoutBuilder: RecordItemLayoutBuilder) : AbstractZmlLayoutBuilder(context, baseReport, actionHandler, recordItemLayoutBuilder) {

    /**
     * The summary builder is given this instance, so it can call back into the overrides below
     * while it fills the views it is given.
     */
    private val reportColumnLayoutBuilderForSummary = ReportColumnLayoutBuilderForSummary(context, baseReport, properties, this, actionHandler, layoutBuilderHelper)

    /**
     * Returning true means the field's view was filled here. Returning false leaves the field to
     * the caller's default handling.
     */
    override fun handleSetRecordValuesForField(rootLayout: View, childView: View, datablock: ZCDatablock?, record: ZCRecord, recordValue: ZCRecordValue): Boolean {
        // Delegation only happens for table-based layouts; any other root falls through unhandled.
        if(rootLayout !is TableLayout) {
            return false
        }
        return when (recordValue.field.type) {
            ZCFieldType.AUDIO, ZCFieldType.VIDEO, ZCFieldType.IMAGE, ZCFieldType.SIGNATURE, ZCFieldType.FILE_UPLOAD -> {
                reportColumnLayoutBuilderForSummary.setRecordValuesForMediaField(childView,datablock,record,recordValue,null)
                true
            }

            ZCFieldType.SUB_FORM, ZCFieldType.RICH_TEXT, ZCFieldType.FORMULA -> {
                reportColumnLayoutBuilderForSummary.setRecordValuesForSubForm(childView, datablock, record, recordValue)
                true
            }

            ZCFieldType.AR_FIELD -> {
                reportColumnLayoutBuilderForSummary.setRecordValuesForARField(childView, datablock, record, recordValue)
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Only TextViews are touched; any other view passed in is left unchanged.
     */
    override fun applyFormattedText(view: View?, formattedText: SpannableStringBuilder, record: ZCRecord?, zcRecValue: ZCRecordValue, cell: ZCCell?, formatterInfo: FormatterInfo, info: FieldSpecificInfo?) {
        if(view is TextView) {
            // A field that reveals its value on click gets the encrypted span across the whole
            // text (0 to length). This happens when no field info is given or the info says the
            // value is not yet decrypted. Otherwise, formula output gets URL spans in the link
            // colour.
            if(zcRecValue.field.isShowDecryptedValueOnClick && (info == null || (info is EncryptedFieldInfo &&
                !(info as EncryptedFieldInfo).isDecryptedValue))) {
                formattedText.setSpan(EncryptedFieldValueSpan(context, baseReport, zcRecValue.field, record, view, true, actionHandler),0,formattedText.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (ZCFieldType.FORMULA == zcRecValue.field.type) {
                ZCViewUtil.setURLSpansForField(actionHandler,view,formattedText,zcRecValue.isUnderLine,ZCViewUtil.getURLLinkColor(context))
            }
        }
    }

    override fun getModifiedTextPropertyForField(toSet: String, recordValue: ZCRecordValue, formatterInfo: FormatterInfo): String {
        if(!recordValue.field.isLinkedLookup && recordValue.field.type != ZCFieldType.SUB_FORM) {
            if (recordValue.field.type == ZCFieldType.EMAIL && !toSet.contains("<a href")) {
                return "<a href=\"mailto:" + toSet + "\">" + toSet + "</a>"
            } else {
                return toSet
            }
        }
        // Linked lookups and subforms are rebuilt from their entry map, one HTML fragment per
        // entry. An empty map yields "".
        var subFormNewValueBuilder = StringBuilder()
        for(subFormValueEntry in recordValue.subformEntriesKeyValueList.entries) {
            var subFormHtmlData = subFormValueEntry.value
            subFormHtmlData = JSONParserKt.replaceURLForCreatorImage(subFormHtmlData)
            val images = Jsoup.parse(subFormHtmlData)
            val settings = Document.OutputSettings()
            // Pretty printing is off, so the serialized body keeps the original spacing instead of
            // getting newlines and indentation.
            settings.prettyPrint(false)
            images.outputSettings(settings)
            val imageTags = images.select("img")
            for (imageTag in imageTags) {
                var fileName: String? = null
                val source = imageTag.attr("src")
                if (ZOHOCreator.isCreatorExportUrl(source) || ZOHOCreator.isCreatorLiveUrl(source)) {
                    // The parameter string starts at the '?' itself, so
                    // "…/download?filepath=x.png" gives "?filepath=x.png". If there is no '?' or
                    // it is the last character, the whole URL is used.
                    var parameterPosition = source.indexOf('?')
                    if (parameterPosition == -1 || parameterPosition == source.length - 1) {
                        parameterPosition = 0
                    }
                    val parameterString = source.substring(parameterPosition)
                    fileName = ZCBaseUtil.getFileNameFromCreatorUrl(parameterString, "")
                } else if (source.startsWith("/")) {
                    // Relative image paths are resolved against the Creator server
                    val list = source.split("/".toRegex()).toTypedArray()
                    // The last path segment becomes the name, so "/files/abc/photo.png" gives
                    // "photo.png".
                    fileName = list[list.size - 1]
                    imageTag.attr("src", ZCURL.getCreatorServerURL() + source)
                }
                // Alt text is always set and cut to 24 characters. An existing alt is shortened,
                // otherwise the derived file name is used, otherwise the raw source.
                if (imageTag.hasAttr("alt")) {
                    imageTag.attr("alt", ellipsize(imageTag.attr("alt"), 24, TextUtils.TruncateAt.END))
                } else if (fileName != null) {
                    imageTag.attr("alt", ellipsize(fileName, 24, TextUtils.TruncateAt.END))
                } else {
                    imageTag.attr("alt", ellipsize(source, 24, TextUtils.TruncateAt.END))
                }
            }
            // Entries after the first are separated by a single space.
            if (!TextUtils.isEmpty(subFormNewValueBuilder.toString())) {
                subFormNewValueBuilder.append(" ")
            }
            subFormNewValueBuilder.append(images.body().html())
            // The flag is set only when at least one entry was emitted, so the caller decodes the
            // result as HTML.
            formatterInfo.isDecodeData = true
        }
        return subFormNewValueBuilder.toString()
    }

    override fun setViewPropertiesForFieldView(view: View?, toSet: String, recordValue: ZCRecordValue,
                                               formatterInfo: FormatterInfo,info: FieldSpecificInfo?) {
        if(view is TextView) {
            // An encrypted value that is not yet decrypted needs LinkMovementMethod so the span
            // from applyFormattedText can receive taps. The method is set only if another is in
            // place.
            if ((info == null || (info is EncryptedFieldInfo && !info.isDecryptedValue)) && recordValue.field.isEncryptedField) {
                if (view.movementMethod !is LinkMovementMethod) {
                    view.movementMethod = LinkMovementMethod.getInstance()
                }
                view.setLinksClickable(true)
            } else {
                when {
                    // Phone numbers become clickable only when the text already holds anchor
                    // markup. Linkify then adds the phone-number spans.
                    recordValue.field.type == ZCFieldType.PHONE_NUMBER -> {
                        if(toSet.contains("<a href=")) {
                            Linkify.addLinks(view, Linkify.PHONE_NUMBERS)
                            formatterInfo.isLink = true
                            view.setLinksClickable(true)
                            view.movementMethod = LinkMovementMethod.getInstance()
                        }
                    }

                    // The map opens only for non-empty text, when map linking is on and both
                    // coordinates are valid.
                    recordValue.field.type == ZCFieldType.ADDRESS -> {
                        if(toSet.isNotEmpty() && recordValue.field.isLinkToMapEnabled && ZCBaseUtil.isValidCoordinate(recordValue.latitude)
                            && ZCBaseUtil.isValidCoordinate(recordValue.longitude)) {
                            formatterInfo.isLink = true
                            view.setOnClickListener {
                                ZCViewUtil.openAddressInGoogleMap(context, "${recordValue.latitude}", "${recordValue.longitude}", recordValue.displayValue)
                            }
                        }
                    }

                    recordValue.field.type == ZCFieldType.EMAIL -> {
                        if(toSet.contains("<a href")) {
                            Linkify.addLinks(view, Linkify.EMAIL_ADDRESSES)
                            formatterInfo.isLink = true
                            view.setLinksClickable(true)
                            view.movementMethod = LinkMovementMethod.getInstance()
                        }
                    }

                    // The record value is stored under "choiceValue" before DialogActivity starts,
                    // and the activity is flagged as opened from the record summary.
                    recordValue.field.type == ZCFieldType.EXTERNAL_FIELD -> {
                        if(toSet.isNotEmpty()) {
                            formatterInfo.isLink = true
                            view.setOnClickListener {
                                val intent = Intent(context, DialogActivity::class.java)
                                intent.putExtra("ISFROMRECORDSUMMARY", true)
                                ZCBaseUtil.setUserObject("choiceValue", recordValue)
                                context.startActivity(intent)
                            }
                        }
                    }

                    // Only the first anchor's href is used. If it is missing or empty, the view
                    // gets no click handler.
                    recordValue.field.type == ZCFieldType.URL -> {
                        if(toSet.contains("href")) {
                            val document = Jsoup.parse(toSet)
                            val links = document.select("a").first()
                            val url: String = links?.attr("href") ?: ""
                            if(url.isNotEmpty()) {
                                formatterInfo.isLink = true
                                view.setOnClickListener {
                                    ZCViewUtil.loadUrl(actionHandler, url)
                                }
                            }
                        }
                    }

                }
            }
            // The theme link colour is applied to every TextView, whichever branch ran.
            view.setLinkTextColor(ZCBaseUtil.getThemeColor(context))
        }
    }
}
