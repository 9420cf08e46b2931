/*
 * Shows a placeholder page with a progress bar or a retry prompt while a RecordSummaryViewModel
 * loads records. It receives the view model through its constructor. It styles the retry button
 * with the theme colour and shows the retry state at creation when offline, unless the last
 * records event came from a retry load. A retry tap either starts loading more records, tagged
 * actionID 1, or shows the retry prompt again when offline. showReloadPage switches the views to
 * the retry state.
 */
package com.zoho.creator.ui.report.base.detailview

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.viewmodels.RecordSummaryViewModel

class EmptyFragment(private val viewModel: RecordSummaryViewModel) : Fragment() {

    /**
     * These views are assigned in onCreateView, so calling showReloadPage before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageViewReloadForNetworkBtn: View
    private lateinit var networkErrorMessageTextView: ZCCustomTextView
    private lateinit var progressBarView: ProgressBar
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.progressar_for_pager, container, false)
        val reloadButtonLayout: LinearLayout = rootView.findViewById(R.id.retryLinLayout)
        val reloadDrawable = GradientDrawable()
        // The 2dp corner radius is converted to pixels, e.g. density 3.0 gives 6 px.
        val dpRatio = (resources.displayMetrics.density * 2)
        reloadDrawable.cornerRadius = dpRatio
        reloadDrawable.setColor(ZCBaseUtil.getThemeColor(activity))
        reloadButtonLayout.background = reloadDrawable

        imageViewReloadForNetworkBtn = rootView.findViewById(R.id.imageViewReloadForNetwork)
        networkErrorMessageTextView = rootView.findViewById(R.id.networkerrormessage)
        progressBarView = rootView.findViewById(R.id.progressBarLBE)

        imageViewReloadForNetworkBtn.setOnClickListener{
            // The network is checked on every tap; offline taps leave the retry button and message
            // visible and hide the progress bar.
            if (ZCBaseUtil.isNetworkAvailable(context)){
                imageViewReloadForNetworkBtn.visibility = View.GONE
                networkErrorMessageTextView.visibility = View.GONE
                progressBarView.visibility = View.VISIBLE
                // Tagging the load with actionID 1 lets the creation check below tell records
                // events from a retry apart from other loads.
                val asyncProps: AsyncProperties = asyncProperties(viewModel) {
                    actionID = 1
                }
                viewModel.loadMoreRecords(ZCBaseUtil.isNetworkAvailable(context), asyncProps)
            } else {
                imageViewReloadForNetworkBtn.visibility = View.VISIBLE
                networkErrorMessageTextView.visibility = View.VISIBLE
                progressBarView.visibility = View.GONE
            }

        }

        rootView.tag = "emptyview"
        // The retry page shows at creation only when offline and a records event already exists
        // whose actionID is not 1; with no event yet, the layout's default state stays.
        val recordEvent = viewModel.recordsUpdated.value as ViewModelEvent<Resource<List<ZCRecord>>>?
        if (!ZCBaseUtil.isNetworkAvailable(context)
            && recordEvent != null && recordEvent.peekContent().asyncProperties.actionID != 1) {
            showReloadPage()
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun showReloadPage(){
        imageViewReloadForNetworkBtn.visibility = View.VISIBLE
        networkErrorMessageTextView.visibility = View.VISIBLE
        progressBarView.visibility = View.GONE
    }
}
