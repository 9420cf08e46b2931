/*
 * Supplies the header and footer views for a record list RecyclerView through the
 * CustomRecyclerViewHeaderFooterHelper contract. The constructor inflates three footers once and
 * keeps them for reuse: load-more, network-error retry and Zia search. Their clicks go to an
 * optional Callback. The owner sets boolean flags that decide how many footers are reported and
 * which view type each footer position gets. getView then maps a view type back to one of the
 * stored views, so flags and header changes take effect the next time the list queries counts and
 * types.
 */
package com.zoho.creator.ui.report.base

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerViewHeaderFooterHelper
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * mActivity is the inflation context and the source of theme text colour and dp conversion. A
 * non-null config overrides the report-based padding of the Zia footer.
 */
class RecordListAdapterHeaderFooterImpl(private val mActivity: ZCBaseActivity, private val report: ZCReport, private val config: Configuration? = null) : CustomRecyclerViewHeaderFooterHelper {
    private var callback: Callback? = null
    /**
     * JvmName renames the generated accessors, because the default JVM names would clash with the
     * explicit isLoadMoreFooterEnabled() and setLoadMoreFooterEnabled() functions declared below.
     */
    @get:JvmName("loadMoreFooterEnabledProp")
    @set:JvmName("loadMoreFooterEnabledProp")
    var isLoadMoreFooterEnabled: Boolean = false
    @get:JvmName("networkErrorFooterEnabledProp")
    @set:JvmName("networkErrorFooterEnabledProp")
    var isNetworkErrorFooterEnabled: Boolean = false
    @get:JvmName("ziaSearchBtnFooterEnabledProp")
    @set:JvmName("ziaSearchBtnFooterEnabledProp")
    var isZiaSearchBtnFooterEnabled: Boolean = false

    private var headerView: View? = null
    val showLoaderForLoadMore: Boolean = true
    /**
     * Acts as a template: getView copies it into each returned view, so reassigning it only
     * affects views returned afterwards.
     */
    var layoutParams: RecyclerView.LayoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    /**
     * These lateinit views are assigned in configure(), which runs from init, so they are ready
     * once the constructor returns.
     */
    private lateinit var footerErrMes: RelativeLayout
    private lateinit var footerLayout: RelativeLayout
    private lateinit var footerProgressBar: ProgressBar
    private lateinit var footerLoadMoreLayout: LinearLayout

    lateinit var ziaSearchFooterView: View

    interface Callback {
        fun onLoadMoreLayoutClicked()
        fun onRetryLayoutClicked()
    }

    class Configuration {
        var ziaFooterTopPadding: Int = 0
        var ziaFooterBottomPadding: Int  = 0
    }

    init {
        configure()
    }

    fun isLoadMoreFooterEnabled(): Boolean {
        return isLoadMoreFooterEnabled
    }

    fun setLoadMoreFooterEnabled(isLoadMoreFooterEnabled: Boolean) {
        this.isLoadMoreFooterEnabled = isLoadMoreFooterEnabled
    }

    fun isNetworkErrorFooterEnabled(): Boolean {
        return isNetworkErrorFooterEnabled
    }

    fun setNetworkErrorFooterEnabled(isNetworkErrorFooterEnabled: Boolean) {
        this.isNetworkErrorFooterEnabled = isNetworkErrorFooterEnabled
    }

    fun setZiaSearchBtnFooterEnabled(ziaSearchBtnFooterEnabled: Boolean) {
        isZiaSearchBtnFooterEnabled = ziaSearchBtnFooterEnabled
    }

    fun setHeaderView(view: View?) {
        this.headerView = view
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    private fun configure() {
        var inflater: LayoutInflater = LayoutInflater.from(mActivity)
        // Inflated without a parent so the RecyclerView can attach it later; its layout params are
        // supplied in getView.
        footerLayout = inflater.inflate(R.layout.footer, null, false) as RelativeLayout
        footerProgressBar = footerLayout.findViewById<View>(R.id.marker_progress) as ProgressBar
        footerLoadMoreLayout = footerLayout.findViewById<View>(R.id.loadmore_layout) as LinearLayout
        var loadMoreTextView: TextView = footerLayout.findViewById<View>(R.id.loadmore_text_view) as ZCCustomTextView
        loadMoreTextView.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
        loadMoreTextView.setText(ZCViewUtil.getMessage(mActivity, report, R.string.recordlisting_htmlinline_footer_label_loadmorerecords))

        if (!showLoaderForLoadMore) {
            footerProgressBar.visibility = View.GONE
            footerLoadMoreLayout.visibility = View.VISIBLE
        }

        footerErrMes = inflater.inflate(R.layout.networkerror_retry_layout, null) as RelativeLayout
        var retryLayout = footerErrMes.findViewById<View>(R.id.retryLayout) as View
        // Makes the retry row fully transparent so the list background shows through it.
        retryLayout.setBackgroundColor(Color.parseColor("#00000000"))
        var retryTextView = footerErrMes.findViewById<View>(R.id.retryTextView) as TextView
        retryTextView.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))

