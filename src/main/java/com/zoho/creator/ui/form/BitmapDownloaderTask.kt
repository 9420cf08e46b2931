/*
 * Loads the bitmap shown by one form field of type IMAGE, SIGNATURE or FILE_UPLOAD, and stores it
 * into the field's record value and views. onPreExecute runs on the UI thread and shows the
 * progress bar and the disabled overlay. doInBackground picks a source: a download URL for file
 * uploads, otherwise a decoded local "/data/" path, a bitmap already cached in the record value,
 * or a download URL built from the value or the display value. It also sets isImageLink,
 * isAnnotated and the original-image bitmap, which onPostExecute reads on the UI thread to decide
 * what to store and which layout to show. The loader-running and image-obtained flags on the
 * layout are set in onPreExecute and cleared only at the end of onPostExecute.
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import androidx.appcompat.app.AppCompatActivity
import java.net.MalformedURLException

/**
 * The value argument is the raw field value, and doInBackground may replace it with the src of an
 * img tag. The view must contain the ids that onPreExecute and onPostExecute look up, because most
 * of those lookups are dereferenced with !!.
 */
class BitmapDownloaderTask(private val recValue: ZCRecordValue, private val zcField: ZCField, private val view: View, private val progressBar: ProgressBar, private val imageView: ImageView, private var value: String?, private val zcFieldlLayoutAndroid: ZCFieldlLayoutAndroid) : AsyncTask<Any, Any, Any>() {
    private var mActivity: AppCompatActivity? = null
    /**
     * Replaced in init by the fragment's record id. It is dereferenced with !! wherever a download
     * URL is built, so it must be non-null by then.
     */
    private var recordId :String? = "-1"
    /**
     * Set in doInBackground only when the record value carries annotation JSON. onPostExecute then
     * stores the original and the annotated bitmap separately.
     */
    private var isAnnotated: Boolean = false
    private var imageDisabledView: View? = null
    /**
     * Set when the value is handled as a link. onPostExecute then leaves fileValue alone and, if
     * the download failed for an IMAGE field, shows the link text instead of a preview.
     */
    private var isImageLink: Boolean = false
    /**
     * URL of the image before annotation. It is filled only in the annotated branch and downloaded
     * only when isAnnotated is true.
     */
    private var nonAnnotatedImageUrlPair: URLPair?= null
    /**
     * The current view as it was at construction. Its component name is passed to every
     * non-file-upload download, with an empty name when it is null, and it is handed to the
     * annotation JSON fetch.
     */
    private var zcReport: ZCReport ?= null
    private var nonAnnotataedOrigBmp: Bitmap?= null

    init {
        // Casting to the non-null AppCompatActivity type throws if the fragment has no activity or
        // its activity is of another type.
        this.mActivity = zcFieldlLayoutAndroid.fragment.activity as AppCompatActivity
        recordId = zcFieldlLayoutAndroid.fragment.recordID
        if(ZOHOCreator.currentView != null){
            zcReport = ZOHOCreator.currentView
        }
    }

    /**
     * Runs on the UI thread before doInBackground. The two layout flags set here stay set until
     * onPostExecute clears them.
     */
    override fun onPreExecute() {
        progressBar.visibility = View.VISIBLE
        // The overlay is kept in a field because onPostExecute hides it on every path except a
        // successful image-link download.
        imageDisabledView = view.findViewById(R.id.imageDisabledView) as View
        imageDisabledView!!.visibility = View.VISIBLE
        zcFieldlLayoutAndroid.setImageObtained(false)
        zcFieldlLayoutAndroid.setBitmapLoaderRunning(true)
        super.onPreExecute()
    }

