/*
 * Shows an in-app preview of one file item taken from the activity's shared view model, or an
 * error panel with a download or open button when the file can't be shown. In onActivityCreated
 * the fragment links to the host activity if it implements BottomSheetInterface, observes the
 * item's filePath and filePreviewInfo, and starts loading only once, when the view model's
 * currentItem equals this fragment's item. initiatePreview asks the item to download, offers
 * opening for XLS, or shows the error panel. Results come back through the observers, which hide
 * the progress bar and then call showPreview or an error method. showPreview picks a text, image,
 * PDF or media renderer by file type, and a media player created there is released in onDestroy.
 */
package com.zoho.creator.ui.base

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.iterator
import androidx.lifecycle.ViewModelProvider

import com.zoho.creator.customviews.filepreview.FilePreviewListener
import com.zoho.creator.customviews.filepreview.media.AudioPlayerHelper
import com.zoho.creator.customviews.filepreview.media.UIControllerView
import com.zoho.creator.customviews.filepreview.media.VideoPlayerHelper
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.viewmodel.FilePreviewActivityViewModel

import java.io.File
import java.io.IOException

/**
 * All preview state comes from the item passed in; the lateinit views below are assigned in
 * onCreateView and must not be read before it runs.
 */
class FilePreviewFragment(private val previewItem: FilePreviewActivityViewModel.ZCFilePreviewItem) : ZCFragment() {

    private lateinit var mFragmentView: View
    private lateinit var progressBarView: View
    private lateinit var previewNotAvailableLayout: CustomLinearLayout

    /**
     * Set only when the host activity implements BottomSheetInterface; every use goes through ?.,
     * so with any other host the sheet updates are skipped and touches are never intercepted.
     */
    private var bottomSheetInterface: BottomSheetInterface? = null

    private lateinit var previewNotAvailableTextView: ZCCustomTextView

    private lateinit var previewNotAvailableIcon: ZCCustomTextView

    private lateinit var previewNotAvailableDownloadButton: ZCCustomButton

    /**
     * Holds the audio or the video player created in showMediaPreview, despite its name; it stays
     * null for other file types.
     */
    private var audioPreviewHelper: AudioPlayerHelper? = null

    /**
     * Guards initiatePreview so it runs at most once per fragment instance, even if currentItem
     * emits this same item again.
     */
    private var isPreviewInitiated = false

