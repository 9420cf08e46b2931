/*
 * Builds the value views of a record summary and binds record values to them, storing holders in
 * view tags so that a later bind reuses the views made earlier. getViewForMediaField creates the
 * empty view, and setRecordValuesForMediaField fills it. Images come from the memory cache or
 * through a LOAD_IMAGE action on actionHandler. Other files download into a cache folder for each
 * record and field and are tracked in the shared ZCViewUtil.downloaderRunningThreads map, so a
 * view bound again during a download still shows it as running. Subform values render as clickable
 * spanned text, or as a WebView page that calls back through a JavaScript interface. Sizes are dp
 * multiplied by the display density.
 */
package com.zoho.creator.ui.report.base.detailview

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.SubformViewHolder
import com.zoho.creator.ui.report.base.SummaryImageHolder
import com.zoho.creator.ui.report.base.SummaryImageHolder.MediaFieldViewHolder
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.layoutbuilder.AbstractLayoutBuilder
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.LoadImageUIActionInfo
import com.zoho.creator.ui.report.base.model.uiactions.OpenARFieldViewer
import com.zoho.creator.ui.report.base.model.uiactions.OpenFilePreviewInfo
import kotlinx.coroutines.launch
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Builds and fills the value views of a record summary's media, subform, rich text and AR fields:
 * images load in place and open the image preview, audio, video and files download in place and
 * then open, subform rows show as links (or in a web view when they hold images) that open the row's
 * summary, and AR models show their thumbnail and open the AR viewer.
 */
