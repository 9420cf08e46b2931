/*
 * Shows one image from a report record in a zoomable view as one page of a pager, and adds
 * download and share actions when the field allows media download. The constructor does most of
 * the setup. It builds the download URL from the record value, the intent's subform extras and the
 * related data block id, and it derives a cache key and a display file name from the image value
 * string. onStart and setUserVisibleHint both call loadImage, but only the page that is started
 * and visible loads; loadImage runs loadImageAsync through executeAsync and then updates the view.
 * A bitmap cached under the key plus "_original" is reused before any download. Sharing writes a
 * temporary copy when no downloaded file exists, and that copy is deleted when the share activity
 * returns.
 */
package com.zoho.creator.ui.report.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.ortiz.touch.TouchImageView
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ImageDownloadUtil
import com.zoho.creator.ui.base.StorageUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.storage.StorageManager

import java.io.File
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.launch

class SummaryImagePreviewFragment : ZCFragment, CoroutineTaskInvoker {

    private var fragmentView: View? = null
    private var zcRecordValue: ZCRecordValue? = null
    private var imageValue: String? = null
    private var previewImageUrl: URLPair? = null
    private var mActivity: Activity? = null
    private var isOfflineFlow = false
    private var isFragmentStarted = false
    /**
     * Set once by the constructor. It decides whether the download and share items appear, and it
     * is passed negated to the download and file path helpers.
     */
    private val isMediaDownloadable: Boolean
    /**
     * Always the raw image value. The full image is cached under this key with "_original"
     * appended.
     */
    private var bitmapCacheKey: String? = null
    private var compDisplayName: String? = null
    /**
     * Stops loadImage from starting a second load while one is still running; onDestroyView resets
     * it.
     */
    private var isLoadingImage = false
        private set
    /**
     * Name given to the image when it is added to the media store: fileNameInCreator without the
     * text up to and including its first underscore.
     */
    var fileName = "Image"
        private set
    /**
     * Last path segment of the image value; it also names the temporary copy written for download
     * and share.
     */
    private var fileNameInCreator = "Image"
    var imageBitmap: Bitmap? = null
        private set

    /**
     * Leaves zcRecordValue null, so onCreate removes a fragment built this way.
     */
    constructor() : super() {
        this.fragmentView = null
        this.zcRecordValue = null
        this.isMediaDownloadable = false
        this.imageBitmap = null
    }