    private lateinit var viewModel: FilePreviewActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Share is shown only after the file is downloaded and download only before it; for example,
     * isFileDownloaded false shows download and hides share. Other menu items are left untouched.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        for (menuItem in menu) {
            val id = menuItem.itemId
            if (id == R.id.zc_preview_menu_share) {
                menuItem.isVisible = previewItem.isFileDownloaded
            } else if (id == R.id.zc_preview_menu_download) {
                menuItem.isVisible = !previewItem.isFileDownloaded
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.zc_preview_menu_download -> {
                downloadFile(activity, previewItem)
                true
            }
            R.id.zc_preview_menu_share -> {
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mFragmentView = inflater.inflate(R.layout.zc_file_preview_fragment, container, false)
        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true)
        progressBarView = mFragmentView.findViewById(R.id.relativelayout_progressbar)
        progressBarView.findViewById<CustomProgressBar>(R.id.pb1).apply {
            setCustomColor(true)
            setProgressColor(Color.BLACK)
        }
        previewNotAvailableLayout = mFragmentView.findViewById(R.id.zc_file_preview_not_supported_layout)
        previewNotAvailableTextView = mFragmentView.findViewById(R.id.zc_file_preview_error_message_text_view)
        previewNotAvailableDownloadButton = mFragmentView.findViewById(R.id.zc_file_preview_download_button)
        previewNotAvailableIcon = mFragmentView.findViewById(R.id.icon_for_error_screen)
        previewNotAvailableDownloadButton = mFragmentView.findViewById(R.id.zc_file_preview_download_button)
        previewNotAvailableDownloadButton.setOnClickListener {
            downloadFile(activity, previewItem)
        }
        // The lambda decides interception: it returns true only while the file-info sheet is
        // showing, so a tap reaches the click listener below and closes the sheet instead of
        // reaching the content. With no interface it returns false.
        previewNotAvailableLayout.setOnInterceptTouchEventListener {
            bottomSheetInterface?.isBottomSheetShowing() ?: false
        }
        previewNotAvailableLayout.setOnClickListener {
            bottomSheetInterface?.hideFileInfoBottomSheet()
        }
        val contentLayout = mFragmentView.findViewById<CustomLinearLayout>(R.id.zc_file_preview_container_layout)
        contentLayout.setOnInterceptTouchEventListener {
            bottomSheetInterface?.isBottomSheetShowing() ?: false
        }
        contentLayout.setOnClickListener {
            bottomSheetInterface?.hideFileInfoBottomSheet()
        }
        return mFragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // activity!! throws if the fragment is detached; the activity scope makes currentItem the
        // same instance the host activity sees.
        viewModel = ViewModelProvider(activity!!).get(FilePreviewActivityViewModel::class.java)

        val parentActivity: Activity? = activity
        if (parentActivity is BottomSheetInterface) {
            bottomSheetInterface = parentActivity
        }
        // init is called before fileType or any of the item's observable data is read.
        previewItem.init()
        if (previewItem.fileType == FilePreviewUtil.FileType.IMAGE) {
            // For images, a bitmap cached by the detail view, keyed by displayValue, is shown at
            // once while the full file is still loading; the bitmap may be null.
            val bitmap = ZCBaseUtil.getBitmapFromDetailViewMemCache(previewItem.recordValue.displayValue)
            mFragmentView.findViewById<ImageView>(R.id.zc_file_preview_image_view).apply {
                visibility = View.VISIBLE
                setImageBitmap(bitmap)
            }
        }
        registerListener()

        // Fragments for other items keep waiting until their own item becomes current; after that,
        // further emissions are ignored.
        viewModel.currentItem.observe(viewLifecycleOwner, { item ->
            if (item == previewItem && !isPreviewInitiated) {
                isPreviewInitiated = true
                initiatePreview(previewItem.fileType)
            }
        })
    }

    private fun registerListener() {
        // The fragment's view lifecycle is used as the owner, so this observer is removed when the
        // view is destroyed.
        previewItem.filePath.observe(viewLifecycleOwner, { resource ->
            progressBarView.visibility = View.GONE
            // Every emission first hides the progress bar. LOADING turns it back on, SUCCESS
            // renders from the local path, and ERROR shows the common error text.
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    progressBarView.visibility = View.VISIBLE
                }
                ResourceStatus.SUCCESS -> {
                    showPreview()
                }
                ResourceStatus.ERROR -> {
                    showPreviewNotAvailable(true)
                }
            }
        })

