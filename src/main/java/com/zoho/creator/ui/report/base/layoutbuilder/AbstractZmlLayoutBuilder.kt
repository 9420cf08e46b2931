/*
 * Binds the values of a ZCRecord into the views of a custom (ZML) record item layout.
 * getRecordItemLayout gets the item view from the RecordItemLayoutBuilder. When that root view
 * carries a list of field names, it caches a map from each name to the child view found by that
 * tag. setRecordValuesForViews later reads that cached map, so it needs a root that has already
 * been through buildViews. Image-like holders are offered first to the subclass hook, then filled
 * from an AR thumbnail, the bitmap memory cache, a direct Glide load or a LOAD_IMAGE action, while
 * TextViews receive formatted text.
 */
package com.zoho.creator.ui.report.base.layoutbuilder

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.Target
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.BackgroundImageTarget
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.LoadImageUIActionInfo
import com.zoho.creator.zml.android.ui.ZMLElementLayout
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Subclasses only have to supply handleSetRecordValuesForField, and the shared
 * recordItemLayoutBuilder decides which item view is inflated and bound.
 */
abstract class AbstractZmlLayoutBuilder(context: Context, baseReport: ZCReport, actionHandler: ReportActionHandler, private val recordItemLayoutBuilder: RecordItemLayoutBuilder) : AbstractLayoutBuilder(context, baseReport, actionHandler) {

    open class FieldSpecificInfo

    /**
     * The flag is a val set to false, so every instance reports a value that is not decrypted.
     */
    class EncryptedFieldInfo : FieldSpecificInfo() {
        val isDecryptedValue: Boolean = false
    }

    /**
     * Only isEmailSpan is fixed, at false. The other options are mutable, and the link colour
     * defaults to black.
     */
    class FormatterInfo {
        var isDecodeData = false
        var isLink = false
        val isEmailSpan = false
        var linkColor = Color.BLACK
    }

    /**
     * Builds the name-to-view map at most once per view, because an existing view_holder_map_tag
     * is left untouched. For example, "${Name}--zmlparser--${Photo}" yields two keys. A name that
     * findViewWithTag cannot resolve is still stored, with a null view.
     */
    private fun createHashMapIfRequired(viewOfCustomLayout: View) {
        if (viewOfCustomLayout.getTag(R.id.view_holder_map_tag) == null) {
            val hashMap = HashMap<String, View?>()
            // Repeated names in the list collapse into a single map key, because each lookup
            // overwrites the last.
            val fieldNamesArr = (viewOfCustomLayout.getTag(R.id.field_names_list_tag) as String).split("--zmlparser--".toRegex()).toTypedArray()
            for (fieldName in fieldNamesArr) {
                hashMap[fieldName] = viewOfCustomLayout.findViewWithTag(fieldName)
            }
            viewOfCustomLayout.setTag(R.id.view_holder_map_tag, hashMap)
        }
    }

    /**
     * Takes the text between the first "${" and the first "}", so "${Photo}" resolves the field
     * "Photo". Callers in this class only pass tags already known to start with "${".
     */
    protected fun getRecordValueFromFieldNameTag(fieldNamesTag: String, zcRecord: ZCRecord): ZCRecordValue? {
        // Tag has the form ${fieldName}
        val fieldName = fieldNamesTag.substring(fieldNamesTag.indexOf("\${") + 2, fieldNamesTag.indexOf("}"))
        return getRecordValueFromFieldName(fieldName, zcRecord)
    }

    /**
     * Each call asks the builder for an item view and prepares its field map, so the returned view
     * is ready for setRecordValuesForViews.
     */
    fun getRecordItemLayout(): View {
        val itemLayout = recordItemLayoutBuilder.getItemLayout()
        buildViews(itemLayout)
        return itemLayout
    }

    /**
     * Roots that are not ViewGroups, or that have no field-name list, are returned without a map.
     */
    private fun buildViews(viewOfCustomLayout: View?) {
        if (viewOfCustomLayout is ViewGroup) {
            if (viewOfCustomLayout.getTag(R.id.field_names_list_tag) != null) {
                createHashMapIfRequired(viewOfCustomLayout)
            }
        }
    }

