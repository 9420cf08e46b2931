/*
 * Turns a record's media field value into a Bitmap, either by reading a local file or by resolving
 * a download URL and fetching it. A FileDownloadDataHolder supplies the record context.
 * downloadFileForReportSync first asks the holder whether to intercept, and the report holder then
 * reads device storage through getFromDeviceStorage. Otherwise it asks getDownloadURL, which sends
 * absolute http values through handleHttpURLAndGetDownloadURL to rebuild a download URL from path
 * segments. Signature bitmaps produced here are scaled to 600x200 and the unscaled source is
 * recycled. downloadImageUsingAsyncTask wraps the synchronous path in ImageDownloaderAsyncTask,
 * and the constructFileMappingHolder overloads build the report holder used by both the async and
 * URL-only entry points.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil.MCImageDownloaderTaskHolder
import java.io.File
import java.net.MalformedURLException

object ImageDownloadUtil {

    /**
     * Runs on the calling thread; ImageDownloaderAsyncTask calls it from doInBackground. Returns
     * null for an empty URL, an unsupported file-upload extension, a null download URL, a failed
     * download or a MalformedURLException.
     */
    fun downloadFileForReportSync(context: Context, fileDownloadDataHolderForReport: FileDownloadDataHolder, imageUrl: String, size: String): Bitmap? {

        val field = fileDownloadDataHolderForReport.recordValue.field
        // Only its negation is used, as the last argument of both download calls below.
        val isAudioVideoDownloadable: Boolean = ZCBaseUtil.isMediaDownloadableForField(field)
        var isSupportedFileFormat = true
        // Splitting always yields at least one fragment, so the last one holds the file name; for
        // "photos/a.png" it is "a.png".
        val fieldValueFragments = imageUrl.split("/").toTypedArray()
        if (imageUrl.isEmpty()) {
            return null
        }
        // A non-null intercepted bitmap is returned at once. A null result reaches the network
        // path only when the holder allows fallback, as the report holder always does.
        if (fileDownloadDataHolderForReport.interceptDownload()) {
            val bitmap = fileDownloadDataHolderForReport.onIntercept(context, imageUrl)
            if (bitmap != null || !fileDownloadDataHolderForReport.fallbackToNetworkFetchDuringOnIntercept()) {
                return bitmap
            }
        }
        // Only file-upload fields are filtered by extension; every other field type stays
        // supported. For "docs/report.pdf" the extension is "pdf", which passes only if
        // supportedImageFormats contains it. A name with no dot gives an empty extension and is
        // rejected.
        if (field.type === ZCFieldType.FILE_UPLOAD) {
            val fileName = if (fieldValueFragments.isNotEmpty()) fieldValueFragments[fieldValueFragments.size - 1] else null
            val extension = fileName?.substringAfterLast(".", "")
            isSupportedFileFormat = !(extension.isNullOrEmpty()) && ZCBaseUtil.supportedImageFormats.contains(extension)
        }
        if (isSupportedFileFormat) {
            // objID is null, so the report holder derives the file name from the value's last path
            // segment when it builds the URL itself.
            val requestedImageURL = fileDownloadDataHolderForReport.getDownloadURL(imageUrl, null, size)
                    ?: return null
            try {
                var bm: Bitmap? = null

                // Signatures are fetched with different boolean flags than other fields, then
                // resized to a fixed 600x200.
                if (field.type === ZCFieldType.SIGNATURE) {
                    val scaledImage = ZCBaseUtil.downloadBitmapFromUrl(requestedImageURL, true, false, null, true, !isAudioVideoDownloadable)
                    bm = if (scaledImage != null) {
                        Bitmap.createScaledBitmap(scaledImage, 600, 200, true)
                    } else {
                        null
                    }
                    // createScaledBitmap returns the source itself when the size already matches,
                    // so the source is recycled only when a new bitmap was made. When scaledImage
                    // is null, bm is null too and this branch is skipped.
                    if (scaledImage != bm) {
                        scaledImage!!.recycle()
                    }
                } else {
                    bm = ZCBaseUtil.downloadBitmapFromUrl(requestedImageURL, false, true, null, true, !isAudioVideoDownloadable)
                }
                return bm

            } catch (e: MalformedURLException) {
                // Only a malformed URL is caught here; other exceptions reach the caller.
                Log.e("Image Download Util", e.message ?: "")
            }
        }
        return null
    }

    /**
     * Reads only image and signature fields; other types return null without touching the file.
     * Signatures get the same scaling and recycling as the network path.
     */
    fun getFromDeviceStorage(field: ZCField, filePath: String): Bitmap? {
        if (field.type === ZCFieldType.IMAGE || field.type === ZCFieldType.SIGNATURE) {
            val originalImage = StorageUtil.downloadBitmapFromFile(File(filePath), true)
            return if (originalImage != null) {
                val scaledImage = if (field.type === ZCFieldType.SIGNATURE) {
                    Bitmap.createScaledBitmap(originalImage, 600, 200, true)
                } else {
                    originalImage
                }
                if (originalImage != scaledImage) {
                    originalImage.recycle()
                }
                scaledImage
            } else {
                null
            }
        } else {
            return null
        }
    }

    /**
     * The record value itself is used as the local file path.
     */
    fun getBitmapForOfflineEntriesSync(recordValue: ZCRecordValue): Bitmap? {
        return getFromDeviceStorage(recordValue.field, recordValue.value)
    }

    /**
     * Rebuilds a URLPair from an absolute URL by stripping a recognised domain and reading the
     * remaining path segments by position. URLs that match neither domain check, already look like
     * a direct download link, or have too few segments go unchanged to ZCURL.getURLPairFromString,
     * whose null result throws here.
     */
    fun handleHttpURLAndGetDownloadURL(urlString: String, size: String?): URLPair {
        val creatorPathForUrl: String? = ZOHOCreator.getDomainNameIfUrlIsCreatorUrl(urlString)
        val urlWithoutDomainName = if (creatorPathForUrl != null) {
            urlString.substring(urlString.indexOf(creatorPathForUrl) + creatorPathForUrl.length + 1)
        } else if (urlString.startsWith(ZCBaseUtil.getCreatorExportServerDomainWithPrefix())) {
            urlString.substring(ZCBaseUtil.getCreatorExportServerDomainWithPrefix().length + 1)
        } else {
            return ZCURL.getURLPairFromString(urlString, null, null)!!
        }
        val creatorUrlFragments = urlWithoutDomainName.split("/").toTypedArray()
        // A path counts as direct when exactly one of its last two segments contains a dot and the
        // third-from-last contains "download". In "app/download/f.png/123", "f.png" is dotted,
        // "123" is not, and "download" precedes them, so the URL is kept as is.
        if (creatorUrlFragments.size >= 3 && ((!creatorUrlFragments[creatorUrlFragments.size - 1].contains(".") && creatorUrlFragments[creatorUrlFragments.size - 2].contains(".")) || (creatorUrlFragments[creatorUrlFragments.size - 1].contains(".") && !creatorUrlFragments[creatorUrlFragments.size - 2].contains("."))) && creatorUrlFragments[creatorUrlFragments.size - 3].contains("download")) {
            return ZCURL.getURLPairFromString(urlString, null, null)!!
        }

        // A leading "file" segment shifts all following segments by one
        var startIndexOfUrl = 0
        if (creatorUrlFragments.isNotEmpty()) {
            if (creatorUrlFragments[0] == "file") {
                startIndexOfUrl = 1
            }
        }
        // The plain layout needs more than four segments past the start. It reads linkName,
        // viewLinkName, fileId, downloadLink and entryId from offsets 0 to 4, and the file name
        // from the last segment.
        if (creatorUrlFragments.size > (startIndexOfUrl + 4)) {
            // An "environment" segment and its value follow the link name and shift the rest by
            // two, so seven segments past the start are needed. For
            // "app/environment/dev/view/fid/dl/eid/x.png" this gives linkName "app", viewLinkName
            // "view", fileId "fid", downloadLink "dl", entryId "eid" and the pair environment=dev.
            // With fewer segments the plain layout reads "environment" as the view link name.
            if (creatorUrlFragments[startIndexOfUrl + 1] == "environment" && creatorUrlFragments.size > (startIndexOfUrl + 6)) {
                val nvPair: MutableMap<String, String> = mutableMapOf()
                nvPair.put(creatorUrlFragments[startIndexOfUrl + 1], creatorUrlFragments[startIndexOfUrl + 2])
                val fileName = creatorUrlFragments[creatorUrlFragments.size - 1]
                val linkName = creatorUrlFragments[startIndexOfUrl]
                val viewLinkName = creatorUrlFragments[startIndexOfUrl + 3]
                val fileId = creatorUrlFragments[startIndexOfUrl + 4]
                val entryId = creatorUrlFragments[startIndexOfUrl + 6]
                val downloadLink = creatorUrlFragments[startIndexOfUrl + 5]
                val result = ZOHOCreator.getFileDownloadURLPair(fileName, linkName, viewLinkName, fileId, true, entryId, null, null, downloadLink, null)
                // The environment pair goes in as the fourth URLPair argument, apart from the
                // nvPair that getFileDownloadURLPair built.
                return URLPair(result.url, result.nvPair, result.zcApi, nvPair)
            }
            val fileName = creatorUrlFragments[creatorUrlFragments.size - 1]
            val linkName = creatorUrlFragments[startIndexOfUrl]
            val viewLinkName = creatorUrlFragments[startIndexOfUrl + 1]

            val fileId = creatorUrlFragments[startIndexOfUrl + 2]
            val entryId = creatorUrlFragments[startIndexOfUrl + 4]
            val downloadLink = creatorUrlFragments[startIndexOfUrl + 3]
            return ZOHOCreator.getFileDownloadURLPair(fileName, linkName, viewLinkName, fileId, true, entryId, null, null, downloadLink, null)
        }
        return ZCURL.getURLPairFromString(urlString, null, null)!!
    }

    /**
     * getDownloadURL maps a stored value to a URL, and interceptDownload with onIntercept offers a
     * local result first. fallbackToNetworkFetchDuringOnIntercept decides whether a null local
     * result still goes to the network. urlString is the value ImageDownloaderAsyncTask loads and
     * returns from getData.
     */
    abstract class FileDownloadDataHolder(val recordId: String, val recordValue: ZCRecordValue, val urlString: String?, val imgPosition: Int) {
        abstract fun getDownloadURL(fieldValue: String, objID:String?, size: String?) : URLPair?
        abstract fun interceptDownload(): Boolean
        abstract fun onIntercept(context: Context, urlString: String): Bitmap?
        abstract fun fallbackToNetworkFetchDuringOnIntercept() : Boolean
    }
    class FileDownloadDataHolderForReport(recordId: String, recordValue: ZCRecordValue, private val dataBlock: ZCDatablock?, urlString: String?, imgPosition: Int) : FileDownloadDataHolder(recordId, recordValue, urlString, imgPosition) {
        /**
         * Holds the MCImageDownloaderTaskHolder passed to constructFileMappingHolder.
         */
        var reportHolderObject: Any? = null
        /**
         * Construction throws when the field has no baseView.
         */
        val zcReport: ZCReport = recordValue.field.baseView!!

        private fun getDownloadURL(fieldValue: String, objID:String?, size: String?, imageOnly: Boolean): URLPair? {
            // Audio, video and signature values that are live or export URLs are never used
            // directly; they are rebuilt from the report, record and block below.
            val isAudioVideoDownloadable: Boolean = (recordValue.field.type === ZCFieldType.AUDIO || recordValue.field.type === ZCFieldType.VIDEO || recordValue.field.type === ZCFieldType.SIGNATURE) && ((ZOHOCreator.isCreatorLiveUrl(fieldValue)) || ZOHOCreator.isCreatorExportUrl(fieldValue))
            // A value with a slash that does not start with one, such as "a/b.png", becomes a URL
            // directly; http values go through handleHttpURLAndGetDownloadURL.
            return if (!fieldValue.startsWith("/") && fieldValue.contains("/") && !isAudioVideoDownloadable) {
                if (fieldValue.startsWith("http"))
                    ImageDownloadUtil.handleHttpURLAndGetDownloadURL(fieldValue, size)
                else
                    ZCURL.getURLPairFromString(fieldValue, null, null)
            } else {
                // An explicit objID is the file name; otherwise the last path segment is, so
                // "/files/abc.png" gives "abc.png" and a value with no slash is used whole.
                var fileName = objID
                if (objID.isNullOrEmpty()) {
                    val fileValueFragments = fieldValue.split("/").toTypedArray()
                    fileName = fileValueFragments[fileValueFragments.size - 1]
                }
                ZOHOCreator.getFileDownloadURLPairV2(zcReport, recordId, dataBlock, recordValue.field, fileName, size)
            }
        }
        override fun getDownloadURL(imageUrl: String, objID:String?, size: String?): URLPair {
            // Throws if the result is null, whereas getDownloadURLForImageOnly passes a null
            // result through.
            return getDownloadURL(imageUrl, objID, size, false)!!
        }

        fun getDownloadURLForImageOnly(imageUrl: String, objID:String?, size: String?): URLPair? {
            return getDownloadURL(imageUrl, objID, size, true)
        }

        override fun interceptDownload(): Boolean {
            // While the report shows its offline view, loads try device storage first.
            return zcReport.isShowingOfflineView
        }

        override fun onIntercept(context: Context, urlString: String) : Bitmap? {
            // Maps the stored value to a local path for this field, then applies the image and
            // signature rules of getFromDeviceStorage.
            val filePath = StorageUtil.getFilePathForMediaField(context, recordValue.field, urlString)
            return ImageDownloadUtil.getFromDeviceStorage(recordValue.field, filePath)
        }

        override fun fallbackToNetworkFetchDuringOnIntercept(): Boolean {
            return true
        }

        fun setViewIdOfRelatedDataBlock(viewIDOfRelatedDataBlock: String) {
        }

        fun setImageFieldLinkNameInRelatedDataBlock(imageFieldNameInRelatedDatablock: String?) {
        }

        fun setSubFormReportProperties(subFormReportProperties: SubFormReportProperties?) {
        }
    }

    /**
     * AsyncTask invokes these on the UI thread. onLoadingFinished passes the task so the receiver
     * can read its getData URL and match the bitmap to its request.
     */
    interface UICallback {
        fun onLoadingStarted()
        fun onLoadingFinished(asyncTask: AsyncTaskInterface, bitmap: Bitmap?)
        fun onCancelled()
    }

    interface AsyncTaskInterface {
        fun getData(): String?
    }

    /**
     * Runs on the shared image executor from ZCAsyncTask and returns the task so callers can
     * cancel it or compare it later.
     */
    fun downloadImageUsingAsyncTask(
        context: Context,
        fileDownloadDataHolder: FileDownloadDataHolder,
        size: String,
        isOfflineEntriesFlow: Boolean,
        uiCallback: UICallback,
    ): ImageDownloaderAsyncTask {
        val imageDownloaderAsyncTask = ImageDownloaderAsyncTask(context, fileDownloadDataHolder, size, isOfflineEntriesFlow, uiCallback)
        imageDownloaderAsyncTask.executeOnExecutor(ZCAsyncTask.getZcImageAsyncExecutor())
        return imageDownloaderAsyncTask
    }

    /**
     * Resolves a URL without downloading; urlString must be non-null. Without imageOnly, a null
     * URL result throws inside getDownloadURL.
     */
    fun getFileDownloadURLForDownloadingFile(
        recordId:String,
        recordValue: ZCRecordValue,
        datablock: ZCDatablock?,
        holder: MCImageDownloaderTaskHolder?,
        subFormReportProperties: SubFormReportProperties?,
        urlString: String?,
        size: String?,
        imgPosition: Int,
        imageOnly: Boolean): URLPair? {
        val fileDownloadDataHolderForReport = constructFileMappingHolder(
            recordId, recordValue, datablock, subFormReportProperties, holder, urlString, imgPosition)

       if (imageOnly) {
           return fileDownloadDataHolderForReport.getDownloadURLForImageOnly(urlString!!, null, size)
       }
       else {
           return fileDownloadDataHolderForReport.getDownloadURL(urlString!!, null, size)
       }
    }

    fun constructFileMappingHolder(recordId:String,
        recordValue: ZCRecordValue,
        datablock: ZCDatablock?,
        holder: MCImageDownloaderTaskHolder?,
        urlString: String?,
        imgPosition: Int): FileDownloadDataHolderForReport {

        return constructFileMappingHolder(recordId, recordValue, datablock, null, holder, urlString, imgPosition)

    }

    fun constructFileMappingHolder(recordId:String,
        recordValue: ZCRecordValue,
        datablock: ZCDatablock?,
        subFormReportProperties: SubFormReportProperties?,
        holder: MCImageDownloaderTaskHolder?,
        urlString: String?,
        imgPosition: Int): FileDownloadDataHolderForReport {

        val fileDownloadDataHolderForReport = FileDownloadDataHolderForReport(
            recordId, recordValue, datablock, urlString, imgPosition
        )
        // The view id and image field link name are copied only when a holder is given.
        fileDownloadDataHolderForReport.reportHolderObject = holder
        if (holder != null) {
            fileDownloadDataHolderForReport.setViewIdOfRelatedDataBlock(holder.viewIDOfRelatedDataBlock)
            fileDownloadDataHolderForReport.setImageFieldLinkNameInRelatedDataBlock(holder.imageFieldNameInRelatedDatablock)
        }
        fileDownloadDataHolderForReport.setSubFormReportProperties(subFormReportProperties)

        return fileDownloadDataHolderForReport
    }
}