    /**
     * The intent must carry SUBFORM_APP_LINK_NAME and SUBFORM_VIEW_LINK_NAME whenever IS_SUBFORM
     * is true, and imageUrl and vString must be non-null; otherwise the !! operators throw.
     */
    @SuppressLint("ValidFragment")
    constructor(
        baseReport: ZCReport?,
        zcReport: ZCReport,
        imageUrl: String?,
        zcRecordValue: ZCRecordValue,
        viewIdOfRelatedDataBlock: String?,
        vString: String?,
        intent: Intent
    ) : super() {
        this.fragmentView = null
        this.imageBitmap = null
        this.zcRecordValue = zcRecordValue
        this.isMediaDownloadable = ZCBaseUtil.isMediaDownloadableForField(zcRecordValue)
        this.compDisplayName = zcReport.componentName
        this.imageValue = vString
        // Stays "-1" when the intent has no SUBFORM_REC_ID.
        var subFormRecId = "-1"
        val subReportProp: SubFormReportProperties?
        if (intent.getStringExtra("SUBFORM_REC_ID") != null) {
            subFormRecId = intent.getStringExtra("SUBFORM_REC_ID")!!
        }
        if (intent.getBooleanExtra("IS_SUBFORM", false)) {
            val linkSubAppLinkName = intent.getStringExtra("SUBFORM_APP_LINK_NAME")!!
            val linkSubViewLinkName = intent.getStringExtra("SUBFORM_VIEW_LINK_NAME")!!
            val linkSubCompId = intent.getLongExtra("LINK_SUB_VIEW_COMPONENT_ID", -1)
            val isInlineSubForm = intent.getBooleanExtra("IS_INLINE_SUBFORM", false)
            subReportProp = SubFormReportProperties(
                linkSubAppLinkName,
                linkSubViewLinkName,
                linkSubCompId,
                subFormRecId,
                isInlineSubForm
            )
        } else {
            subReportProp = null
        }
        // A task holder is made only to carry the related data block id; without that id, null is
        // passed.
        var imageDownloadTask: ZCBaseUtil.MCImageDownloaderTaskHolder? = null
        if (viewIdOfRelatedDataBlock != null) {
            imageDownloadTask = ZCBaseUtil.MCImageDownloaderTaskHolder()
            imageDownloadTask.viewIDOfRelatedDataBlock = viewIdOfRelatedDataBlock
        }

        previewImageUrl = ImageDownloadUtil.getFileDownloadURLForDownloadingFile(
            imageUrl!!, zcRecordValue,
            null,
            imageDownloadTask, subReportProp, imageValue, "1310", -1,
            true
        )

        this.bitmapCacheKey = imageValue
        // Example: "a/b/123_photo.png" splits into a last segment "123_photo.png" with its
        // underscore at index 3, so fileName becomes "photo.png".
        val imageName = this.bitmapCacheKey!!.split("/").toTypedArray()

        if (imageName.isNotEmpty()) {
            fileNameInCreator = imageName[imageName.size - 1]
            val saperatorIndex = fileNameInCreator.indexOf("_")
            if (fileNameInCreator.isNotEmpty()) {
                if (saperatorIndex != -1) {
                    // Requires at least two characters after the underscore: for "123_a" (length
                    // 5, index 3) the test is 4 < 4, so fileName stays "Image".
                    if (saperatorIndex + 1 < fileNameInCreator.length - 1) {
                        fileName = fileNameInCreator.substring(saperatorIndex + 1)
                    }
                } else {
                    // With no underscore, the whole segment is used as the name.
                    fileName = fileNameInCreator
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, which is where download and share are
        // added.
        setHasOptionsMenu(true)
        this.mActivity = getActivity()
        // Made again by the system without its record value and URL: it removes itself, so the
        // pager of SummaryImagePreviewActivity shows the page built anew in its place.
        if (zcRecordValue == null) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is kept in a field so that setImageToImageView and the lookups after loading
        // can find the image view and the no-image text.
        this.fragmentView = inflater.inflate(R.layout.layout_for_summary_image_preview_fragment, null, false)

        // Reuses the entry that loadImageAsync stores, so a recreated view can show the image
        // without downloading it again.
        this.imageBitmap = ZCBaseUtil.getBitmapFromMemCache("${this.bitmapCacheKey}_original")
        if (this.imageBitmap != null) {
            setImageToImageView()
        }
        return this.fragmentView
    }

    override fun onStart() {
        super.onStart()
        isFragmentStarted = true
        // Only the page the user is on loads at start; other pages load later, when
        // setUserVisibleHint reports them visible.
        if (isFragmentStarted && this.userVisibleHint) {
            loadImage()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The fragmentView check skips hints that arrive before the view exists or after
        // onDestroyView, since loadImage needs viewLifecycleOwner.
        if (isFragmentStarted && isVisibleToUser && this.fragmentView != null) {
            loadImage()
        }
    }

    /**
     * Runs inside executeAsync and fills imageBitmap. It does nothing when a bitmap is already
     * present or there is no URL. In the offline flow it first decodes bytes stored for the record
     * value and returns early if that works, skipping both download and cache.
     */
    fun loadImageAsync() {
        if (previewImageUrl != null && this.imageBitmap == null) {
            try {
                if (isOfflineFlow) {
                    try {
                        val imageByteArray = ZOHOCreator.recordDBHelper!!.getImageBitmap(zcRecordValue!!.value)
                        if (imageByteArray != null && imageByteArray.isNotEmpty()) {
                            this.imageBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
                        }
                        if (this.imageBitmap != null) {
                            return
                        }
                    } catch (ex: Exception) {
                        Log.e("Summary Image Preview", ex.message ?: "")
                    }
                }
                this.imageBitmap =
                    ZCBaseUtil.downloadBitmapFromUrl(
                        previewImageUrl,
                        true,
                        true,
                        compDisplayName,
                        true,
                        !isMediaDownloadable
                    )
                // This cache entry is the one onCreateView checks when a view is rebuilt.
                ZCBaseUtil.addBitmapToMemoryCache("${this.bitmapCacheKey}_original", this.imageBitmap)
            } catch (e: OutOfMemoryError) {
                Log.e("Summary Image Preview", e.message ?: "")
                // On OutOfMemoryError it falls back to the entry stored under the bare key,
                // without the "_original" suffix.
                this.imageBitmap = ZCBaseUtil.getBitmapFromMemCache(this.bitmapCacheKey)
            }
        }
    }

    /**
     * The coroutine is tied to the view's lifecycle, so destroying the view cancels it;
     * isLoadingImage keeps repeated visibility hints from starting parallel loads.
     */
    fun loadImage() {
        val parms = AsyncProperties(this)
        parms.progressbarId = R.id.summary_Image_Preview_Fragment_PreviewActivityProgressBar
        if (this.imageBitmap == null && !isLoadingImage) {
            isLoadingImage = true
            viewLifecycleOwner.lifecycleScope.launch {
                executeAsync(mActivity!!, parms) {
                    loadImageAsync()
                }
                // Runs after executeAsync finishes. The view then shows either the image or, if
                // imageBitmap is still null, the no-image text.
                isLoadingImage = false
                setImageToImageView()
            }
        }
    }

    /**
     * Shows either the zoomable image or the no-image text, never both.
     */
    private fun setImageToImageView() {
        val imageView = fragmentView!!.findViewById<TouchImageView>(R.id.summary_Image_Preview_Fragment_PreviewImageview)
        if (this.imageBitmap != null) {
            fragmentView!!.findViewById<View>(R.id.summary_Image_Preview_Fragment_No_Image_Found_TextView).visibility = View.GONE
            imageView.visibility = View.VISIBLE
            // Signature images are drawn on a white background.
            if (zcRecordValue!!.field.type == ZCFieldType.SIGNATURE) {
                imageView.setBackgroundColor(resources.getColor(R.color.white))
            }
            imageView.setImageBitmap(this.imageBitmap)
        } else {
            imageView.visibility = View.GONE
            fragmentView!!.findViewById<View>(R.id.summary_Image_Preview_Fragment_No_Image_Found_TextView).visibility = View.VISIBLE
        }
    }

    override fun getFragmentView(): View? {
        return this.fragmentView
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Adds no menu items when the field's media cannot be downloaded.
        if (!isMediaDownloadable) {
            super.onCreateOptionsMenu(menu, menuInflater)
        } else {
            menuInflater.inflate(R.menu.download_share, menu)
            val shareMenu = menu.findItem(R.id.action_share)
            shareMenu.title = (mActivity!!.resources.getString(R.string.sectionsettings_label_share))
            shareMenu.icon = FontIconDrawable(getActivity(), getString(R.string.icon_share), 22, Color.WHITE)
            val downloadMenu = menu.findItem(R.id.action_download)
            downloadMenu.title = mActivity!!.resources.getString(R.string.ui_label_download)
            downloadMenu.icon = FontIconDrawable(getActivity(), getString(R.string.icon_default_download), 22, Color.WHITE)
            super.onCreateOptionsMenu(menu, menuInflater)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Prefers the file already stored at the path derived from the download URL. If that
            // file is missing, it writes the current bitmap to the temporary path and adds that
            // copy to the media store under fileName.
            R.id.action_download -> {
                var mImageMediaStorage: File? = null
                var filePathFromUrl: String? = null
                try {
                    filePathFromUrl = StorageUtil.getFilePathFromDownloadImageURLForSummary(mActivity, URL(previewImageUrl!!.toURLString()), compDisplayName, !isMediaDownloadable)
                } catch (e: MalformedURLException) {
                    Log.e("Summary Image Preview", e.message ?: "")
                }

                if (filePathFromUrl != null) {
                    mImageMediaStorage = File(filePathFromUrl)
                }
                if (mImageMediaStorage == null || !mImageMediaStorage.exists()) {
                    StorageUtil.writeImageToFile(
                        StorageUtil.getShareImageDummyStorageFolder(mActivity, fileNameInCreator),
                        this@SummaryImagePreviewFragment.imageBitmap
                    )
                    mImageMediaStorage = File(StorageUtil.getShareImageDummyStorageFolder(mActivity, fileNameInCreator))
                }
                if (mImageMediaStorage.exists()) {
                    StorageManager.externalPublicStorage.addToImageMediaStore(mActivity as AppCompatActivity, this@SummaryImagePreviewFragment.fileName, mImageMediaStorage)
                }
                return true
            }
            R.id.action_share -> {
                // Called directly below when checkAppPermission returns true; otherwise the
                // permission flow decides whether it runs.
                val permissionCallBack = object : AppPermissionRequestCallback {
                    override fun onPermissionGranted() {
                        var mImageMediaStorage: File? = null
                        var filePathFromUrl: String? = null
                        try {
                            filePathFromUrl = StorageUtil.getFilePathFromDownloadImageURLForSummary(mActivity, URL(previewImageUrl!!.toURLString()), compDisplayName, !isMediaDownloadable)
                        } catch (e: MalformedURLException) {
                            Log.e("Summary Image Preview", e.message ?: "")
                        }

                        if (filePathFromUrl != null) {
                            mImageMediaStorage = File(filePathFromUrl)
                        }
                        // Falls back to a temporary copy of the bitmap when no downloaded file
                        // exists or the URL could not be parsed.
                        if (mImageMediaStorage == null || !mImageMediaStorage!!.exists()) {
                            StorageUtil.writeImageToFile(StorageUtil.getShareImageDummyStorageFolder(mActivity, fileNameInCreator),
                                this@SummaryImagePreviewFragment.imageBitmap)
                            mImageMediaStorage = File(StorageUtil.getShareImageDummyStorageFolder(mActivity, fileNameInCreator))
                        }

                        if (mImageMediaStorage!!.exists()) {
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.type = "image/*"
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                shareIntent.putExtra(
                                    Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(mActivity!!, mActivity!!.applicationContext.packageName + ".provider",
                                        (mImageMediaStorage)!!
                                    )
                                )
                            } else {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mImageMediaStorage))
                            }
                            // Request code 1000 is matched in onActivityResult to delete the
                            // temporary copy.
                            startActivityForResult(shareIntent, 1000)
                        } else {
                            // Reached when neither a downloaded file nor the temporary copy
                            // exists.
                            ZCBaseUtil.showAlertDialog(getActivity(), mActivity!!.resources.getString(R.string.recordsummary_photopreview_errormessage_share), "")
                        }
                    }
                    override fun onPermissionRequestDenied(){}
                }
                // Sharing is offered only after the bitmap has loaded.
                if (imageBitmap != null && AppPermissionsUtil.checkAppPermission(getActivity(), this, 103, 211, true, false, null, permissionCallBack)) {
                    permissionCallBack.onPermissionGranted()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        fragmentView = null
        // The next view takes the bitmap from the memory cache again. Resetting isLoadingImage
        // lets the new view start a load if the old one was cancelled.
        imageBitmap = null
        isLoadingImage = false
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            // Deletes the temporary path whether or not the share used it.
            StorageUtil.deleteFile(StorageUtil.getShareImageDummyStorageFolder(mActivity, fileNameInCreator))
        }
    }

    /**
     * Must be set before loading starts to affect loadImageAsync's database lookup.
     */
    fun setOfflineFlow(isOfflineFlow: Boolean) {
        this.isOfflineFlow = isOfflineFlow
    }

    override fun reloadComponent() {

    }
}
