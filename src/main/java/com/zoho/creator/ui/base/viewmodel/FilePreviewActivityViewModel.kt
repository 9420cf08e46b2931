package com.zoho.creator.ui.base.viewmodel

import android.app.Application
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCFilePreviewInfo
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.FilePreviewUtil
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync

import java.io.File
import java.io.IOException

import kotlinx.coroutines.launch

class FilePreviewActivityViewModel(private val applicationInstance: Application) : BaseViewModel(applicationInstance) {
    // list of preview items to be shown in the preview screen
    val previewItems = MutableLiveData<MutableList<ZCFilePreviewItem>>(ArrayList())

    // current preview item being shown
    val currentItem = MutableLiveData<ZCFilePreviewItem>()
    /**
     * This index is into previewItems, and it is kept in step with currentItem by initModels.
     */
    var currentItemPos = 0

    // cache directory path of the application
    private val cacheDirPath = applicationInstance.cacheDir.absolutePath

    /**
     * This method creates the list of models to be shown in the preview screen for the given report
     * from the given model and selected record id.
     *
     * @param baseReport The base report for which the preview details needs to be fetched.
     * @param recordId The record id for which the preview details needs to be fetched.
     * @param datablock The datablock for which the preview details needs to be fetched.
     * @param subFormReportProperties The subform report properties for which the preview details needs to be fetched.
     * @param recordValue The selected record value information for which the preview details needs to be fetched.
     */
    fun initModels(
        baseReport: ZCReport,
        recordId: String,
        datablock: ZCDatablock?,
        subFormReportProperties: SubFormReportProperties?,
        recordValue: ZCRecordValue
    ) {
        // These companion fields must be set before any item's init or download runs, because
        // items read them instead of holding the view model.
        ZCFilePreviewItem.cacheDirPath = cacheDirPath
        ZCFilePreviewItem.viewModel = this
        val record = baseReport.getRecord(recordId)
        val columns = baseReport.columns
        val list = mutableListOf<ZCFilePreviewItem>()
        val values = record?.values
        if (values != null) {
            for (field in columns) {
                // Only media and file field types become preview items. Columns are walked in
                // report order, so the list follows column order and not the record's value order.
                if (field.type == ZCFieldType.IMAGE || field.type == ZCFieldType.SIGNATURE ||
                    field.type == ZCFieldType.FILE_UPLOAD || field.type == ZCFieldType.AUDIO ||
                    field.type == ZCFieldType.VIDEO) {
                    for (value in values) {
                        if (field.fieldName == value.field.fieldName) {
                            // Values with a null or empty display value are skipped, so empty
                            // fields get no page.
                            if (value.displayValue?.isNotEmpty() == true) {
                                val item = ZCFilePreviewItem(
                                    baseReport,
                                    recordId,
                                    datablock,
                                    subFormReportProperties,
                                    value
                                )
                                list.add(item)
                                // When the tapped field matches, the page selection is set to it.
                                // If nothing matches, currentItem stays unset and currentItemPos
                                // keeps its previous value, which is 0 on first use.
                                if (value.field.fieldName == recordValue.field.fieldName) {
                                    currentItem.value = list[list.lastIndex]
                                    currentItemPos = list.lastIndex
                                }
                            }
                        }
                    }
                }
            }
            // The whole list is replaced and published in one assignment, so observers see a
            // single update.
            previewItems.value = list
        } else {
            val item = ZCFilePreviewItem(
                baseReport,
                recordId,
                datablock,
                subFormReportProperties,
                recordValue
            )
            // When the record isn't found, only the tapped value is appended to the existing list
            // in place. No new value is set, so observers are not notified, and currentItem is not
            // set. Calling this again keeps adding items.
            previewItems.value?.add(item)
        }
    }

