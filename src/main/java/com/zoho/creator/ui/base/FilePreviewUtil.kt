/*
 * Decides how an attachment stored in a report record is previewed. getTypeOfFile maps an
 * extension to a FileType by checking three fixed lists in turn and then the platform MIME table.
 * openFilePreviewActivity takes the file name from the record value and classifies it. Only
 * spreadsheet-like files go to the external sheet preview; every other type, and any failure on
 * that path, opens FilePreviewActivity. A spreadsheet opens straight from the activity's cache
 * directory when a non-empty copy is there; otherwise SheetLoaderActivity is started with the
 * download URL pair, file name and cache path.
 */
package com.zoho.creator.ui.base

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.filepreviewsupportlibrary.ExternalLibraryPreviewUtil
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import java.io.File

object FilePreviewUtil {

    /**
     * Coarse categories for choosing a preview path; within this object only XLS leads
     * openFilePreviewActivity to a different path.
     */
    enum class FileType {
        UNKNOWN,
        IMAGE,
        AUDIO,
        VIDEO,
        PDF,
        XLS,
        TEXT,
    }

    /**
     * Extensions in these lists are matched exactly as given, so case counts: "PDF" is not found
     * here and falls through to the MIME lookup in getTypeOfFile.
     */
    private val PDF_TYPE_FORMATS = arrayOf("tiff", "tif", "pdf")
    private val XLS_TYPE_FORMATS = arrayOf("xls", "xlsx", "ods", "csv", "tsv")
    private val TEXT_FORMATS = arrayOf(
        "1c", "adoc", "ahk", "aj", "al", "ald", "alf",
        "applescript", "armasm", "as", "asciidoc", "atom",
        "au3", "bash", "bat", "bf",
        "c", "c++", "capnp", "cc", "ceylon", "clj", "cmd", "coffee", "coffeescript", "conf", "cpp", "cr", "cs", "cson", "css",
        "d", "dart", "delphi", "diff", "dos", "dst", "dust",
        "elm", "erl",
        "f90", "f95", "fs",
        "glsl", "gms", "go", "golo", "gradle", "groovy", "gsh", "gvy", "gy",
        "h", "h++", "haml", "handlebars", "haxe", "hbs", "hpp", "hs", "hx",
        "iced", "ini", "irb", "irpf90",
        "java", "js", "json", "jsp",
        "lasso", "less", "lisp", "livescript", "log", "ls", "lua",
        "mak", "md", "mel", "mk", "mkd", "mkdown", "ml", "mli", "mm", "mma",
        "nb", "nc", "nsi", "nsis",
        "objc", "oxygene",
        "pde", "perl", "php", "php3", "php4", "php5", "php6", "pl", "plist", "profile", "prop", "properties", "proto",
        "py",
        "rb", "rbw", "rib", "rs", "rsl", "rss","ruby",
        "scad", "scala", "scm", "scpt", "scss", "sh", "sql", "ss", "st", "styl", "swift",
        "tex", "thrift", "ts", "twig", "typescript",
        "v", "vala", "vb", "vbs", "vim",
        "xhtml", "xml", "xpath", "xq", "xsl",
        "zsh",
        "html", "htm", "txt", "ds"
    )

    /**
     * Returns TEXT, PDF or XLS when the extension is in the matching list, and otherwise takes the
     * part of the MIME type before the slash to pick IMAGE, AUDIO or VIDEO, with UNKNOWN for
     * anything else.
     */
    fun getTypeOfFile(extension: String): FileType {
        // The text list is checked first, so an extension found in it is TEXT even if the MIME
        // table would place it in another category.
        if (TEXT_FORMATS.contains(extension)) {
            return FileType.TEXT
        } else if (PDF_TYPE_FORMATS.contains(extension)) {
            return FileType.PDF
        } else if (XLS_TYPE_FORMATS.contains(extension)) {
            return FileType.XLS
        }
        // For "png" the MIME type "image/png" splits to "image" and gives IMAGE; for an extension
        // the table does not know, such as "xyz", the extension itself is split, gives "xyz" and
        // ends in UNKNOWN.
        val mime = (MimeTypeMap.getSingleton().let { it.getMimeTypeFromExtension(extension) }
            ?: extension)
        return when (mime.split("/")[0]) { // if mime is unknown will return from extension value
            "image" -> FileType.IMAGE
            "audio" -> FileType.AUDIO
            "video" -> FileType.VIDEO
            else -> FileType.UNKNOWN
        }
    }