    @SuppressLint("NewApi")
    override fun onPostExecute(result: Any?) {
        // The result is either the bitmap returned by doInBackground or null when every source
        // failed.
        val bmp = result as Bitmap?
        var imageLinkLayout: RelativeLayout? = view.findViewById(R.id.imageLinkLayout) as RelativeLayout?
        var linkValueEditText: ZCCustomEditText? = view.findViewById(R.id.linkValueEditText) as ZCCustomEditText?
        var previewLayoutAfterSelect = view.findViewById(R.id.previewLayoutAfterSelect) as RelativeLayout?
        var imagePlaceHolder: ZCCustomTextView? = view.findViewById(R.id.image_place_holder) as ZCCustomTextView?
        if (bmp != null) {
            // A bitmap that came from a link is only displayed, never stored as fileValue. For an
            // annotated image whose original also downloaded, fileValue gets the original and
            // annotatedFileValue gets the annotated bitmap. If the original is missing, the
            // annotated bitmap goes into fileValue alone.
            if (!isImageLink) {
                if(isAnnotated) {
                    if(nonAnnotataedOrigBmp != null){
                        recValue.fileValue = nonAnnotataedOrigBmp as Object
                        recValue.annotatedFileValue = bmp as Object
                    }else{
                        recValue.fileValue = bmp as Object
                    }
                }else{
                    recValue.fileValue = bmp as Object
                }
            }
            if (zcField.getType() == ZCFieldType.IMAGE) {
                // The bitmap is also kept as the tag of the preview layout, so other code can read
                // it from the view.
                previewLayoutAfterSelect!!.tag = bmp
                imageView.setImageBitmap(bmp)
                progressBar.visibility = View.GONE
                imagePlaceHolder!!.visibility = View.GONE
                imageDisabledView!!.visibility = View.GONE
            } else if(zcField.getType() == ZCFieldType.SIGNATURE) {
                progressBar.visibility = View.GONE
                imageDisabledView!!.visibility = View.GONE
                imageView.setImageBitmap(bmp)
            } else if (zcField.getType() == ZCFieldType.FILE_UPLOAD) {
                // This writes to zcField.recordValue and not to recValue, and it marks the
                // uploaded file as an image because it decoded as a bitmap.
                zcField.recordValue!!.isFileUploadImageType=true
                zcField.recordValue!!.fileValue=bmp
                progressBar.visibility = View.GONE
                imagePlaceHolder!!.visibility = View.GONE
                imageDisabledView!!.visibility = View.GONE
                imageView.setImageBitmap(bmp)
                previewLayoutAfterSelect!!.tag = bmp
           }
        } else if(zcField.getType() == ZCFieldType.IMAGE){
            // A link that failed to decode is kept as text. It is written to the record value, the
            // preview is hidden and the link layout shows the URL.
            if(isImageLink){
                zcField.recordValue!!.value=value!!
                progressBar.visibility = View.GONE
                imagePlaceHolder!!.visibility = View.GONE
                imageDisabledView!!.visibility = View.GONE
                previewLayoutAfterSelect!!.visibility = View.GONE
                imageLinkLayout!!.visibility = View.VISIBLE
                linkValueEditText!!.setText(value);
            }else {
                progressBar.visibility = View.GONE
                imagePlaceHolder!!.visibility = View.VISIBLE
                imageDisabledView!!.visibility = View.GONE
            }
        } else if (zcField.getType() == ZCFieldType.SIGNATURE) {
            progressBar.visibility = View.GONE
            imageDisabledView!!.visibility = View.GONE
        } else if (zcField.getType() == ZCFieldType.FILE_UPLOAD){
            // Derives the file name to show. For example, a value of "/o/a/c/x/123_doc.pdf" takes
            // the last segment of displayValue, a value of "doc.pdf" is used as is, and an empty
            // value leaves the name null.
            var fileName : String ?= null
            if (value!!.startsWith("/")) {
                fileName = zcField.recordValue!!.displayValue!!.split("/").last()
            } else if (value!!.isNotEmpty()) {
                fileName = value
            }
            zcField.recordValue!!.fileName = fileName
            progressBar.visibility = View.GONE
            imageDisabledView!!.visibility = View.GONE
        }
        // Cleared on every path, whether or not a bitmap arrived, so a new load can tell that this
        // one has finished.
        zcFieldlLayoutAndroid.setImageObtained(true)
        zcFieldlLayoutAndroid.setBitmapLoaderRunning(false)
    }

