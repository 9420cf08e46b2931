/*
 * Drives the screen side of one report image download. The progress layout is shown when loading
 * starts and hidden when loading finishes or is cancelled. On finish, the bitmap is cached by URL
 * and placed into the field's view. Views and the holding fragment come from UIHolderObject
 * references resolved with get(), so each step checks for null. When no bitmap arrives, one of
 * three fallbacks is shown: a download link for offline reports without network, a retry layout
 * when there is no network, or a file link for file upload fields while online. Retries call
 * downloadImage again with this same callback, so the cycle repeats.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ImageDownloadUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.zml.android.ui.ZMLElementLayout
import com.zoho.creator.zml.android.util.CustomFrameLayout
import com.zoho.creator.zml.android.util.CustomLinearLayout

/**
 * size and isOfflineEntriesFlow draw nothing here; both are only forwarded to downloadImage on
 * retry, and isOfflineEntriesFlow also to the preview activity.
 */
internal class ReportImageUICallback(private val uiHolderObject: ZCReportUIUtil.UIHolderObject, private val fileDownloadDataHolderForReport: ImageDownloadUtil.FileDownloadDataHolderForReport, private val context: AppCompatActivity, private val recordValue: ZCRecordValue, private val isOfflineEntriesFlow: Boolean, private val containerFrag: ZCFragment?, private val size: String) :
    ImageDownloadUtil.UICallback {

    override fun onLoadingStarted() {
        val progressBarLayout: View?
        progressBarLayout = uiHolderObject.progressBarLayoutRef?.get()
        progressBarLayout?.visibility = View.VISIBLE
    }

    override fun onLoadingFinished(asyncTaskInterface: ImageDownloadUtil.AsyncTaskInterface, bitmap: Bitmap?) {
        var progressBarLayout: View?
        progressBarLayout = uiHolderObject.progressBarLayoutRef?.get()
        progressBarLayout?.visibility = View.GONE
        val urlString = fileDownloadDataHolderForReport.urlString
        // The URL is cached before the stale-task check below, so a result is kept even when the
        // view now belongs to another task; the bitmap passed may be null.
        if (urlString != null) {
            ZCReportUIUtil.addBitmapToMemoryCache(urlString, bitmap)
        }
        val imageView = uiHolderObject.imageViewRef.get() as View?
        // Ignore results of a task that no longer belongs to this view
        if (ZCViewUtil.getBitmapWorkerTask(imageView) != asyncTaskInterface) {
            return
        }
        if (imageView != null) {
            // The view is made visible even when no bitmap arrived; the fallbacks below hide it
            // again where they replace it.
            imageView.visibility = View.VISIBLE
            if (bitmap != null) {
                // ImageView gets the bitmap as content, and LinearLayout and ZMLElementLayout get
                // it as a background drawable. Any other view type shows nothing new but still
                // gains the click listener.
                if (imageView is ImageView) {
                    imageView.setImageBitmap(bitmap)
                } else if (imageView is LinearLayout || imageView is ZMLElementLayout) {
                    imageView.background = BitmapDrawable(context.resources, bitmap)
                }
                val tag = imageView.getTag(R.id.imgview_customlayout_tag)
                // Only views with nothing stored under imgview_customlayout_tag get the preview
                // listener; tagged views keep whatever click handling they already have.
                if (tag == null) {
                    imageView.setOnClickListener {
                        val holdingFragment: Fragment?
                        holdingFragment = uiHolderObject.viewHoldingFragment?.get()
                        // The preview opens only while the holding fragment still resolves at tap
                        // time; the fragment itself is not passed on, only the activity, URL and
                        // image position.
                        if (holdingFragment != null) {
                            ZCReportUIUtil.callSummaryPreviewActivity(context, isOfflineEntriesFlow, fileDownloadDataHolderForReport, fileDownloadDataHolderForReport.urlString, fileDownloadDataHolderForReport.imgPosition)
                        }
                    }
                }
            } else {
                val isShowingOfflineView = fileDownloadDataHolderForReport.zcReport.isShowingOfflineView
                if (isShowingOfflineView && !ZCBaseUtil.isNetworkAvailable(context)) {
                    // Offline report: offer a link that downloads the missing image once online
                    if (recordValue.value.length > 0) {
                        val parentView: ViewGroup
                        parentView = imageView.parent as ViewGroup
                        val downloadRetryTextView = TextView(context)
                        downloadRetryTextView.textSize = 14f
                        downloadRetryTextView.setLinkTextColor(context.resources.getColor(R.color.material_text_link_color))
                        // The '#' anchor only gives link styling; no LinkMovementMethod is set on
                        // this view, so the click listener below does the work.
                        downloadRetryTextView.text = Html.fromHtml("<a href='#'>" + context.resources.getString(R.string.offline_report_files_download_message_image_not_found) + "</a>")
                        downloadRetryTextView.setOnClickListener {
                            if (ZCBaseUtil.isNetworkAvailable(context)) {
                                // The image view is left GONE here; the next onLoadingFinished
                                // call makes it visible again if its task is still current.
                                parentView.removeView(downloadRetryTextView)
                                ZCReportUIUtil.downloadImage(context, containerFrag, fileDownloadDataHolderForReport, uiHolderObject, size, isOfflineEntriesFlow, this@ReportImageUICallback)
                            } else {
                                ZCToast.makeText(context, context.resources.getString(R.string.commonerror_nonetwork), Toast.LENGTH_SHORT).show()
                            }
                        }
                        imageView.visibility = View.GONE
                        parentView.addView(downloadRetryTextView)
                    }
                } else if (!ZCBaseUtil.isNetworkAvailable(context)) {
                    // No network: show a retry layout in place of the image
                    if (recordValue.value.length > 0) {
                        val parentView = imageView.parent as ViewGroup
                        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        // Inflated without a parent, so it takes the image view's layout params to
                        // fill the same slot.
                        val networkRetryLayout = inflater.inflate(R.layout.networkerror_retry_customlayout, null)
                        networkRetryLayout.layoutParams = imageView.layoutParams
                        val isFromMediaField = parentView is CustomFrameLayout
                        // Ordinary parents get 17sp text and a fixed height of 84 times the
                        // density truncated to an int: a density of 2.75 becomes 2, giving 168 px
                        // rather than 231.
                        if (!isFromMediaField && parentView !is CustomLinearLayout) {
                            val retryTextView = networkRetryLayout.findViewById<View>(R.id.retryTextView) as ZCCustomTextView
                            retryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F)
                            networkRetryLayout.minimumHeight = context.resources.displayMetrics.density.toInt() * 84
                            networkRetryLayout.layoutParams.height = context.resources.displayMetrics.density.toInt() * 84
                        } else {
                            val retryTextView = networkRetryLayout.findViewById<View>(R.id.retryTextView) as ZCCustomTextView
                            retryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                        }
                        progressBarLayout = uiHolderObject.progressBarLayoutRef?.get()
                        progressBarLayout?.visibility = View.GONE
                        val holdingFragment = uiHolderObject.viewHoldingFragment?.get()
                        // The retry control is interactive only while the holding fragment
                        // resolves; otherwise a placeholder image is shown and the retry controls
                        // are hidden.
                        if (holdingFragment != null) {
                            val retryLayout = networkRetryLayout.findViewById<View>(R.id.retryLayout)
                            retryLayout.setOnClickListener {
                                if (ZCBaseUtil.isNetworkAvailable(context)) {
                                    // With the network back, the image view is shown again and the
                                    // retry layout is removed before the download restarts with
                                    // this same callback.
                                    imageView.visibility = View.VISIBLE
                                    parentView.removeView(networkRetryLayout)
                                    ZCReportUIUtil.downloadImage(context, containerFrag, fileDownloadDataHolderForReport, uiHolderObject, size, isOfflineEntriesFlow, this@ReportImageUICallback)
                                } else {
                                    // Without network, the spinner replaces the retry controls for
                                    // 300 ms, after which the controls return and a no-network
                                    // Snackbar is shown.
                                    networkRetryLayout.findViewById<View>(R.id.retryRelLayout).visibility = View.GONE
                                    networkRetryLayout.findViewById<View>(R.id.imgviewProgressBar).visibility = View.VISIBLE
                                    Handler().postDelayed({
                                        networkRetryLayout.findViewById<View>(R.id.retryRelLayout).visibility = View.VISIBLE
                                        networkRetryLayout.findViewById<View>(R.id.imgviewProgressBar).visibility = View.GONE
                                        val bar = Snackbar.make(networkRetryLayout, context.resources.getString(R.string.commonerror_nonetwork), Snackbar.LENGTH_SHORT)
                                        bar.show()
                                    }, 300)
                                }
                            }
                        } else {
                            val placeHolderImage = networkRetryLayout.findViewById<View>(R.id.placeHolderImage)
                            placeHolderImage.visibility = View.VISIBLE
                            networkRetryLayout.findViewById<View>(R.id.retryRelLayout).visibility = View.GONE
                        }
                        imageView.visibility = View.GONE
                        // In a CustomLinearLayout the retry layout is inserted at the image view's
                        // index, so it takes the image's place in the order; other parents append
                        // it at the end.
                        if (parentView is CustomLinearLayout) {
                            parentView.addView(networkRetryLayout, parentView.indexOfChild(imageView))
                        } else {
                            parentView.addView(networkRetryLayout)
                        }
                        // Rounded media fields get an outlined retry background; a corner radius
                        // of 0 keeps the inflated background.
                        if (isFromMediaField) {
                            val customFrameLayout = parentView as CustomFrameLayout
                            val radius = customFrameLayout.cornerRadius
                            if (radius > 0) {
                                val retryLayout = networkRetryLayout.findViewById<View>(R.id.retryLayout)
                                retryLayout.background = ContextCompat.getDrawable(context, R.drawable.media_field_retry_outline_stroke_rnd)
                            }
                        }
                    }
                } else {
                    // Image could not be loaded while online: show a download link for file upload fields
                    val field = recordValue.field
                    val value = recordValue.value
                    val zcReport = fileDownloadDataHolderForReport.zcReport
                    val fileLayout = uiHolderObject.fieldLayoutRef?.get()
                    // The link is added only for FILE_UPLOAD fields with a non-empty value and a
                    // resolved field layout; otherwise the image view stays visible with no
                    // bitmap.
                    if (value.length > 0 && field.type === ZCFieldType.FILE_UPLOAD && fileLayout != null) {
                        val uploadedClickHereView = TextView(context)
                        uploadedClickHereView.setTextColor(Color.rgb(204, 204, 204))
                        var fileName = recordValue.displayValue
                        // Everything up to and including the first underscore is dropped for
                        // display: "ab_cd_e.txt" becomes "cd_e.txt".
                        if (fileName!!.contains("_")) {
                            fileName = fileName.substring(fileName.indexOf("_") + 1)
                        }
                        // The href is built from the full displayValue, prefix included, while the
                        // visible text is the shortened, HTML-encoded name.
                        val uploadedClickHereText = "<a href='" + ZOHOCreator.getFileDownloadURL(recordValue.displayValue!!, zcReport.appOwner, zcReport.appLinkName, zcReport.componentName, false, field.fieldName, null, null) + "'>" + TextUtils.htmlEncode(fileName) + "</a>"
                        uploadedClickHereView.setMovementMethod(LinkMovementMethod.getInstance())
                        uploadedClickHereView.linksClickable = true
                        uploadedClickHereView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        uploadedClickHereView.text = Html.fromHtml(uploadedClickHereText)
                        val fileLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        // Margins are raw pixels, 30 on the left and right, not scaled by density.
                        fileLayoutParams.setMargins(30, 0, 30, 0)
                        uploadedClickHereView.gravity = Gravity.CENTER_VERTICAL
                        fileLayout.addView(uploadedClickHereView, fileLayoutParams)
                    }
                }
            }
        }
    }

    /**
     * Cancellation only hides the progress layout; the image view and any fallback views are left
     * as they are.
     */
    override fun onCancelled() {
        val progressBarLayout: View?
        progressBarLayout = uiHolderObject.progressBarLayoutRef?.get()
        progressBarLayout?.visibility = View.GONE
    }
}
