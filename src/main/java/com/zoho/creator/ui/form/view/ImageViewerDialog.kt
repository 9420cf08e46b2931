/*
 * A full-screen dialog that shows the image for a record value, with a back control that closes
 * it. onCreate first asks the FormFragment in fragment_place for a cached bitmap, then tries the
 * record's local file path. If both fail, it starts OriginalBitmapDownloadTask and shows the
 * bitmap passed in meanwhile. isVisible tracks whether the back control is shown; taps on the
 * image flip it through toggle, and system UI visibility changes also set it. cancelAsyncTask
 * stops a running download, and the back press calls it before dismissing.
 */
package com.zoho.creator.ui.form.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ortiz.touch.TouchImageView
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.form.FormFragment
import com.zoho.creator.ui.form.ImageViewerForFileUploadActivity
import com.zoho.creator.ui.form.R
import com.zoho.creator.ui.form.ZCFormUtil

/**
 * context must be non-null when constructed, since the Dialog superclass receives context!!. It
 * must also be an AppCompatActivity whenever recordValue is set.
 */
class ImageViewerDialog(
    private var context: Context?,
    themeResId: Int,
    private var bitmap: Bitmap?,
    private var recordValue: ZCRecordValue?
) :
    Dialog(context!!, themeResId) {
    private var backImageView: ZCCustomTextView? = null
    private var previewImageview: TouchImageView? = null
    /**
     * True while the back control is shown; onCreate ends with it false.
     */
    private var isVisible = false
    private var originalImageLoadTask: ImageViewerForFileUploadActivity.OriginalBitmapDownloadTask? = null
    private var uiHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_screen_image_viewer_dialog_layout)
        isVisible = true
        previewImageview = findViewById(R.id.previewImageview) as TouchImageView
        backImageView = findViewById(R.id.toolbar_back_imageview) as ZCCustomTextView
        backImageView!!.setTextColor(Color.WHITE)

        backImageView?.setOnClickListener { view: View? ->
            dismiss()
        }

        previewImageview?.setOnClickListener { view: View? ->
            toggle()
        }

        // statusBarColor exists only from Lollipop on, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window!!.statusBarColor = context!!.resources.getColor(android.R.color.transparent)
        }

        // Lets the layout extend under the status bar so the image can fill the screen.
        previewImageview?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        var imageBitmap: Bitmap? = null
        var baseForm: FormFragment? = null
        if (context != null && recordValue != null) {
            val fragment =
                (context as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment_place)

            if (fragment is FormFragment) {
                baseForm = fragment
                // The cache is queried only when a cache key exists for the field.
                if (baseForm.getCacheKeyForBitmap(recordValue!!.field) != null) {
                    imageBitmap = baseForm.getBitmapFromCache(baseForm.getCacheKeyForBitmap(
                        recordValue!!.field))
                }
            }
        }
        previewImageview?.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility or View.SYSTEM_UI_FLAG_FULLSCREEN) == visibility) {
                isVisible = true
                if (backImageView != null) {
                    backImageView?.setVisibility(View.GONE)
                }
            } else {
                isVisible = false
                if (backImageView != null) {
                    backImageView?.setVisibility(View.VISIBLE)
                }
            }
        }
        // Decodes the local file only when the cache gave nothing and filePath is non-empty.
        if (imageBitmap == null
            && recordValue!!.filePath.length != 0
        ) {
            imageBitmap = ZCFormUtil.getImageFromPath(recordValue!!.filePath)
        }
        if (imageBitmap == null) {
            // The download fills previewImageview asynchronously, and the constructor's bitmap is
            // shown until it arrives.
            originalImageLoadTask = ImageViewerForFileUploadActivity.OriginalBitmapDownloadTask(
                recordValue!!.field,
                previewImageview,
                baseForm
            )
            originalImageLoadTask!!.execute()

            previewImageview?.setImageBitmap(bitmap)

        } else {

            previewImageview?.setImageBitmap(imageBitmap)
        }
        // Whichever source was used, the dialog opens with the back control hidden.
        isVisible = false
        if (backImageView != null) {
            backImageView?.setVisibility(View.GONE)
        }
    }

    /**
     * Shows or hides the back control depending on its current state.
     */
    fun toggle() {
        if (isVisible) {
            hideSystemBar()
        } else {
            showSystemBar()
        }
    }

    private fun hideSystemBar() {
        isVisible = false
        if (backImageView != null) {
            backImageView?.setVisibility(View.GONE)
        }
    }

    @SuppressLint("InlinedApi")
    private fun showSystemBar() {
        isVisible = true
        if (backImageView != null) {
            backImageView?.setVisibility(View.VISIBLE)
        }
    }


    // Cancels the original image download if it is still running
    fun cancelAsyncTask() {
        // Cancels with interruption only a task that exists and has not finished; a finished task
        // is left alone.
        if (originalImageLoadTask != null) {
            if (originalImageLoadTask!!.status != AsyncTask.Status.FINISHED) {
                originalImageLoadTask!!.cancel(true)
            }
        }
    }

    override fun onBackPressed() {
        cancelAsyncTask()
        super.onBackPressed()
    }
}