    /**
     * Runs on the worker thread. It returns a Bitmap or null, and it sets the link and annotation
     * fields that onPostExecute reads afterwards.
     */
    override fun doInBackground(vararg params: Any?): Any? {

        // File uploads always go to the network. The last segment of a display value that starts
        // with "/" is the stored name; for example, "/o/a/c/x/1234_doc.pdf" gives "1234_doc.pdf".
        // Other non-empty names are used whole. With no current view, nothing is downloaded and
        // the result is null.
        if(zcField.getType() == ZCFieldType.FILE_UPLOAD){
            if(ZOHOCreator.currentView != null) {
                var urlPair: URLPair? = null
                var downloadBmp: Bitmap? = null
                try {
                    var fileName = zcField.recordValue!!.displayValue!!
                    var fieldLinkName = zcField.getFieldName()
                    // A subform field is addressed as "<subform>.<field>", for example
                    // "Items.Photo".
                    if (zcField.isSubformField) {
                        if (zcField.baseForm!!.baseSubFormField != null) {
                            val field = zcField.baseForm!!.baseSubFormField!!
                            fieldLinkName = "${field.fieldName}.${fieldLinkName}"
                        }
                    }
                    if (fileName.startsWith("/")) {
                        val timeStamp = fileName.split("/").last()
                        urlPair = ZOHOCreator.getFileDownloadURLPair(timeStamp, ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, fieldLinkName, null, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                    } else if (fileName.length > 0) {
                        urlPair = ZOHOCreator.getFileDownloadURLPair(fileName, ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, fieldLinkName, null, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                    }
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
                downloadBmp = ZCBaseUtil.downloadBitmapFromUrl(urlPair, false, false, ZOHOCreator.currentView!!.componentName, true,false)
                return downloadBmp
            }else{
                return null
            }
        }
        // Reuses a bitmap already held in the record value. A fileValue of another type throws
        // ClassCastException, which is caught, and the code then goes on with no cached bitmap.
        var bmp: Bitmap?
        try {
            if (zcField.recordValue!!.fileValue != null)
                bmp = zcField.recordValue!!.fileValue as Bitmap?
            else
                bmp = null
        } catch (ex: ClassCastException) {
            bmp = null
            ex.printStackTrace()
        }

        // A local path under "/data/" wins over any cached bitmap. Images are decoded with 600 by
        // 600 passed as bounds, and other types go through getImageFromPath. If decoding fails the
        // result is null, with no fallback to the network.
        if (value != null && value!!.length > 0 && value!!.contains("/data/")) {
            // Value is a local file path.
            if (zcField.getType() == ZCFieldType.IMAGE) {
                bmp = ZCFormUtil.decodeBitmapFromFile(value!!, 600, 600)
                if (bmp != null) {
                    return bmp
                }
            } else {
                bmp = ZCFormUtil.getImageFromPath(value!!)
                if (bmp != null) {
                    return bmp
                }
            }
            return null
        }

        // The network is used only when there is no cached bitmap. Otherwise the cached one is
        // returned at the end unchanged.
        if (bmp == null) {

            var urlPair: URLPair? = null
            val list = ArrayList<BasicNameValuePair>()
            try {
                var imageWidth: String?= null
                // For annotated images the annotation JSON is fetched synchronously before any URL
                // is built. The width "1310" reaches only the URLs built from the display value
                // below.
                if(zcField.getType() == ZCFieldType.IMAGE){
                    if(zcField.isAnnotate){
                        ZOHOCreatorFormUtil.downloadAnnotatedJsonForImageSync(ZCBaseUtil.isNetworkAvailable(mActivity),recordId!!,zcReport, zcField)
                    }
                    imageWidth = "1310"
                }
                if (!value!!.startsWith("/") && (value!!.contains("/") || (value!!.isEmpty() && zcField.isPresetImage && ZCFieldType.IMAGE == zcField.getType()))) {
                    if(!value!!.isEmpty()){
                        // Signatures are addressed by their display value and the current view's
                        // app.
                        if (ZCFieldType.SIGNATURE == zcField.getType() && ZOHOCreator.currentView != null) {
                            val fileName = zcField.recordValue!!.displayValue!!
                            urlPair = ZOHOCreator.getFileDownloadURLPair(fileName, ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, recValue.field.fieldName, null, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                        } else if (value!!.startsWith("https://") || value!!.startsWith("http://") || value!!.contains("/")) {
                            // Image given as a link; export-server links are mapped to a download URL.
                            isImageLink = true
                            // HTML such as an img tag is reduced to its src URL before it is
                            // matched.
                            if(value!!.contains("<img src")){
                                value = FormFragment.getSrcFromImageTag(value!!)
                            }
                            // Links on the export server are turned back into a download URL. For
                            // example, a path after the domain of "o/a/c/x/ts" splits into 5
                            // parts, so owner is "o", app is "a", component is "c" and the
                            // timestamp is "ts". Paths of 3 parts or fewer leave urlPair null. A
                            // "sharedBy/" path takes its owner, app and component from the current
                            // view.
                            if (value!!.contains(ZOHOCreator.creatorExportServerDomain!!)) {
                                val subVal = value!!.substring(value!!.indexOf(ZOHOCreator.creatorExportServerDomain!!) + ZOHOCreator.creatorExportServerDomain!!.length + 1)
                                var pathVal = subVal
                                val values = pathVal.split("/")
                                if (values.size > 3) {
                                    if (!pathVal.startsWith("sharedBy/")) {
                                        val isCreatorAppOwner = true
                                        val appOwner = values[0]
                                        val appLinkName = values[1]
                                        val componentLinkName = values[2]
                                        val timeStamp = values[values.size - 1]
                                        urlPair = ZOHOCreator.getFileDownloadURLPair(timeStamp, appOwner, appLinkName, componentLinkName, isCreatorAppOwner, zcField.getFieldName(), null, null, recordId!!)
                                    } else if (ZOHOCreator.currentView != null) {
                                        val timeStamp = values.last()
                                        val isCreatorAppOwner = true
                                        val appOwner = ZOHOCreator.currentView!!.appOwner
                                        val appLinkName = ZOHOCreator.currentView!!.appLinkName
                                        val componentLinkName = ZOHOCreator.currentView!!.componentLinkName
                                        urlPair = ZOHOCreator.getFileDownloadURLPair(timeStamp, appOwner, appLinkName, componentLinkName, isCreatorAppOwner, zcField.getFieldName(), null, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                                    }
                                }
                            }else{
                                // Any other link is fetched directly as given, with no extra
                                // parameters.
                                urlPair = URLPair(value!!, null, null)
                            }
                        } else {
                            urlPair = ZOHOCreator.getFileDownloadURLPair(value!!, ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, recValue.field.fieldName, null, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                            if (zcField.baseForm!!.baseSubFormField != null) {
                                val timeStamp: String
                                if (!ZOHOCreator.isV2API && !ZOHOCreator.isBookingsServiceApi) {
                                    list.add(BasicNameValuePair("zcDownloadType", "image"))
                                    timeStamp = value!!
                                } else {
                                    if (!ZOHOCreator.isV2API && ZOHOCreator.isBookingsServiceApi) {
                                        list.add(BasicNameValuePair("zcDownloadType", "image"))
                                        list.add(BasicNameValuePair("fieldLinkName", "${zcField.baseForm!!.baseSubFormField!!.fieldName}.${zcField.getFieldName()}"))
                                        timeStamp = value!!
                                    } else {
                                        timeStamp = value!!
                                    }
                                }
                                val fieldName = "${zcField.baseForm!!.baseSubFormField!!.fieldName}.${zcField.getFieldName()}"
                                urlPair = ZOHOCreator.getFileDownloadURLPair(timeStamp, ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, fieldName, null, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                            }
                        }
                    } else if(zcField.isPresetImage && ZCFieldType.IMAGE == zcField.getType()){
                        // An empty value on a preset image field downloads the preset image set on
                        // the base form.
                        urlPair = FormAPI.V1.getPresetImageDownloadUrl(zcField.baseForm!!.appOwner, zcField.baseForm!!.appLinkName, zcField.baseForm!!.componentLinkName, zcField.getFieldName())
                    }
                } else {
                    val pathVal: String
                    // This branch takes its path from the display value, even where the checks
                    // below test value.
                    pathVal = zcField.recordValue!!.displayValue!!
                    val values = pathVal.split("/")
                    var fieldName = ""
                    var subformFieldName = ""

                    try {
                        // With annotation JSON present, two URLs are built: one for the annotated
                        // image and one for the original. This sets isAnnotated so that both are
                        // downloaded and stored.
                        if (zcField.recordValue!!.annotateJson != null && zcField.recordValue!!.annotateJson!!.length > 0) {
                            if (ZOHOCreator.isV2API) {
                                fieldName = ""
                                if (ZOHOCreator.isV2API) fieldName = zcField.fieldName
                                if (zcField.baseForm!!.baseSubFormField != null) {
                                    subformFieldName = zcField.baseForm!!.baseSubFormField!!.fieldName
                                    fieldName = subformFieldName + "." + fieldName
                                }
                                // In a subform the field is addressed as "<subform>.<field>". The
                                // last path segment of the display value names the annotated file.
                                urlPair = ZOHOCreator.getFileDownloadURLPair(values.last(), ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, fieldName, null, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                                isAnnotated = true
                                if (ZOHOCreator.isV2API) {
                                    nonAnnotatedImageUrlPair = ZOHOCreatorFormUtil.getFileDownloadURLForNonAnnotatedOrigImage(recordId!!,
                                            values.last(),
                                            ZOHOCreator.currentView!!.appOwner,
                                            ZOHOCreator.currentView!!.appLinkName,
                                            ZOHOCreator.currentView!!.componentLinkName,
                                            subformFieldName,
                                            fieldName,
                                            ZOHOCreator.currentView!!.zcApp)
                                } else {
                                    val timeStamp = zcField.recordValue!!.timeStamp
                                    nonAnnotatedImageUrlPair = ZOHOCreatorFormUtil.getFileDownloadURLForNonAnnotatedOrigImage(recordId!!,
                                            "${timeStamp}_" + zcField.getFieldName() + "_nonAnnotatedOrigImg",
                                            ZOHOCreator.currentView!!.appOwner,
                                            ZOHOCreator.currentView!!.appLinkName,
                                            ZOHOCreator.currentView!!.componentLinkName,
                                            subformFieldName,
                                            fieldName)
                                }
                            } else {
                                // Outside V2 the original is keyed by
                                // "<timeStamp>_<field>_nonAnnotatedOrigImg". The field name here
                                // stays empty unless the field sits in a subform.
                                if (zcField.baseForm!!.baseSubFormField != null) {
                                    subformFieldName = zcField.baseForm!!.baseSubFormField!!.fieldName
                                    fieldName = subformFieldName + "." + zcField.getFieldName()
                                }
                                urlPair = ZOHOCreator.getFileDownloadURLPair(values.last(), ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, fieldName, null, null, "", ZOHOCreator.currentView!!.zcApp)
                                isAnnotated = true
                                val timeStamp = zcField.recordValue!!.timeStamp
                                nonAnnotatedImageUrlPair = ZOHOCreatorFormUtil.getFileDownloadURLForNonAnnotatedOrigImage(recordId!!,
                                        "${timeStamp}_" + zcField.getFieldName() + "_nonAnnotatedOrigImg",
                                        ZOHOCreator.currentView!!.appOwner,
                                        ZOHOCreator.currentView!!.appLinkName,
                                        ZOHOCreator.currentView!!.componentLinkName,
                                        subformFieldName,
                                        fieldName,
                                        ZOHOCreator.currentView!!.zcApp)
                            }
                        }else {
                            // For example, "/o/a/c/x/ts" splits into ["", "o", "a", "c", "x",
                            // "ts"], which has 6 parts, so owner, app and component come from
                            // indexes 1 to 3 and the timestamp from the last part. In a subform
                            // the URL is rebuilt with "<subform>.<field>". All three API branches
                            // use the same timestamp and differ only in the extra parameters they
                            // add to the list.
                            if (value!!.startsWith("/") && !value!!.startsWith("/sharedBy/") && values.size > 4) {
                                urlPair = ZOHOCreator.getFileDownloadURLPair(values[values.size - 1], values[1], values[2], values[3], true, recValue.field.fieldName, imageWidth, null, recordId!!)
                                if (zcField.baseForm!!.baseSubFormField != null) {
                                    val timeStamp: String
                                    if (!ZOHOCreator.isV2API && !ZOHOCreator.isBookingsServiceApi) {
                                        list.add(BasicNameValuePair("zcDownloadType", "image"))
                                        timeStamp = pathVal.split("/").last()
                                    } else {
                                        if (!ZOHOCreator.isV2API && ZOHOCreator.isBookingsServiceApi) {
                                            list.add(BasicNameValuePair("zcDownloadType", "image"))
                                            list.add(BasicNameValuePair("fieldLinkName", "${zcField.baseForm!!.baseSubFormField!!.fieldName}.${zcField.getFieldName()}"))
                                            timeStamp = pathVal.split("/").last()
                                        } else {
                                            timeStamp = pathVal.split("/").last()
                                        }
                                    }
                                    fieldName = "${zcField.baseForm!!.baseSubFormField!!.fieldName}.${zcField.getFieldName()}"
                                    urlPair = ZOHOCreator.getFileDownloadURLPair(timeStamp, values[1], values[2], values[3], true, fieldName, imageWidth, null, recordId!!)
                                }
                            } else if (ZOHOCreator.currentView != null) {
                                urlPair = ZOHOCreator.getFileDownloadURLPair(values[values.size - 1], ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, recValue.field.fieldName, imageWidth, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                                if (zcField.baseForm!!.baseSubFormField != null) {
                                    val timeStamp: String
                                    if (!ZOHOCreator.isV2API && !ZOHOCreator.isBookingsServiceApi) {
                                        list.add(BasicNameValuePair("zcDownloadType", "image"))
                                        timeStamp = pathVal.split("/").last()
                                    } else {
                                        if (!ZOHOCreator.isV2API && ZOHOCreator.isBookingsServiceApi) {
                                            list.add(BasicNameValuePair("zcDownloadType", "image"))
                                            list.add(BasicNameValuePair("fieldLinkName", "${zcField.baseForm!!.baseSubFormField!!.fieldName}.${zcField.getFieldName()}"))
                                            timeStamp = pathVal.split("/").last()
                                        } else {
                                            timeStamp = pathVal.split("/").last()
                                        }
                                    }
                                    fieldName = "${zcField.baseForm!!.baseSubFormField!!.fieldName}.${zcField.getFieldName()}"
                                    urlPair = ZOHOCreator.getFileDownloadURLPair(timeStamp, ZOHOCreator.currentView!!.appOwner, ZOHOCreator.currentView!!.appLinkName, ZOHOCreator.currentView!!.componentLinkName, true, fieldName, imageWidth, null, recordId!!, ZOHOCreator.currentView!!.zcApp)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Every exception in URL building is swallowed, leaving urlPair as it was
                        // when the exception happened. Only index errors are reported to
                        // analytics, along with the path that caused them.
                        if(e is IndexOutOfBoundsException){
                            ZOHOCreator.addJAnalyticsNonFatelException("BitmapDownloaderTask, pathVal : "+pathVal, e)
                        }
                    }

                }
                if (urlPair != null) {
                    // Adds the zcDownloadType and fieldLinkName parameters collected above to the
                    // request.
                    urlPair.addParamsToParamList(list)
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            val image: Bitmap?
            if (urlPair != null) {
                // A signature is scaled to exactly 600 by 200, whatever its original aspect ratio.
                if(zcField.getType() == ZCFieldType.SIGNATURE){
                    // With no current view, the signature download passes an empty component name.
                    var bitmap = ZCBaseUtil.downloadBitmapFromUrl(urlPair, true, false, zcReport?.componentName?:"", true, false)
                    if(bitmap != null){
                        image = Bitmap.createScaledBitmap(bitmap, 600, 200, true) ;
                    }else{
                        image = null;
                    }
                }else {
                    if(isAnnotated){
                        // The original is downloaded first, so onPostExecute can store it next to
                        // the annotated image. If the original fails, only the annotated bitmap is
                        // kept.
                        nonAnnotataedOrigBmp = ZCBaseUtil.downloadBitmapFromUrl(nonAnnotatedImageUrlPair, true, false, zcReport?.componentName?:"", true, false)
                    }
                    image = ZCBaseUtil.downloadBitmapFromUrl(urlPair, false, false, zcReport?.componentName?:"", true,false);
                }
                return image
            } else {
                return null
            }
        }
        // Reached only when a cached bitmap was found and the value was not a local "/data/" path.
        return bmp
    }

}