        ziaSearchFooterView = ZCViewUtil.getZiaSearchFooterView(mActivity, report)

        // With a config, its dp values become pixel top and bottom padding, e.g.
        // ziaFooterTopPadding 12 gives dp2px(12) on top. Without one, a report with isPadding gets
        // no padding and any other report gets 8dp on top only.
        config?.let {
            ziaSearchFooterView.setPadding(
                    0,
                    ZCBaseUtil.dp2px(config.ziaFooterTopPadding, mActivity),
                    0,
                    ZCBaseUtil.dp2px(config.ziaFooterBottomPadding, mActivity)
            )
        } ?: run {
            if (report.isPadding)
                ziaSearchFooterView.setPadding(0, 0, 0, 0)
            else
                ziaSearchFooterView.setPadding(0, ZCBaseUtil.dp2px(8, mActivity), 0, 0)
        }

        // The listener reads callback at click time, so setCallback can be called after
        // construction. While callback is null, clicks do nothing.
        footerLoadMoreLayout.setOnClickListener {
            callback?.onLoadMoreLayoutClicked()
        }

        retryLayout.setOnClickListener {
            callback?.onRetryLayoutClicked()
        }
    }

    override fun getHeaderCount(): Int {
        return if (headerView != null) {
            1
        } else {
            0
        }
    }

    /**
     * Returns 0 to 3, one per enabled flag, and must agree with the positions getViewType accepts.
     */
    override fun getFooterCount(): Int {
        var footerCount = 0
        if (isLoadMoreFooterEnabled) {
            footerCount++
        }
        if (isNetworkErrorFooterEnabled){
            footerCount++
        }

        if (isZiaSearchBtnFooterEnabled){
            footerCount++
        }

        return footerCount
    }

    override fun getViewType(
        itemType: CustomRecyclerViewHeaderFooterHelper.ItemType,
        position: Int
    ): Int {
        if (itemType == CustomRecyclerViewHeaderFooterHelper.ItemType.FOOTER) {
            // Footer view types are picked by position and enabled flags: 6001 is load-more, 6002
            // network error, 6003 the Zia search button. If load-more is off, network error takes
            // position 0.
            if (isLoadMoreFooterEnabled && position == 0) {
                return 6001
            }
            // With load-more and network error both on, position 0 gives 6001 and position 1 gives
            // 6002. With only network error and Zia on, position 0 gives 6002 and position 1 falls
            // through to the Zia check.
            if (isNetworkErrorFooterEnabled && position <= (if (isLoadMoreFooterEnabled) 1 else 0)){
                return 6002
            }
            if (isZiaSearchBtnFooterEnabled && position <= 2){
                return 6003
            }
        } else if (itemType == CustomRecyclerViewHeaderFooterHelper.ItemType.HEADER) {
            // Every header position maps to 5001, matching the single header that getHeaderCount
            // can report.
            return 5001
        }
        // Reached for a footer position that no enabled flag covers.
        throw IllegalStateException()
    }

    override fun getView(itemType: CustomRecyclerViewHeaderFooterHelper.ItemType, viewType: Int): View {
        val view: View? = when (viewType) {
            5001 -> headerView
            6001 -> footerLayout
            6002 -> footerErrMes
            6003 -> ziaSearchFooterView
            else -> null
        }

        // A 5001 request with no header view set, or an unknown view type, ends here.
        if (view==null){
            throw  IllegalStateException()
        }

        // Each view gets its own copy of the template, so later edits to one view's params do not
        // leak into the template or the other views.
        view.layoutParams = RecyclerView.LayoutParams(layoutParams)

        return view
    }

    /**
     * The value is applied directly as a pixel offset to all three footers, while the header view
     * is left unmoved.
     */
    fun setTranslationXForFooter(ratio: Float) {
        footerLayout.translationX = ratio
        footerErrMes.translationX = ratio
        ziaSearchFooterView.translationX = ratio
    }
}