    /**
     * This class holds the details of the file preview item to be shown in the preview screen.
     * It contains all the information required to show the file preview item in the preview screen.
     *
     * @property baseReport The base report from which the file preview item details needs to be fetched.
     * @property recordId The record id from which the file preview item details needs to be fetched.
     * @property dataBlock The datablock from which the file preview item details needs to be fetched.
     * @property subFormReportProperties The subform report properties from which the file preview item details needs to be fetched.
     * @property recordValue The record value information from which the file preview item details needs to be fetched.
     *
     * @property zcRecordValue The record value information of the file preview item.
     * @property fileType The type of the file preview item.
     * @property fileExtension The extension of the file preview item.
     * @property fileSize The size of the file preview item.
     * @property creatorFilePath The file path of the file preview item from the server.
     * @property displayFileName The display name of the file preview item from the server.
     * @property displayFileNameWithoutExt The display name of the file preview item without extension.
     * @property imageWidth The width of the image preview item.
     * @property imageHeight The height of the image preview item.
     * @property downloadUrlPair The download url of the file preview item from the server.
     * @property downloadUrl The download url of the file preview item as string.
     *
     * @property headers The headers to be used for streaming the file preview item from the server.
     * @property filePreviewInfo The file preview information of the file preview item.
     * @property filePath The file path of the file preview item.
     *
     */
    class ZCFilePreviewItem(val baseReport: ZCReport,
                            val recordId: String,
                            val dataBlock: ZCDatablock?,
                            val subFormReportProperties: SubFormReportProperties?,
                            val recordValue: ZCRecordValue) {

        companion object {
            /**
             * These are shared by every item and are set by initModels. Any use of an item before
             * initModels has run throws UninitializedPropertyAccessException. A newer view model
             * replaces the older one for all items.
             */
            internal lateinit var viewModel: FilePreviewActivityViewModel
            internal lateinit var cacheDirPath: String
        }

        private lateinit var zcRecordValue: ZCRecordValue

        var fileType: FilePreviewUtil.FileType = FilePreviewUtil.FileType.UNKNOWN
            private set

        var fileExtension: String = ""
            private set

        var fileSize:String = ""
            private set

        lateinit var creatorFilePath: String

        var displayFileName: String = ""
            private set

        // To store display filename after removing extension
        // needed for showing bottom info layout
        var displayFileNameWithoutExt: String = ""
            private set

        /**
         * This flag is set only from outside the item, and nothing here reads it.
         */
        var isFileInfoSet = false

        private var isInitialized = false

        var imageWidth = 0
        var imageHeight = 0

        lateinit var downloadUrlPair: URLPair
            private set

        var downloadUrl  : String = ""
            private set

        var headers: Map<String, String> = HashMap()

        val filePreviewInfo = MutableLiveData<ViewModelEvent<Resource<ZCFilePreviewInfo>>>()
        val filePath = MutableLiveData<Resource<String>>()

        var isFileDownloaded = false
            private set

        /**
         * This method initializes the file preview item with the record value information.
         * It calculates the file type, file extension, file size, file path, display file name, etc.
         * It also calculates the download url of the file preview item.
         * This method should be called before using the file preview item.
         */
        fun init() {
            // This makes the call idempotent. The fields computed below are set once and not
            // refreshed if recordValue changes.
            if (isInitialized) return

            zcRecordValue = recordValue
            creatorFilePath = ZOHOCreatorReportUtil.getFileValueFromRecordValue(zcRecordValue)

            fileExtension = MimeTypeMap.getFileExtensionFromUrl(creatorFilePath)
            fileType = FilePreviewUtil.getTypeOfFile(fileExtension)
            // The stored path carries a prefix before the first underscore, which is dropped for
            // display. Audio and video drop up to the second underscore when there is one. For
            // example, "a_b_clip.mp4" shows as "clip.mp4" for video, while "a_photo.png" shows as
            // "photo.png".
            displayFileName = if(creatorFilePath.contains("_")){
                val index = creatorFilePath.indexOf("_")
                when(fileType) {
                    FilePreviewUtil.FileType.AUDIO , FilePreviewUtil.FileType.VIDEO -> {
                        val index2 = creatorFilePath.indexOf("_", index + 1)
                        if(index2 != -1) creatorFilePath.substring(index2 + 1) else creatorFilePath.substring(index + 1)
                    }
                    else -> {
                        creatorFilePath.substring(index + 1)
                    }
                }
            }else{
                creatorFilePath
            }

            //Remove extension for filename
            displayFileNameWithoutExt = if(displayFileName.endsWith(".$fileExtension")){
                val endIndex = displayFileName.length - fileExtension.length - 1
                // An endIndex of 0 means the name is only ".ext", so the full name is kept rather
                // than becoming empty.
                if(endIndex > 0){
                    displayFileName.take(endIndex)
                }else{
                    displayFileName
                }
            }else{
                displayFileName
            }
            downloadUrlPair = ZOHOCreatorReportUtil.getFileDownloadURLPair(baseReport, dataBlock, recordId, subFormReportProperties, recordValue)

            // A size of zero leaves fileSize empty. Below 100 the value is shown as KB as is,
            // otherwise it is scaled by 0.001. For example, 2500 shows as "2.50" MB, formatted
            // with the default locale's decimal mark.
            if(zcRecordValue.size != 0.0f){
                fileSize = if (zcRecordValue.size < 100.0f) {
                    zcRecordValue.size.toString() + " KB"
                } else {
                    String.format("%.2f", zcRecordValue.size * 0.001) + " MB"
                }
            }
            isInitialized = true
        }

        /**
         * This method downloads the file of the preview item for the given async properties.
         * By using the async properties, we can get the callback with the downloaded file path
         * while doing a caching using callback.
         * This method will check if the file is already downloaded or not.
         * It will first check from the cache directory. If not found, it will download the file from the server.
         * For video and audio files, the preview information for streaming is fetched instead.
         *
         * @param asyncProperties The async properties to be used to get the callback with the result.
         */
        fun downloadFileIfRequired(asyncProperties: AsyncProperties){
            // Audio and video are streamed with request headers and are never written to the cache
            // directory.
            if(fileType == FilePreviewUtil.FileType.VIDEO || fileType == FilePreviewUtil.FileType.AUDIO){
                downloadPreviewInfoForStreaming(asyncProperties)
                return
            }

            val file = File(cacheDirPath, creatorFilePath)
            // creatorFilePath comes from the record value and is joined onto the cache directory.
            // A path that resolves outside it is reported as a failure and never read or
            // downloaded.
            if (!isInsideCacheDir(file)) {
                val resources = viewModel.getApplication<Application>().resources
                val message = resources.getString(R.string.commonerror_erroroccured)
                val exception = ZCException(message, 2, null)
                filePath.value = Resource.failure(exception, asyncProperties)
                return
            }
            //Check if file is already downloaded and redundancy of file by length > 0
            if (file.exists() && file.length() > 0) {
                //Get size of file in bytes
                calculateFileSize(file.length())

                val path = file.absolutePath
                filePath.value = Resource.success(path, asyncProperties)
                return
            }

            val fileDownloader = FileDownloader(
                downloadUrlPair,
                cacheDirPath,
                creatorFilePath
            )
            fileDownloader.setCreatorServiceDownload(true)
            fileDownloader.setFileDownloadStatusListener(object :
                FileDownloader.FileDownloadStatusListener {
                override fun onDownloadComplete() {
                    // The file is built from the same directory and path handed to FileDownloader,
                    // so this points at the file it wrote.
                    val downloadedFile = File(cacheDirPath, creatorFilePath)
                    calculateFileSize(downloadedFile.length())
                    filePath.value = Resource.success(downloadedFile.absolutePath, asyncProperties)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    val resources = viewModel.getApplication<Application>().resources
                    val message = resources.getString(R.string.commonerror_erroroccured)
                    val exception = ZCException(message, 2, errorMessage)
                    filePath.value = Resource.failure(exception, asyncProperties)
                }
            })

            // Loading is posted before startDownload, so observers see it before any completion or
            // error callback replaces it.
            filePath.value = Resource.loading(asyncProperties)
            fileDownloader.startDownload()
        }

        /**
         * This method downloads the file preview information for the given async properties.
         * This method is used to start streaming the file for video and audio files.
         *
         * @param asyncProperties The async properties to be used to get the callback with the result.
         */
        private fun downloadPreviewInfoForStreaming(asyncProperties: AsyncProperties) {
            // This runs in the view model's scope, so the lookup is cancelled when the view model
            // is cleared.
            viewModel.viewModelScope.launch {
                // The lookup runs through executeAsync. A ZCException is logged and turns into
                // null, which is still posted below as success, so observers must handle a null
                // preview info.
                val previewInfo = viewModel.applicationInstance.executeAsync(asyncProperties) {
                    try {
                        val filePreviewInfo = ZOHOCreatorReportUtil.getFilePreviewInfoDetails(baseReport, recordId, dataBlock, zcRecordValue, creatorFilePath)
                        // fileSize and headers are written from the async block rather than on the
                        // main thread. Whoever reads them should do so only after filePreviewInfo
                        // fires.
                        fileSize = filePreviewInfo.fileSize
                        headers = ZOHOCreatorReportUtil.getHeadersForPreviewUrl(
                            baseReport,
                            recordId,
                            dataBlock,
                            zcRecordValue.field,
                            creatorFilePath
                        )
                        filePreviewInfo
                    } catch (e: ZCException) {
                        Log.e("Preview Model", e.message ?: "")
                        null
                    }
                }
                filePreviewInfo.value = ViewModelEvent(Resource.success(previewInfo, asyncProperties))
            }
        }

        /**
         * This method calculates the file size from long to KB and MB.
         *
         * @param length The length of the file in bytes.
         */
        fun calculateFileSize(length: Long) {
            var size = length
            var sizeUnit = "B"
            // This uses integer division with 1024 steps, so the result is truncated. For example,
            // 1,572,864 bytes gives "1 MB", and 1023 gives "1023 B". It tops out at MB, so
            // gigabyte files show as thousands of MB.
            if (size >= 1024) {
                size /= 1024
                sizeUnit = "KB"
            }
            if (size >= 1024) {
                size /= 1024
                sizeUnit = "MB"
            }
            val fileSizeStr = "$size $sizeUnit"
            fileSize = fileSizeStr
        }

        /**
         * This method deletes the file from the cache directory.
         */
        fun clearCacheFile() {
            val file = File(cacheDirPath, creatorFilePath)
            if(isInsideCacheDir(file) && file.exists()) file.delete()
        }

        private fun isInsideCacheDir(file: File): Boolean {
            return try {
                val base = File(cacheDirPath).canonicalFile
                // Canonical paths resolve ".." and symlinks first, so a creatorFilePath such as
                // "../x" cannot escape. The trailing separator keeps a sibling like "cache2" from
                // matching "cache", and it also rejects the cache directory itself.
                file.canonicalFile.path.startsWith(base.path + File.separator)
            } catch (e: IOException) {
                false
            }
        }
    }
}