    fun openFilePreviewActivity(
        activity: AppCompatActivity,
        baseReport: ZCReport,
        recordId: String,
        datablock: ZCDatablock?,
        properties: SubFormReportProperties?,
        recordValue: ZCRecordValue,
        callback: UICallback?,
    ) {
        // Takes the last path segment of the stored value, e.g. "files/2/report.xlsx" gives
        // "report.xlsx"; a value with no slash is used whole.
        val fileName = recordValue.value.split("/").let { it[it.lastIndex] }
        // The URL pair is built before the type is known, although only the spreadsheet path
        // passes it on.
        val fdPair = ZOHOCreatorReportUtil.getFileDownloadURLPair(
            baseReport,
            datablock,
            recordId,
            properties,
            recordValue
        )
        // Holds the extension taken from the file name, e.g. "xlsx" for "report.xlsx", which
        // getTypeOfFile then classifies.
        val mimeType = MimeTypeMap.getFileExtensionFromUrl(fileName)
        val fileType: FileType = getTypeOfFile(mimeType)

        when (fileType) {
            FileType.XLS -> {
                try {
                    // Checks that the sheet preview library is on the classpath; if it is absent,
                    // ClassNotFoundException reaches the catch below and the internal preview
                    // opens instead.
                    Class.forName("com.zoho.creator.filepreviewsupportlibrary.ExternalLibraryPreviewUtil")
                    // The sheet preview path is taken only on API 21 and above; older devices get
                    // the internal preview.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        downloadFileAndShowPreview(
                            activity,
                            fdPair,
                            fileName,
                            callback
                        )
                    } else {
                        openInternalFilePreviewActivity(
                            activity,
                            baseReport,
                            recordId,
                            datablock,
                            recordValue,
                            properties
                        )
                    }
                } catch (e: Exception) {
                    Log.e("File Preview Util", e.message ?: "")
                    openInternalFilePreviewActivity(
                        activity,
                        baseReport,
                        recordId,
                        datablock,
                        recordValue,
                        properties
                    )
                }
            }

            else -> {
                openInternalFilePreviewActivity(
                    activity,
                    baseReport,
                    recordId,
                    datablock,
                    recordValue,
                    properties
                )
            }
        }
    }

    /**
     * Opens FilePreviewActivity for the record, passing the report, datablock, value and subform
     * properties as ZCBaseUtil user objects under fixed keys, with only the record id carried in
     * the Intent.
     */
    private fun openInternalFilePreviewActivity(
        activity: AppCompatActivity,
        baseReport: ZCReport,
        recordId: String,
        dataBlock: ZCDatablock?,
        recordValue: ZCRecordValue,
        properties: SubFormReportProperties?
    ) {
        val intent = Intent(activity, FilePreviewActivity::class.java)
        // The objects are stored before startActivity so they are set by the time the activity is
        // launched; null datablock or properties are stored as they are.
        ZCBaseUtil.setUserObject("BASE_REPORT", baseReport)
        ZCBaseUtil.setUserObject("DATA_BLOCK", dataBlock)
        ZCBaseUtil.setUserObject("RECORD_VALUE", recordValue)
        ZCBaseUtil.setUserObject("SUB_FORM_PROPERTIES", properties)
        intent.putExtra("RECORD_ID", recordId)
        activity.startActivity(intent)
    }

    /**
     * Declares no members; it is accepted as a nullable parameter by openFilePreviewActivity and
     * downloadFileAndShowPreview.
     */
    interface UICallback

    /**
     * Opens the sheet preview from a cached copy named after the file, or starts
     * SheetLoaderActivity with the URL pair, file name and cache directory path so it can fetch
     * the file into that directory.
     */
    internal fun downloadFileAndShowPreview(
        activity: Activity,
        urlPair: URLPair,
        fileName: String,
        callback: UICallback?
    ) {
        val activityCacheDir = activity.cacheDir
        val activityCacheDirPath = activityCacheDir.absolutePath
        val fileInCache = File(activityCacheDirPath, fileName)
        // A zero-length cached file counts as missing, so an empty file left in the cache is
        // downloaded again rather than opened.
        if (fileInCache.exists() && fileInCache.length() > 0) {
            ExternalLibraryPreviewUtil.openSheetPreviewActivityFromFile(
                activity,
                fileInCache.absolutePath
            )
        } else {
            val intent = Intent(activity, SheetLoaderActivity::class.java)
            intent.putExtra("FD_URL", urlPair)
            intent.putExtra("FD_FILENAME", fileName)
            intent.putExtra("FD_CACHE_DIR_PATH", activityCacheDirPath)
            activity.startActivity(intent)
        }
    }
}
