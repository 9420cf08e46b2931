/*
 * Holds the views of one field value in a record summary. The outer holder keeps two lists, image
 * views and progress bars, one pair for each image of the value. The nested holder keeps the views
 * of a file value and switches them between a loading state and a details state. downloadFileId
 * ties those views to one download.
 */
package com.zoho.creator.ui.report.base

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * The views of an image or signature value in a record summary: one image view (with its loader)
 * per image of the value.
 */
class SummaryImageHolder(val container: LinearLayout) {
    /**
     * Index i here goes with index i of progressBars, the loader of the same image. Both lists
     * must be filled in the same order.
     */
    val imageViews: MutableList<ImageView> = ArrayList()
    val progressBars: MutableList<ProgressBar> = ArrayList()

    /**
     * The views of an audio, video or file value in a record summary: the icon, the action line
     * ("Download", "Play", "Open"), the second line (file name or duration) and the more-options
     * icon, shown once the file is on the device. downloadFileId tells which download the views
     * show.
     */
    class MediaFieldViewHolder(
        val container: LinearLayout,
        val iconView: ZCCustomTextView,
        val mediaFieldLine1: ZCCustomTextView,
        val mediaFieldLine2: ZCCustomTextView,
        val moreOptionsView: ZCCustomTextView,
        val progressBar: ProgressBar
    ) {
        // Null when no download is bound. A download's update can compare its own id with this one
        // before it changes these views.
        private var downloadFileId: String? = null

        fun getDownloadFileId(): String? {
            return downloadFileId
        }

        fun setDownloadFileId(downloadFileId: String?) {
            this.downloadFileId = downloadFileId
        }

        /** Shows the file's lines in place of the download progress. */
        fun showDetailsLayout() {
            // Hides the loader and shows the action line. moreOptionsView, which
            // showProgressLayout hides, is left as it is here.
            progressBar.visibility = View.GONE
            mediaFieldLine1.visibility = View.VISIBLE
        }

        // While loading, the more-options icon is hidden along with the details. The line views
        // are left as they are.
        fun showProgressLayout() {
            progressBar.visibility = View.VISIBLE
            moreOptionsView.visibility = View.GONE
        }
    }
}
