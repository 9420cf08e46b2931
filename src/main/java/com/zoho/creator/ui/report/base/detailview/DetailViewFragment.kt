/*
 * Shows one record's detail page: an optional "page X of Y" label, a comments footer, an optional
 * blueprint child fragment and one card per detail-view datablock. The secondary constructors
 * inject the view model, report, record and helpers. The empty primary constructor leaves those
 * fields unset, so onCreate and onViewCreated return early when viewModel is not initialized, and
 * such an instance shows an empty layout. onCreate builds the DetailViewBuilder, and onViewCreated
 * then fills the page in order: background, page label, comments footer, datablocks. Each
 * datablock's content is fetched on the IO dispatcher through the view model and then built on the
 * main thread by DetailViewBuilder. The comments screen is started with request code 1, and
 * onActivityResult refreshes the count with that same code.
 */
package com.zoho.creator.ui.report.base.detailview

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.BlueprintFragment
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.comments.CommentsConfig
import com.zoho.creator.ui.report.base.comments.RecordCommentsActivity
import com.zoho.creator.ui.report.base.layoutbuilder.DetailViewBuilder
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The no-argument constructor lets the framework re-create the fragment, but every lateinit field
 * stays unset in that case, which is why the lifecycle methods test viewModel before using
 * anything else.
 */
class DetailViewFragment() : ZCFragment() {

    /**
     * Main injecting constructor; when the report has a baseLookupField, add-record buttons are
     * hidden on every datablock card built later.
     */
    constructor(
        viewModel: ReportBaseViewModel<*>,
        report: ZCReport,
        subFormReportProperties: SubFormReportProperties?,
        record: ZCRecord,
        actionHandler: ReportActionHandler,
        layoutBuilderHelper: LayoutBuilderHelper
    ) : this() {
        this.viewModel = viewModel
        this.report = report
        this.subFormReportProperties = subFormReportProperties
        this.record = record
        this.actionHandler = actionHandler
        this.layoutBuilderHelper = layoutBuilderHelper
        if (report.baseLookupField != null) {
            isShowAddRecordOptionForDatablock = false
        }
    }

    /**
     * Also records this record's position; pageNumber <= 0 hides the page label, and totalPages -1
     * switches the label to the open-ended form.
     */
    constructor(
        viewModel: ReportBaseViewModel<*>,
        report: ZCReport,
        subFormReportProperties: SubFormReportProperties?,
        record: ZCRecord,
        actionHandler: ReportActionHandler,
        layoutBuilderHelper: LayoutBuilderHelper,
        pageNumber: Int,
        totalPages: Int
    ) : this(
        viewModel,
        report,
        subFormReportProperties,
        record,
        actionHandler,
        layoutBuilderHelper
    ) {
        this.pageNumber = pageNumber
        this.totalPages = totalPages
    }

    private lateinit var report: ZCReport
    private var subFormReportProperties: SubFormReportProperties? = null
    lateinit var record: ZCRecord
    /**
     * -1 means no position was given; configurePageView hides the label for any value <= 0.
     */
    var pageNumber = -1
    /**
     * -1 means the total is unknown, and 1 means a single record, which hides the label.
     */
    var totalPages = -1

    /**
     * One of the conditions checked before showing each datablock's add-record icon in
     * constructionDetailView.
     */
    private var isShowAddRecordOptionForDatablock = true
    /**
     * Assigned in onCreate by a hard cast, so hosting this fragment in any other activity type
     * throws ClassCastException.
     */
    private lateinit var mActivity: ZCBaseActivity

    /**
     * Specifies whether its an offline flow or not
     */
    var isOfflineFlow = false

    /**
     * Created only in onCreate when viewModel is set; reading it on an instance built with the
     * empty constructor throws UninitializedPropertyAccessException.
     */
    lateinit var detailViewBuilder: DetailViewBuilder
    /**
     * Only commentsFooterBarBackground is read from it, in prepareCommentsCountView, so it must be
     * set before onViewCreated to take effect.
     */
    private var detailsViewCustomProperties: DetailViewCustomProperties? = null
    private lateinit var actionHandler: ReportActionHandler
    /**
     * Nullable, but onCreate force-unwraps it, so the injecting constructors must receive a real
     * helper.
     */
    private var layoutBuilderHelper: LayoutBuilderHelper? = null