    /**
     * Only a ViewGroup with a field-name list is bound; any other view is ignored. The datablock
     * and report are read only when building related-datablock download info for images.
     */
    fun setRecordValuesForViews(nextChild: View, zcRecord: ZCRecord, datablock: ZCDatablock?, report: ZCReport?) {

        if (nextChild is ViewGroup) {
            if (nextChild.getTag(R.id.field_names_list_tag) != null) {
                // This unchecked cast relies on the map stored by createHashMapIfRequired for this
                // same view.
                val nameViewMap = nextChild.getTag(R.id.view_holder_map_tag) as HashMap<String, View?>
                val entriesIte = nameViewMap.entries.iterator()
                while (entriesIte.hasNext()) {
                    val entry = entriesIte.next()
                    // Names whose view was not found map to null and are skipped.
                    val viewHolder = entry.value ?: continue

                    // The field expression comes from the holder's own field_names_tag, not from
                    // the map key.
                    val fieldName = viewHolder.getTag(R.id.field_names_tag).toString()

                    // Only image-capable containers bound to a "${...}" expression take the image
                    // path. Everything else falls through to text binding.
                    if ((viewHolder is ImageView || viewHolder is ZMLElementLayout || viewHolder is FrameLayout || viewHolder is LinearLayout) && fieldName.startsWith("\${")) {

                        val reportValue = getRecordValueFromFieldNameTag(fieldName, zcRecord)
                        // A field missing from the record leaves the view's previous content in
                        // place.
                        if (reportValue == null) {
                            continue
                        }
                        // The subclass gets the first chance. Returning true skips all default
                        // image handling for this holder.
                        val isHandled = handleSetRecordValuesForField(nextChild, viewHolder, datablock, zcRecord, reportValue)

                        if (isHandled) {
                            continue
                        }

                        // AR fields show a model thumbnail instead of treating the display value
                        // as an image URL.
                        if (reportValue.field.type == ZCFieldType.AR_FIELD) {
                            loadThumbnailForARField(viewHolder, datablock, zcRecord, reportValue)
                            continue
                        }

                        // The display value serves as the image URL. A null value becomes empty,
                        // which later selects the placeholder.
                        var imageURL = reportValue.displayValue ?: ""

                        // The cache is keyed by the URL string, so an identical URL reuses the
                        // bitmap without a new load.
                        val layoutBgBitmap = ZCReportUIUtil.getBitmapFromMemCache(imageURL)
                        val imgView: ImageView?
                        imgView = if (viewHolder is FrameLayout) {
                            viewHolder.getChildAt(0) as ImageView
                        } else if (viewHolder is ImageView) {
                            viewHolder
                        } else {
                            null
                        }

                        // On a cache hit the bitmap goes into the ImageView if there is one;
                        // otherwise it becomes the background of a LinearLayout or
                        // ZMLElementLayout.
                        if (layoutBgBitmap != null) {
                            if (imgView != null) {
                                imgView.setImageBitmap(layoutBgBitmap)
                            } else if (viewHolder is LinearLayout || viewHolder is ZMLElementLayout) {
                                viewHolder.background = BitmapDrawable(context.resources, layoutBgBitmap)
                            }
                        } else if (viewHolder is LinearLayout || viewHolder is ZMLElementLayout || imgView != null) {
                            // An empty URL goes to the placeholder branch below instead of
                            // starting a load.
                            if (imageURL.isNotEmpty() && reportValue.displayValue != null) {
                                if (imgView != null) {
                                    imgView.setTag(R.id.imgview_customlayout_tag, "customlayout")
                                } else {
                                    (viewHolder as? LinearLayout)?.setTag(R.id.imgview_customlayout_tag, "customlayout")
                                }
                                // ImageViews tagged with customscreen_view_tag are loaded straight
                                // through Glide. Before loading, the URL is percent-decoded and
                                // the ${authtoken} placeholder is replaced with the current user's
                                // token.
                                if (imgView != null && imgView.getTag(R.id.customscreen_view_tag) != null) {
                                    try {
                                        // URL decoding turns escapes back into characters, for
                                        // example "a%20b" into "a b", and "+" into a space.
                                        imageURL = URLDecoder.decode(imageURL, "UTF-8")
                                        try {
                                            if (imageURL.contains("\${authtoken}")) {
                                                // If fetching the user throws ZCException, it is
                                                // logged and the URL keeps its decoded but
                                                // unreplaced form.
                                                val zcUser = ZOHOCreator.getZohoUser(true)!!
                                                imageURL = imageURL.replace("\${authtoken}", zcUser.authToken!!)
                                            }
                                        } catch (e: UnsupportedEncodingException) {
                                            Log.e("Abstract Layout Builder", e.toString())
                                        } catch (e: ZCException) {
                                            Log.e("Abstract Layout Builder", e.toString())
                                        }

                                    } catch (e: UnsupportedEncodingException) {
                                        Log.e("Abstract Layout Builder", e.toString())
                                    } catch (e: ZCException) {
                                        Log.e("Abstract Layout Builder", e.toString())
                                    }

                                    ZCBaseUtilKt.getGlideRequestManager(context).load(imageURL).into(imgView)
                                } else {
                                    // When the datablock's blockType is 2, the holder records the
                                    // datablock view ID, the base record ID and a qualified field
                                    // name. For example, base form "Orders" and field "Photo" give
                                    // "Orders.Photo".
                                    var imageDownloaderTaskHolder: ZCBaseUtil.MCImageDownloaderTaskHolder? = null
                                    if (datablock != null && report != null) {
                                        if (datablock.blockType == 2) {
                                            imageDownloaderTaskHolder = ZCBaseUtil.MCImageDownloaderTaskHolder()
                                            imageDownloaderTaskHolder.viewIDOfRelatedDataBlock = datablock.viewID
                                            imageDownloaderTaskHolder.imageFieldNameInRelatedDatablock = report.baseFormLinkName + "." + reportValue.field.fieldName
                                            imageDownloaderTaskHolder.baseRecordId = report.baseRecordIdForRelatedDataBlockCase
                                        }
                                    }
                                    val loadImageInfo: LoadImageUIActionInfo
                                    // The load targets the ImageView when one exists; otherwise
                                    // the layout holder itself receives the image.
                                    if (imgView != null) {
                                        loadImageInfo = LoadImageUIActionInfo(imageURL, imgView, zcRecord.recordId, reportValue, null, null, imageDownloaderTaskHolder, 0)
                                    } else {
                                        loadImageInfo = LoadImageUIActionInfo(imageURL, viewHolder, zcRecord.recordId, reportValue, null, null, imageDownloaderTaskHolder, 0)
                                    }
                                    // The actual download and display are delegated to the action
                                    // handler through a LOAD_IMAGE action.
                                    actionHandler.executeAction(ReportUIAction.LOAD_IMAGE, loadImageInfo)
                                }
                            } else {
                                // With no usable URL, the placeholder drawable replaces any image
                                // left from an earlier record.
                                if (imgView != null) {
                                    imgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_imageplaceholder))
                                } else if (viewHolder is LinearLayout || viewHolder is ZMLElementLayout) {
                                    ZCBaseUtil.setBackgroundDrawable(viewHolder, ContextCompat.getDrawable(context, R.drawable.ic_imageplaceholder))
                                }
                            }
                        }
                    } else {
                        // Text comes from the inherited getValueToSetFromRecordValue. Only
                        // TextView holders receive it, with the link colour taken from ZCViewUtil.
                        val viewValue = getValueToSetFromRecordValue(fieldName, zcRecord, viewHolder)
                        if (viewHolder is TextView) {
                            viewHolder.text = viewValue
                            viewHolder.setLinkTextColor(ZCViewUtil.getLinkColor(context))
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows the thumbnail of the record's first AR model, if any, as the holder's image.
     */
    private fun loadThumbnailForARField(viewHolder: View, clickedDatablock: ZCDatablock?, record: ZCRecord, reportValue: ZCRecordValue) {
        if (ZCFieldType.AR_FIELD == reportValue.field.type) {
            val arModel = reportValue.arModels?.getOrNull(0)
            val glideUrl = if (arModel != null) {
                val url = ZOHOCreatorReportUtil.getARModelThumbnailDownloadUrl(baseReport, record.recordId, reportValue.field, arModel)
                url?.let { ZCBaseUtilKt.getGlideUrl(it) }
            } else {
                ZCBaseUtilKt.getGlideUrl("", null)
            }
            // The BackgroundImageTarget is cached on the view's tag, so rebinding the same view
            // reuses one target. Glide then replaces that target's earlier request.
            val customImageTarget: BackgroundImageTarget = if (viewHolder.getTag(R.id.image_custom_target) is BackgroundImageTarget) {
                viewHolder.getTag(R.id.image_custom_target) as BackgroundImageTarget
            } else {
                val imageTarget = BackgroundImageTarget(viewHolder, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                viewHolder.setTag(R.id.image_custom_target, imageTarget)
                imageTarget
            }
            // If the load fails, the placeholder drawable is shown.
            ZCBaseUtilKt.getGlideRequestManager(context).load(glideUrl).error(R.drawable.ic_imageplaceholder).into(customImageTarget)
        }
    }

    /**
     * Implementations return true when they have fully bound the field, which stops the default
     * image logic for that holder.
     */
    protected abstract fun handleSetRecordValuesForField(viewOfCustomLayout: View, viewHolder: View, clickedDatablock: ZCDatablock?, record: ZCRecord, reportValue: ZCRecordValue): Boolean

}