        // The previewStatus codes are mapped as follows: 200 renders, 202 retries later,
        // 404/500/501 shows not available and 413 shows the size error. Any other code leaves the
        // progress bar hidden and shows nothing.
        previewItem.filePreviewInfo.observerEvent(this, {
            progressBarView.visibility = View.GONE
            when (it.status) {
                ResourceStatus.LOADING -> {
                    progressBarView.visibility = View.VISIBLE
                }
                ResourceStatus.SUCCESS -> {
                    val data = it.data
                    if (data == null) {
                        showPreviewNotAvailable(false)
                    } else {
                        when (data.previewStatus) {
                            200 -> {
                                showPreview()
                            }
                            202 -> {
                                // Preview is still being prepared; retry after a delay
                                Handler(Looper.getMainLooper()).postDelayed(
                                    {
                                        // The retry after 30000 ms (30 seconds) reuses this
                                        // event's asyncProperties. Its result returns through this
                                        // same observer, so a repeated 202 schedules another retry
                                        // each time.
                                        previewItem.downloadFileIfRequired(it.asyncProperties)
                                    }, 30000L
                                )
                            }
                            404, 500, 501 -> {
                                showPreviewNotAvailable(false)
                            }
                            413 -> {
                                showFileSizeLimitExceededError()
                            }
                        }
                    }
                }
                ResourceStatus.ERROR -> {
                    // A failed info request shows the common error message.
                    showPreviewNotAvailable(true)
                }
            }
        })
    }

    internal fun initiatePreview(fileType: FilePreviewUtil.FileType) {
        // The properties are built with an empty block and passed to the item's download.
        val asyncProperties = viewModel.asyncProperties { }
        when (fileType) {
            // These five types need the file or its preview info fetched first; the result is
            // rendered later by the observers in registerListener, not here.
            FilePreviewUtil.FileType.TEXT, FilePreviewUtil.FileType.IMAGE, FilePreviewUtil.FileType.PDF, FilePreviewUtil.FileType.AUDIO, FilePreviewUtil.FileType.VIDEO -> {
                previewItem.downloadFileIfRequired(asyncProperties)
            }
            FilePreviewUtil.FileType.XLS -> {
                // XLS is never downloaded for in-app preview; it only gets the open screen.
                showOpenInSheetScreen()
            }
            else -> {
                showPreviewNotAvailable(false)
            }
        }
    }

    private fun showPreview() {
        // The container is made visible before the type-specific renderer adds or shows its view
        // inside it.
        mFragmentView.findViewById<CustomLinearLayout>(R.id.zc_file_preview_container_layout).visibility = View.VISIBLE
        when (previewItem.fileType) {
            FilePreviewUtil.FileType.TEXT -> {
                showTextPreview()
            }
            FilePreviewUtil.FileType.IMAGE -> {
                showImagePreview()
            }
            FilePreviewUtil.FileType.PDF -> {
                // Below API 21 a PDF gets the not-available panel instead of a renderer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showPDFPreview()
                } else {
                    showPreviewNotAvailable(false)
                }
            }
            FilePreviewUtil.FileType.AUDIO -> {
                showMediaPreview(false)
            }
            FilePreviewUtil.FileType.VIDEO -> {
                showMediaPreview(true)
            }
            FilePreviewUtil.FileType.XLS -> {
                showOpenInSheetScreen()
            }
            else -> {
                showPreviewNotAvailable(false)
            }
        }
        // The sheet info is filled after rendering, whatever branch ran.
        bottomSheetInterface?.fillBottomSheetInfo()
    }

    private fun showOpenInSheetScreen() {
        bottomSheetInterface?.fillBottomSheetInfo()
        try {
            // Opening in a sheet needs the optional preview support library
            Class.forName("com.zoho.creator.filepreviewsupportlibrary.ExternalLibraryPreviewUtil")
            val downloadPair = ZOHOCreatorReportUtil.getFileDownloadURLPair(
                previewItem.baseReport,
                previewItem.dataBlock,
                previewItem.recordId,
                previewItem.subFormReportProperties,
                previewItem.recordValue
            )
            val value = previewItem.recordValue.value
            // The file name is the last '/'-separated segment of the stored value, for example
            // "a/b/report.xlsx" gives "report.xlsx"; a value without '/' is used whole.
            val temp = value.split("/")
            val fileName = temp[temp.size - 1]
            // On API levels below 21 this block is skipped and no view is changed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                previewNotAvailableTextView.text = previewItem.displayFileName
                previewNotAvailableLayout.visibility = View.VISIBLE
                previewNotAvailableDownloadButton.text = getString(R.string.ui_label_open)
                previewNotAvailableIcon.visibility = View.VISIBLE
                // The panel's button is rewired from downloading to opening the file through
                // FilePreviewUtil, and its label is changed to the open text.
                previewNotAvailableDownloadButton.setOnClickListener {
                    FilePreviewUtil.downloadFileAndShowPreview(activity!!, downloadPair, fileName, object : FilePreviewUtil.UICallback {})
                }
            }
        } catch (e: Exception) {
            showPreviewNotAvailable(false)
        }
    }

    private fun showImagePreview() {
        // The local path is read from the current filePath value, cast to Resource and then to
        // String.
        val filePath = File((previewItem.filePath.value as Resource<*>).data as String)
        val bitmap = BitmapFactory.decodeFile(filePath.absolutePath)
        // decodeFile returns null when the file can't be decoded as an image.
        if (bitmap == null) {
            // As with a PDF that cannot be rendered: the file is dropped from the cache, so the
            // next attempt downloads a fresh copy.
            previewItem.clearCacheFile()
            showPreviewNotAvailable(true)
            return
        }
        mFragmentView.findViewById<ImageView>(R.id.zc_file_preview_image_view).apply {
            visibility = View.VISIBLE
            setImageBitmap(bitmap)
            previewItem.let {
                // The decoded size is stored on the item so other code can read the image
                // dimensions.
                it.imageHeight = bitmap.height
                it.imageWidth = bitmap.width
            }
        }
    }

    /**
     * true gives the generic "error occurred" text (failed download or unreadable file); false
     * gives "preview not available" (unsupported type or server status).
     */
    private fun showPreviewNotAvailable(isCommonError: Boolean) {
        bottomSheetInterface?.fillBottomSheetInfo()
        if (isCommonError) {
            previewNotAvailableTextView.text = activity?.resources?.getString(R.string.commonerror_erroroccured)
        } else {
            previewNotAvailableTextView.text = activity?.resources?.getString(R.string.file_preview_error_not_available)
        }
        previewNotAvailableLayout.visibility = View.VISIBLE
    }

    private fun showFileSizeLimitExceededError() {
        bottomSheetInterface?.fillBottomSheetInfo()
        previewNotAvailableTextView.text = activity?.resources?.getString(R.string.file_preview_error_size_exceeded)
        previewNotAvailableLayout.visibility = View.VISIBLE
    }

    private fun showMediaPreview(isVideoPlayer: Boolean) {
        // The method returns silently if the fragment is detached. After inflate() a ViewStub
        // removes itself from the hierarchy, so a second call finds no stub and returns here.
        val activity = activity ?: return
        val mediaPreviewParentStub = mFragmentView.findViewById<ViewStub>(R.id.zc_file_preview_media_view)
                ?: return
        // The progress bar stays visible until the player reports onLoadCompleted.
        progressBarView.visibility = View.VISIBLE
        mediaPreviewParentStub.inflate()
        val videoContainer = mFragmentView.findViewById<LinearLayout>(R.id.zc_media_preview_layout)
        val playPauseBtn = mFragmentView.findViewById<ZCCustomTextView>(R.id.zc_file_preview_media_controller_play_pause_btn)
        // Zero padding and thumb offset let the seek bar track start at the view's edges.
        val seekBar = mFragmentView.findViewById<SeekBar>(R.id.zc_file_preview_media_controller_seek_bar).apply {
            setPadding(0, 0, 0, 0)
            thumbOffset = 0
        }
        // The seek bar, the two time text views and the play/pause button are bundled and handed
        // to the player helper through setUIControllerView.
        val uiController = UIControllerView.Builder().apply {
            setSeekBar(seekBar)
            setIncreasingTextView(mFragmentView.findViewById<View>(R.id.zc_file_preview_media_controller_increase_time_text_view) as TextView)
            setDecreasingTextView(mFragmentView.findViewById<View>(R.id.zc_file_preview_media_controller_decrease_time_text_view) as TextView)
            setPlayPauseView(playPauseBtn)
        }.build()

        val previewStateChangeListener = MediaPreviewStateChangeListener(playPauseBtn, activity)

        val filePreviewListener = object : FilePreviewListener {
            // Called when the player has loaded. It hides the progress bar, and for audio only it
            // also shows the audio layout; video shows in videoContainer.
            override fun onLoadCompleted() {
                progressBarView.visibility = View.GONE
                mediaPreviewParentStub.visibility = View.VISIBLE
                if (!isVideoPlayer) {
                    mFragmentView.findViewById<View>(R.id.zc_file_preview_audio_view).visibility = View.VISIBLE
                }
            }

        }
        // initialize() is called before the video view is taken and before the controller and
        // listeners are registered.
        audioPreviewHelper = if (isVideoPlayer) {
            FilePreviewImplFactory.createVideoPlayerInstance(activity)
        } else {
            FilePreviewImplFactory.createAudioPlayerInstance(activity)
        }
        audioPreviewHelper?.initialize()
        if (isVideoPlayer) {
            // The cast relies on the factory returning a VideoPlayerHelper when isVideoPlayer is
            // true.
            videoContainer.addView((audioPreviewHelper as VideoPlayerHelper).getVideoView())
        }
        audioPreviewHelper?.setUIControllerView(uiController)
        audioPreviewHelper?.registerStateChangeListener(previewStateChangeListener)
        audioPreviewHelper?.registerPlayerListener(filePreviewListener)

        // With a 200 preview status, the server's DASH manifest URL for the file id is streamed
        // with the item's headers. Otherwise the downloaded local file plays; if there is no path,
        // nothing plays and the progress bar stays visible.
        val previewInfo = previewItem.filePreviewInfo.value?.peekContent()?.data
        if (previewInfo != null && previewInfo.previewStatus == 200) {
            val headers = previewItem.headers
            val mpdURL = ZOHOCreatorReportUtil.getDashManifestUrlForFilePreview(previewInfo.fileId, isVideoPlayer)
            audioPreviewHelper?.playFromUrl(mpdURL.toURLString(), headers, isVideoPlayer)
        } else {
            val path = previewItem.filePath.value?.data
            path?.let {
                audioPreviewHelper?.playFromFile(File(it))
            }
        }
    }

    private fun showPDFPreview() {
        val activity = activity ?: return
        val filePath = File((previewItem.filePath.value as Resource<*>).data as String)
        val pdfView = FilePreviewImplFactory.createPdfPreviewImplInstance(activity)
        val contentLayout = mFragmentView.findViewById<LinearLayout>(R.id.zc_file_preview_container_layout)
        val view = pdfView.getView()
        // The PDF view is added to the container before startPreview renders into it.
        contentLayout.addView(view)
        try {
            pdfView.startPreview(view, filePath)
        } catch (e: IOException) {
            Log.e("Preview Fragment", e.message ?: "")
            // An unreadable PDF is removed from the cache, so the next attempt downloads a fresh
            // copy, and the common error is shown.
            previewItem.clearCacheFile()
            showPreviewNotAvailable(true)
        }
    }

    private fun showTextPreview() {
        val filePath = File((previewItem.filePath.value as Resource<*>).data as String)
        val textView = mFragmentView.findViewById<ZCCustomTextView>(R.id.zc_file_preview_text_file_view)
        // The whole file is read into the text view at once; ScrollingMovementMethod lets the
        // TextView scroll its own content.
        textView.text = ZOHOCreator.readResponseFromFile(filePath)
        textView.visibility = View.VISIBLE
        textView.movementMethod = ScrollingMovementMethod()
    }

    override fun reloadComponent() {
    }

    override fun getFragmentView(): View {
        return mFragmentView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released when the fragment is destroyed, not when its view is; nothing
        // happens when no media was shown.
        audioPreviewHelper?.releaseMediaPlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity. fillBottomSheetInfo is called whenever a preview or error
     * state is shown, and the other two drive the touch interception and tap-to-close set up in
     * onCreateView.
     */
    interface BottomSheetInterface {
        fun fillBottomSheetInfo()

        fun isBottomSheetShowing(): Boolean
        fun hideFileInfoBottomSheet(): Boolean
    }

    companion object {
        /**
         * Does nothing when activity is null. Both the menu action and the error panel's download
         * button start downloads through this method.
         */
        internal fun downloadFile(activity: Activity?, previewItem: FilePreviewActivityViewModel.ZCFilePreviewItem) {
            if (activity != null) {
                val downLoadCallBack: AppPermissionRequestCallback = object : AppPermissionRequestCallback {
                    override fun onPermissionGranted() {
                        DownloadManagerDelegate.getInstance(activity)
                            .downloadFile(previewItem.downloadUrl, previewItem.displayFileName)
                        // The toast shows the downloading message followed by "..." once the
                        // download is handed to DownloadManagerDelegate.
                        Toast.makeText(
                            activity,
                            activity.resources.getString(R.string.photo_preview_message_downloading) + "...",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onPermissionRequestDenied() {
                    }
                }
                // When checkAppPermission returns true, the granted path runs immediately.
                // Otherwise the download starts only if the callback's onPermissionGranted is
                // invoked later, and a denial does nothing.
                if (AppPermissionsUtil.checkAppPermission(
                        activity,
                        null,
                        103,
                        211,
                        true,
                        false,
                        null,
                        downLoadCallBack
                    )
                ) {
                    downLoadCallBack.onPermissionGranted()
                }
            }
        }
    }
}