    fun setDetailsViewCustomProperties(detailsViewCustomProperties: DetailViewCustomProperties?) {
        this.detailsViewCustomProperties = detailsViewCustomProperties
    }

    /**
     * A pending comment to open; updateCommentsCount consumes it once and then clears it.
     */
    private var commentId: String? = null
    fun setCommentId(commentId: String?) {
        this.commentId = commentId
    }

    /**
     * Read from the DYNAMIC_PARENT_LAYOUT argument in onCreate and handed to the builder.
     */
    private var dynamicParentLayout = false

    internal lateinit var viewModel: ReportBaseViewModel<*>

    init {
        // Field initializers and init blocks run before the secondary constructors assign
        // viewModel, so this check is false during construction; the secondary constructor sets
        // the flag instead.
        if (::viewModel.isInitialized && report.baseLookupField != null) {
            isShowAddRecordOptionForDatablock = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as ZCBaseActivity
        if (!::viewModel.isInitialized) return
        // Missing arguments or a missing key both give false.
        dynamicParentLayout = arguments?.getBoolean("DYNAMIC_PARENT_LAYOUT", false) ?: false
        detailViewBuilder = DetailViewBuilder(mActivity, report, actionHandler, layoutBuilderHelper!!, subFormReportProperties)
        detailViewBuilder.dynamicParentLayout = dynamicParentLayout
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.myfragmentsummary_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::viewModel.isInitialized) {
            return
        }
        // Force-unwrapped theme; Color.parseColor throws IllegalArgumentException if the
        // configured background string is not a valid color.
        val zcAndroidTheme = requireContext().getZCAndroidTheme()!!
        view.setBackgroundColor(Color.parseColor(zcAndroidTheme.uiThemeConfig.recordSummaryThemeConfig.recordSummaryBGColor))
        // These run only after onCreateView has returned a view, which configurePageView needs
        // because it reads view!!.
        configurePageView()
        prepareCommentsCountView(view)
        constructionDetailView(view)
    }

    /**
     * Builds the page label from pageNumber and totalPages with locale-aware digits. For example,
     * 3 and 10 give "3 <of> 10", 3 and -1 give "3 <many>", and 3 and 1 give an empty string, so
     * the label is hidden.
     */
    fun configurePageView() {
        // Throws NullPointerException if called before onCreateView or after the view is
        // destroyed.
        val pageTextView: ZCCustomTextView = view!!.findViewById(R.id.pagenumbrtxt)
        if (pageNumber <= 0) {
            pageTextView.visibility = View.GONE
            return
        }
        pageTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            ZCTheme.recordSummaryPageIndexTextSize.toFloat()
        )
        pageTextView.setIsFixedFontSize(false)
        pageTextView.setTextStyle(ZCCustomTextStyle.NORMAL)