class ReportColumnLayoutBuilderForSummary(
    private val context: Context,
    val baseReport: ZCReport,
    private val properties: SubFormReportProperties?,
    private val layoutBuilder: AbstractLayoutBuilder,
    val actionHandler: ReportActionHandler,
    private val layoutBuilderHelper: LayoutBuilderHelper
) {
    /**
     * A Handler bound to the main looper, created along with the builder.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    private val density = context.resources.displayMetrics.density
    /**
     * Pixel height of each image, 150 dp by default, which is 300 px at density 2.0. It applies
     * only to image views created after it is set, because it is copied into their layout params.
     */
    private var imageHeight = (150 * density).toInt()

    /** The height of the images shown, in dp. */
    fun setImageHeight(heightDp: Int) {
        // The conversion truncates: 75 dp at density 1.5 gives 112 px.
        imageHeight = (heightDp * density).toInt()
    }

    /**
     * The view that shows a value of a media field: the image views of images and signatures, or
     * the file row of audio, video and file upload fields.
     */
    fun getViewForMediaField(field: ZCField): View {
        // The container starts vertical, which image and signature fields keep so their images
        // stack; file rows switch to horizontal below.
        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        if (field.type == ZCFieldType.IMAGE || field.type == ZCFieldType.SIGNATURE) {
            // Image holders live in the plain tag and file holders under R.id.holder_id;
            // setRecordValuesForMediaField reads each from the matching place, so the two must
            // stay in step.
            container.tag = SummaryImageHolder(container)
            return container
        }
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER_VERTICAL
        val icon = ZCCustomTextView(context, null)
        icon.text = context.getString(if (field.type == ZCFieldType.AUDIO) com.zoho.creator.ui.base.R.string.icon_music else com.zoho.creator.ui.base.R.string.icon_file)
        icon.textSize = 20f
        icon.setPadding(0, 0, (10 * density).toInt(), 0)
        container.addView(icon)
        val lines = LinearLayout(context)
        lines.orientation = LinearLayout.VERTICAL
        val line1 = ZCCustomTextView(context, null)
        line1.setTextColor(ZCBaseUtil.getThemeColor(context))
        val line2 = ZCCustomTextView(context, null)
        line2.textSize = 12f
        lines.addView(line1)
        lines.addView(line2)
        // Zero width with weight 1 lets the two text lines fill whatever the icon, progress bar
        // and more icon leave.
        container.addView(lines, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Hidden at first; setFileValue switches the holder between its progress and details
        // layouts according to the download state.
        val progressBar = ProgressBar(context)
        progressBar.visibility = View.GONE
        container.addView(progressBar, LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()))
        val more = ZCCustomTextView(context, null)
        more.text = context.getString(R.string.icon_more)
        // Shown by setFileValue only once the file exists locally; tapping it adds the file to
        // Downloads.
        more.visibility = View.GONE
        more.setPadding((10 * density).toInt(), 0, 0, 0)
        container.addView(more)
        container.setTag(R.id.holder_id, MediaFieldViewHolder(container, icon, line1, line2, more, progressBar))
        return container
    }

    fun setRecordValuesForMediaField(view: View, datablock: ZCDatablock?, record: ZCRecord, recordValue: ZCRecordValue, helper: ZCViewUtil.OnPostSummaryFileDownloadActionsHelper?) {
        val type = recordValue.field.type
        // Uses the same type split as getViewForMediaField, so the view must have been made for
        // the same field type; a file view without its holder is left untouched.
        if (type == ZCFieldType.IMAGE || type == ZCFieldType.SIGNATURE) {
            setImages(view, datablock, record, recordValue)
        } else {
            val holder = view.getTag(R.id.holder_id) as? MediaFieldViewHolder ?: return
            setFileValue(holder, datablock, record, recordValue, helper)
        }
    }

    private fun setImages(view: View, datablock: ZCDatablock?, record: ZCRecord, recordValue: ZCRecordValue) {
        val container = view as? LinearLayout ?: return
        val holder = container.tag as? SummaryImageHolder ?: SummaryImageHolder(container).also { container.tag = it }
        // Example: a display value "a.png, , b.png" gives [a.png, b.png].
        val values = recordValue.displayValue.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // The pool of image views only grows. Each image view is followed by its own progress bar
        // at the same index in the holder's lists, and views left over from a record with more
        // images stay in the layout and are hidden below.
        while (holder.imageViews.size < values.size) {
            val imageView = ImageView(context)
            imageView.adjustViewBounds = true
            imageView.scaleType = ImageView.ScaleType.FIT_START
            val progressBar = ProgressBar(context)
            progressBar.visibility = View.GONE
            container.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageHeight))
            container.addView(progressBar, LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()))
            holder.imageViews.add(imageView)
            holder.progressBars.add(progressBar)
        }
        for (i in holder.imageViews.indices) {
            val imageView = holder.imageViews[i]
            if (i >= values.size) {
                imageView.visibility = View.GONE
                continue
            }
            imageView.visibility = View.VISIBLE
            var taskHolder: ZCBaseUtil.MCImageDownloaderTaskHolder? = null
            // When the datablock's blockType is 2, the load also carries the datablock's view ID,
            // the field name prefixed with the base form link name and a dot, and the base record
            // ID.
            if (datablock != null && datablock.blockType == 2) {
                taskHolder = ZCBaseUtil.MCImageDownloaderTaskHolder()
                taskHolder.viewIDOfRelatedDataBlock = datablock.viewID
                taskHolder.imageFieldNameInRelatedDatablock = baseReport.baseFormLinkName + "." + recordValue.field.fieldName
                taskHolder.baseRecordId = baseReport.baseRecordIdForRelatedDataBlockCase
            }
            // A bitmap from the memory cache is set at once; otherwise actionHandler loads the
            // image, given the index i and the progress bar at that same index.
            val cached = com.zoho.creator.ui.report.base.ZCReportUIUtil.getBitmapFromMemCache(values[i])
            if (cached != null) {
                com.zoho.creator.ui.report.base.ZCReportUIUtil.setImageToBitmap(context, imageView, cached, record, recordValue, values[i], i, actionHandler)
            } else {
                actionHandler.executeAction(ReportUIAction.LOAD_IMAGE, LoadImageUIActionInfo(values[i], imageView, record.recordId, recordValue, holder.progressBars[i], null, taskHolder, i))
            }
        }
    }

    private fun getLocalFile(record: ZCRecord, recordValue: ZCRecordValue): File {
        // Example: a value ending in "/files/x/report.pdf" gives "report.pdf"; a value with no
        // slash is used whole.
        val fileName = recordValue.value.substringAfterLast('/')
        // There is one folder per report, record and field under the app cache; a file already
        // there counts as downloaded, both when binding and on a tap.
        val folder = File(context.cacheDir, "summary_files/" + baseReport.componentLinkName + "/" + record.recordId + "/" + recordValue.field.fieldName)
        return File(folder, fileName)
    }

    private fun setFileValue(holder: MediaFieldViewHolder, datablock: ZCDatablock?, record: ZCRecord, recordValue: ZCRecordValue, helper: ZCViewUtil.OnPostSummaryFileDownloadActionsHelper?) {
        val type = recordValue.field.type
        val fileDisplayName = recordValue.fileName ?: ZCBaseUtilKt.getFileDisplayName(recordValue.value)
        val localFile = getLocalFile(record, recordValue)
        // Built from the same parts as the folder, joined by underscores; this key links a
        // download in the shared map to whichever holder shows this value at the moment.
        val downloadFileId = baseReport.componentLinkName + "_" + record.recordId + "_" + recordValue.field.fieldName
        holder.setDownloadFileId(downloadFileId)
        val openText = context.getString(if (type == ZCFieldType.AUDIO || type == ZCFieldType.VIDEO) R.string.recordsummary_media_label_play else R.string.recordsummary_media_label_open)
        holder.mediaFieldLine2.text = fileDisplayName
        holder.mediaFieldLine2.visibility = View.VISIBLE
        // A running download is checked first, so a file already present in the folder still shows
        // as downloading while its download runs; otherwise the row shows open or play, or
        // download.
        if (ZCViewUtil.downloaderRunningThreads.containsKey(downloadFileId)) {
            holder.mediaFieldLine1.text = context.getString(R.string.recordsummary_media_label_downloading)
            holder.showProgressLayout()
        } else if (localFile.exists()) {
            holder.mediaFieldLine1.text = openText
            holder.showDetailsLayout()
            holder.moreOptionsView.visibility = View.VISIBLE
            if (type == ZCFieldType.AUDIO || type == ZCFieldType.VIDEO) {
                // The duration replaces the file name on the second line only when one could be
                // read and it is not empty.
                getFileDuration(localFile.path, type)?.let { if (it.isNotEmpty()) holder.mediaFieldLine2.text = it }
            }
        } else {
            holder.mediaFieldLine1.text = context.getString(R.string.recordsummary_media_label_download)
            holder.showDetailsLayout()
            holder.moreOptionsView.visibility = View.GONE
        }
        // Both listeners are set on every bind, replacing those left by the value this holder
        // showed before.
        holder.moreOptionsView.setOnClickListener {
            layoutBuilderHelper.addToDownloadsMediaStore(fileDisplayName, localFile)
        }
        holder.container.setOnClickListener {
            // A tap opens the preview when the file exists, starts a download when none is running
            // for this key, and otherwise does nothing.
            if (localFile.exists()) {
                actionHandler.executeAction(
                    ReportUIAction.OPEN_FILE_PREVIEW,
                    OpenFilePreviewInfo(baseReport, record.recordId, datablock, properties, recordValue, MediaFieldPreviewUiCallback(holder))
                )
            } else if (!ZCViewUtil.downloaderRunningThreads.containsKey(downloadFileId)) {
                val urlPair = ZOHOCreatorReportUtil.getFileDownloadURLPair(baseReport, datablock, record.recordId, properties, recordValue)
                // Creates the record's folder under the cache before the downloader is given its
                // path.
                localFile.parentFile?.mkdirs()
                val downloader = FileDownloader(urlPair, localFile.parent, localFile.name)
                downloader.setCreatorServiceDownload(true)
                downloader.setFileDownloadStatusListener(
                    MediaFileDownloadStatusListener(downloadFileId, holder, this, openText, type, localFile, helper, record, fileDisplayName)
                )
                // Registered before startDownload, so a rebind or a second tap during the download
                // sees it as running.
                ZCViewUtil.downloaderRunningThreads[downloadFileId] = downloader
                holder.mediaFieldLine1.text = context.getString(R.string.recordsummary_media_label_downloading)
                holder.showProgressLayout()
                downloader.startDownload()
            }
        }
    }

    /**
     * The length of an audio or video file as m:ss (h:mm:ss for an hour or more), or null.
     */
    fun getFileDuration(path: String, type: ZCFieldType): String? {
        // The type parameter plays no part in the result.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: return null
            // The remainder below a second is dropped. 3725000 ms is 3725 s, shown as 1:02:05;
            // 65000 ms shows as 1:05; 5000 ms shows as 0:05, with minutes unpadded below an hour.
            val seconds = millis / 1000
            if (seconds >= 3600) {
                String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
            } else {
                String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
            }
        } catch (e: Exception) {
            // A missing file or unreadable metadata gives null rather than an exception.
            null
        } finally {
            // Release has its own try, so a failure there cannot replace the value already
            // returned.
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Subform and linked lookup values show their rows as links that open a row's summary; rows
     * with images, rich text and HTML formulas show in a web view.
     */
    fun setRecordValuesForSubForm(view: View, datablock: ZCDatablock?, record: ZCRecord, recordValue: ZCRecordValue) {
        val layout = view as? LinearLayout ?: return
        // The holder is kept under R.id.holder_id, so the web view and text view are each created
        // at most once per layout and then toggled.
        val holder = layout.getTag(R.id.holder_id) as? SubformViewHolder ?: SubformViewHolder(layout).also { layout.setTag(R.id.holder_id, it) }
        val field = recordValue.field
        // The LinkedHashMap copy keeps the entries' iteration order, which sets each row's
        // position below.
        val entries = LinkedHashMap(recordValue.subformEntriesKeyValueList)
        // Example: a subform whose entries contain "<IMG src=…>" goes to the web view, because the
        // match ignores case; plain text entries use spanned text.
        val needsWebView = field.type == ZCFieldType.RICH_TEXT || field.type == ZCFieldType.FORMULA || entries.values.any { it.contains("<img", ignoreCase = true) }
        if (needsWebView) {
            if (holder.webView == null) {
                val webView = WebView(context)
                webView.isVerticalScrollBarEnabled = false
                // The page's click script and its onclick handlers call the JavaScript interface,
                // so they need JavaScript enabled.
                webView.settings.javaScriptEnabled = true
                layout.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                holder.webView = webView
            }
            holder.showWebview()
            val webView = holder.webView
            // Added on each bind, in place of the last record's, before the page below is loaded
            webView.addJavascriptInterface(SubFormJavaScriptInterface(recordValue, this, record, entries, context), "subformInterface")
            // The related view ID is passed only for a datablock whose blockType is 2, as with
            // images.
            val viewIdOfRelatedBlock = if (datablock != null && datablock.blockType == 2) datablock.viewID else null
            val owner = context as? AppCompatActivity
            // Inside an AppCompatActivity, loadSubFormWebView runs in its lifecycleScope and stops
            // with the activity; any other context loads the page from
            // constructHtmlForSubFormWebView straight away.
            if (owner != null) {
                owner.lifecycleScope.launch { loadSubFormWebView(webView, this@ReportColumnLayoutBuilderForSummary, record, recordValue, viewIdOfRelatedBlock) }
            } else {
                webView.loadDataWithBaseURL(null, constructHtmlForSubFormWebView(baseReport, record, recordValue, viewIdOfRelatedBlock), "text/html", "utf-8", null)
            }
            // The return keeps the text path below from also binding this value.
            return
        }
        if (holder.textView == null) {
            val textView = ZCCustomTextView(context, null)
            // LinkMovementMethod is what passes taps on the spans to their click handlers.
            textView.movementMethod = LinkMovementMethod.getInstance()
            layout.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            holder.setTextView(textView)
        }
        holder.showTextView()
        val builder = SpannableStringBuilder()
        // Rows are numbered from 0 in entry order. Example: three entries get spans 0, 1 and 2,
        // joined by newlines with none at the end.
        var position = 0
        for ((rowId, display) in entries) {
            if (builder.isNotEmpty()) builder.append("\n")
            val start = builder.length
            builder.append(ZCBaseUtilKt.stringFromHtml(display))
            val span = URLSpan(rowId)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the newline and the next row out of this row's span.
            builder.setSpan(SubFormClickableSpan(recordValue, this, position, record, entries, span), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            position++
        }
        holder.textView.text = builder
    }

    /**
     * The page shown in the web view of a subform value: one row per entry, each a link calling
     * openSubformSummary(position) of the page's bridge; other links go to loadUrl.
     */
    fun constructHtmlForSubFormWebView(report: ZCReport, record: ZCRecord, recordValue: ZCRecordValue, viewIdOfRelatedDataBlock: String?): String {
        val body = StringBuilder()
        val field = recordValue.field
        if (field.type == ZCFieldType.SUB_FORM || field.isLinkedLookup) {
            // Here rows are numbered from 1. Example: two entries call openSubformSummary(1) and
            // openSubformSummary(2); each display value is inserted into the page as HTML.
            var position = 1
            for ((_, display) in recordValue.subformEntriesKeyValueList) {
                body.append("<div class='row' onclick='subformInterface.openSubformSummary(").append(position).append(")'>")
                    .append(display).append("</div>")
                position++
            }
        } else {
            // Any other field puts its display value into the body as HTML.
            body.append(recordValue.displayValue)
        }
        // The viewport and img rule fit images to the screen width. The click listener runs in the
        // capture phase and finds the nearest enclosing link, cancels its navigation and passes
        // its href to loadUrl.
        return "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'>" +
                "<style>body{margin:0;font-family:sans-serif;font-size:14px;} img{max-width:100%;height:auto;} .row{padding:4px 0;}</style>" +
                "<script>document.addEventListener('click',function(e){var a=e.target.closest('a');if(a&&a.href){e.preventDefault();e.stopPropagation();subformInterface.loadUrl(a.href);}},true);</script>" +
                "</head><body>" + body + "</body></html>"
    }

    /**
     * An AR value shows the thumbnail of its first model; a tap opens the AR viewer on it.
     */
    fun setRecordValuesForARField(view: View, datablock: ZCDatablock?, record: ZCRecord, recordValue: ZCRecordValue) {
        val layout = view as? LinearLayout ?: return
        // Only the first model is shown; with no models the view is left as it was.
        val arModel = recordValue.arModels?.firstOrNull() ?: return
        // The thumbnail view is created once per layout, as a square imageHeight pixels on each
        // side, and kept under R.id.holder_id.
        var imageView = layout.getTag(R.id.holder_id) as? ImageView
        if (imageView == null) {
            imageView = ImageView(context)
            imageView.adjustViewBounds = true
            layout.addView(imageView, LinearLayout.LayoutParams(imageHeight, imageHeight))
            layout.setTag(R.id.holder_id, imageView)
        }
        com.zoho.creator.ui.report.base.ZCReportUIUtil.loadARModelThumbnailImage(context, baseReport, record.recordId, recordValue.field, arModel, imageView, true)
        // The listener is replaced on every bind, so a tap opens the model of the record bound
        // last.
        imageView.setOnClickListener {
            actionHandler.executeAction(ReportUIAction.OPEN_AR_FIELD_VIEWER, OpenARFieldViewer(baseReport, record.recordId, recordValue.field, arModel))
        }
    }
}