        val pageText =
            if (this.totalPages != -1) {
                if (this.totalPages == 1) {
                    ""
                } else {
                    "${String.format(
                        Locale.getDefault(),
                        "%d",
                        pageNumber
                    )} ${mActivity.resources.getString(R.string.recordsummary_label_of)} ${String.format(
                        Locale.getDefault(),
                        "%d",
                        this.totalPages
                    )}"
                }
            } else {
                "${String.format(
                    Locale.getDefault(),
                    "%d",
                    pageNumber
                )} ${mActivity.resources.getString(R.string.recordsummary_label_many)}"
            }
        // Only the totalPages == 1 case produces an empty string.
        if (pageText.isEmpty()) {
            pageTextView.visibility = View.GONE
        } else {
            pageTextView.text = pageText
            pageTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the footer and its shadow only when the report enables comments; the hidden state also
     * stops updateCommentsCount from doing anything later.
     */
    private fun prepareCommentsCountView(view: View) {
        val commentsCountView: ZCCustomTextView = view.findViewById(R.id.comment_count_view)
        val commentsShadowView: View = view.findViewById(R.id.comment_count_shadow_view)
        commentsCountView.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))

        if (report.isCommentsEnabled) {
            commentsCountView.visibility = View.VISIBLE
            commentsShadowView.visibility = View.VISIBLE
            // A caller-supplied footer background takes precedence over the default
            // dark-mode-aware drawable.
            val drawable = detailsViewCustomProperties?.commentsFooterBarBackground
                ?: ZCBaseUtilKt.getDrawableWithDarkModeSupport(
                    mActivity,
                    R.drawable.add_comment_layout_bg,
                    R.color.nine_percent_white
                )
            commentsCountView.background = drawable
            commentsShadowView.background =
                ContextCompat.getDrawable(mActivity, R.drawable.footer_light_shadow)

            // The count view itself is passed in; View.findViewById matches the view's own id, so
            // the lookup inside still finds it.
            updateCommentsCount(commentsCountView)
        } else {
            commentsCountView.visibility = View.GONE
            commentsShadowView.visibility = View.GONE
        }
    }

    /**
     * Accepts either the fragment root or the count view itself and writes the label from
     * record.commentsCount. It also attaches the click handler and opens a pending comment if one
     * was set.
     */
    @SuppressLint("SetTextI18n")
    private fun updateCommentsCount(view: View?) {
        val commentCountView: ZCCustomTextView? = view?.findViewById(R.id.comment_count_view)
        commentCountView ?: return
        // A footer hidden because comments are disabled is left untouched.
        if (commentCountView?.visibility == View.GONE) {
            return
        }
        val commentsCount = record.commentsCount

        // Zero or negative counts show a prompt; read-only comment reports show the plain comments
        // label instead of the add-comment text.
        if (commentsCount < 1) {
            if (report.isReadOnlyComments) {
                commentCountView?.text = mActivity.resources
                    .getString(R.string.recordsummary_comment_commentslabel)
            } else {
                commentCountView?.text = mActivity.resources
                    .getString(R.string.recordsummary_comment_addcomment)
            }
        } else {
            // For example, a count of 1 gives "1 <comment>" and a count of 5 gives "5 <comments>".
            if (record.commentsCount == 1) {
                commentCountView?.text =
                    "1 ${mActivity.resources.getString(R.string.recordsummary_comment_commentlabel)}"
            } else {
                commentCountView?.text =
                    "${record.commentsCount} ${mActivity.resources.getString(R.string.recordsummary_comment_commentslabel)}"
            }
        }
        // Reassigned on every update, replacing the previous listener.
        commentCountView?.setOnClickListener {
            openCommentsScreen()
        }
        // Clearing commentId after opening makes the deep link fire once, so the refresh from
        // onActivityResult does not reopen it.
        if (!commentId.isNullOrEmpty()) {
            openCommentsScreen(commentId)
            commentId = null
        }
    }

    /**
     * Hands the report and record to RecordCommentsActivity through ZCBaseUtil user objects rather
     * than intent extras. A non-numeric commentId makes toLong throw NumberFormatException.
     */
    fun openCommentsScreen(commentId: String? = null) {
        ZCBaseUtil.setUserObject("ZCReportKey", report)
        ZCBaseUtil.setUserObject("ZCRecordCommentsKey", record)
        val intent = Intent(mActivity, RecordCommentsActivity::class.java)
        if (commentId != null) {
            val config = CommentsConfig(commentId.toLong())
            intent.putExtra("COMMENTS_CONFIG", config)
        }
        // Request code 1 is the value onActivityResult checks before refreshing the count.
        startActivityForResult(intent, 1)
    }

    /**
     * Adds the blueprint child fragment when needed, then one card per detail-view datablock. Each
     * card gets a spinner overlay and is either loaded at once or shown with a retry view when
     * offline.
     */
    private fun constructionDetailView(view: View) {
        val scale = mActivity.resources.displayMetrics.density
        if (record.isBlueprint) {
            val blueprintContainerFragment = view.findViewById<View>(R.id.blueprint_fragment_container)
            blueprintContainerFragment.visibility = View.VISIBLE

            val blueprintFragment = BlueprintFragment(report, record, actionHandler)
            val fragmentManager = childFragmentManager

            // commit() is asynchronous, so the blueprint fragment attaches after this method
            // returns.
            fragmentManager.beginTransaction().apply {
                replace(R.id.blueprint_fragment_container, blueprintFragment)
                commit()
            }

            blueprintContainerFragment.visibility = View.VISIBLE
            // Side padding is given in dp and scaled by density; at density 2.0 a 15 dp width
            // becomes 30 px.
            blueprintContainerFragment.setPadding((ZCTheme.recordSummaryLeftAndRightPaddingWidth * scale).toInt(), 0, (ZCTheme.recordSummaryLeftAndRightPaddingWidth * scale).toInt(), 0)
        }
        val inflater = LayoutInflater.from(mActivity)
        val datablocksLinearLayout = view.findViewById<LinearLayout>(R.id.datablocks_linear_layout)
        datablocksLinearLayout.setPadding((ZCTheme.recordSummaryLeftAndRightPaddingWidth * scale).toInt(), (15 * scale).toInt(), (ZCTheme.recordSummaryLeftAndRightPaddingWidth * scale).toInt(), (15 * scale).toInt())
        datablocksLinearLayout.clipToPadding = false
        // Disabling clipping lets the card children draw into the layout's padding area.
        datablocksLinearLayout.clipChildren = false
        for (i in report.detailViewDatablocksList.indices) {
            val datablock = report.detailViewDatablocksList[i]

            val datablockItem = inflater.inflate(R.layout.datablock_single_item_layout, null)
            val dataBlockItemLayout = datablockItem.findViewById<LinearLayout>(R.id.datablock_single_item_parent_layout)
            dataBlockItemLayout.isClickable = true
            dataBlockItemLayout.background = ZCBaseUtilKt.getDrawableWithDarkModeSupport(mActivity, R.drawable.datablock_single_item_parent_layout_bg, R.color.nine_percent_white)
            // Per-card spinner overlay; addDatablockView or the offline branch hides it.
            val progressRelativeLayout = RelativeLayout(mActivity)
            // dp-to-pixel conversion; at density 2.0 this gives 40 px and 60 px.
            val heightInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, mActivity.resources.displayMetrics).toInt()
            val widthInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, mActivity.resources.displayMetrics).toInt()
            val progressBarLayoutParams = RelativeLayout.LayoutParams(heightInPx, widthInPx)
            val progressBar = ProgressBar(mActivity, null)

            progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            progressBar.layoutParams = progressBarLayoutParams
            progressBar.setPadding(0, (10 * scale).toInt(), 0, 0)
            progressRelativeLayout.addView(progressBar)
            progressRelativeLayout.id = R.id.progressbar_relativelayout_in_summary
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            dataBlockItemLayout.addView(progressRelativeLayout, params)
            val datablockTitle = datablockItem.findViewById<ZCCustomTextView>(R.id.datablock_title)

            // Hide block header if header is disabled or report has no layouts tag form.
            if (datablock.isHeaderEnabled) {
                if (report.isLayoutsTagFound) {
                    datablockTitle.text = datablock.title
                    datablockTitle.visibility = View.VISIBLE
                } else {
                    datablockTitle.visibility = View.GONE
                }
            } else {
                datablockTitle.visibility = View.GONE
            }

            // Looks up the datablock action keyed 8; the nullable cast yields null when absent.
            // The icon is shown only if the flag is on, the entry exists, it has at least one
            // action and the first action is of type ADD.
            val addRecordDatablockActions = datablock.datablockActionsMap[8] as ZCRecordAction?
            val addRecordImageView = datablockItem.findViewById<View>(R.id.add_record_icon)
            if (isShowAddRecordOptionForDatablock && addRecordDatablockActions != null && addRecordDatablockActions.actions.size > 0 && (addRecordDatablockActions.actions[0] as ZCAction).type == ZCActionType.ADD) {
                val background = addRecordImageView.background as LayerDrawable
                // mutate() keeps the color change from leaking to other views that share the same
                // drawable state.
                background.mutate()
                val item = background.findDrawableByLayerId(R.id.item_for_button_border) as GradientDrawable
                item.setColor(ZCBaseUtil.getThemeColor(mActivity))
                addRecordImageView.visibility = View.VISIBLE
                addRecordImageView.setOnClickListener {
                    // Criteria passed to the form component, e.g. relatedFieldName "Order" and
                    // recordId 42 give "Order=42".
                    val where = datablock.relatedFieldName + "=" + record.recordId
                    val zcApplicationObject = report.getSubformZCApplicationObject(datablock.appLinkName)
                    val component = ZCComponent(zcApplicationObject, ZCComponentType.FORM, datablock.formLinkName, datablock.formLinkName, -1, where)
                    // parentFragment may be null when this fragment is not nested.
                    ZCReportUIUtil.relatedViewAddRecordAction(mActivity, parentFragment, component)
                }
            } else {
                addRecordImageView.visibility = View.GONE
            }
            datablocksLinearLayout.addView(datablockItem)

            // Blocks of type 2 count as loaded when the report's cache holds the key
            // "<viewID>_<recordId>", e.g. "123_42".
            val isRelatedBlockLoaded =
                datablock.blockType == 2 && report.relatedDatablocksViewMap.containsKey("${datablock.viewID}_${record.recordId}")
            // Type 1 blocks and cached type 2 blocks load without a network check; every other
            // block needs connectivity first.
            if (datablock.blockType == 1 || isRelatedBlockLoaded) {
                addDatablockView(datablock, dataBlockItemLayout, progressRelativeLayout)
            } else {
                if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
                    addDatablockView(datablock, dataBlockItemLayout, progressRelativeLayout)
                } else {
                    // Offline: the spinner is hidden and a tappable retry view takes the card's
                    // place.
                    progressRelativeLayout.visibility = View.GONE
                    val networkErrorView = inflater.inflate(R.layout.networkerror_retry_layout, null)
                    val retryLayout = networkErrorView.findViewById<View>(R.id.retryLayout)
                    retryLayout.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )

                    retryLayout.setBackgroundColor(Color.parseColor("#00000000"))
                    // Retry checks the network again; on success it swaps the error view back for
                    // the spinner and loads the block, otherwise it only shows a toast.
                    retryLayout.setOnClickListener {
                        if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
                            dataBlockItemLayout.removeView(networkErrorView)
                            progressRelativeLayout.visibility = View.VISIBLE
                            addDatablockView(datablock, dataBlockItemLayout, progressRelativeLayout)
                        } else {
                            ZCToast.makeText(
                                mActivity,
                                mActivity.resources.getString(R.string.commonerror_nonetwork),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    dataBlockItemLayout.addView(networkErrorView)
                }
            }
        }
    }

    /**
     * Runs in the view lifecycle scope, so the fetch is cancelled if the view is destroyed. The
     * block is fetched on IO and its view is built on the main thread, and the spinner is hidden
     * however the load ends, except when a non-ZCException escapes.
     */
    private fun addDatablockView(
        datablock: ZCDatablock,
        dataBlockItemLayout: LinearLayout,
        progressRelativeLayout: RelativeLayout
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // This local shadows the fragment's report field; it holds the related block's
                // report returned by the view model.
                val report = withContext(Dispatchers.IO) {
                    viewModel.fetchRelatedDatablockSync(
                        datablock,
                        record
                    )
                }
                // A null report skips building the block view; the spinner is hidden before
                // leaving the coroutine so it does not stay visible in that case.
                if (report == null) {
                    progressRelativeLayout.visibility = View.GONE
                    return@launch
                }
                detailViewBuilder.constructViewFromReport(
                    datablock,
                    record,
                    report,
                    dataBlockItemLayout
                )
            } catch (exp: ZCException) {
                exp.printStackTrace()
                val view = ZCViewUtil.createNewCustomTextView(
                    mActivity,
                    ContextCompat.getColor(mActivity, R.color.rec_summary_lft_col_txt_color_like_crm),
                    ZCCustomTextStyle.NORMAL,
                    Gravity.CENTER,
                    mActivity.resources.getString(R.string.commonerror_erroroccured),
                    14
                )
                // Keeps the error message at least 48 dp tall, e.g. 96 px at density 2.0.
                view.minHeight = (48 * mActivity.resources.displayMetrics.density).toInt()
                dataBlockItemLayout.addView(view)
            }
            // Reached after both a successful build and a handled ZCException.
            progressRelativeLayout.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes whatever resultCode is returned, reading the count from the same record object
        // that was handed to the comments screen.
        if(requestCode == 1) {
            val commentCountView: ZCCustomTextView? = this.view?.findViewById(R.id.comment_count_view)
            updateCommentsCount(commentCountView)
        }
    }

    override fun reloadComponent() {
    }

    override fun getFragmentView(): View? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
