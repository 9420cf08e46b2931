/*
 * Shows one record's approval details: a two-column table of field names and values, the approval
 * history list, and buttons that open an ApprovalReviewFragment to review or recall. onCreateView
 * inflates the layout, puts the table and history header into the list as its header view with a
 * text footer below, and wires the buttons. onActivityCreated gets the activity-scoped
 * ApprovalDetailsViewModel, initialises it from intent extras and starts the load. When the view
 * model's asyncStatus becomes 2 while its state is 1001, onPostExecute copies the record's values,
 * fields and history into the view model, then rebuilds the table, the history list and the action
 * buttons in that order.
 */
package com.zoho.creator.a

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.ZCAsyncTask
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCTaskInvoker

/**
 * The getters for the progress bar and reload page ids return the values stored in onCreateView.
 * doInBackground does nothing here, because the data is fetched through
 * viewModel.getApprovalDetails.
 */
class ApprovalSummaryFragment : ZCFragment(), ZCTaskInvoker, CoroutineTaskInvoker {

    private lateinit var fragmentView : View
    private lateinit var mActivity : AppCompatActivity
    private var table: TableLayout? = null
    private lateinit var viewModel: ApprovalDetailsViewModel
    private var approvalHistoryHeader: ZCCustomTextView? = null
    private var approvalHistoryListView: ListView? = null
    private var approvalHistoryAdapter: ApprovalHistoryAdapter? = null
    private var reviewButton: ZCCustomTextView? = null
    private var recallButton: ZCCustomTextView? = null
    private var approvalActionsLayout: View? = null
    private var footerText: ZCCustomTextView? = null
    /**
     * Screen density, read in onCreateView and used to turn the footer's dp paddings into pixels.
     */
    private var dip: Float = 0.toFloat()
    private var toolbar: Toolbar? = null
    private var progressBarId: Int = 0
    private var reloadPageId: Int = 0
    private var isShowCrouton: Boolean = false
    private var recordsTask: ZCAsyncTask<*>? = null
    /**
     * Starts false and becomes true only in enableActions. setupApprovalActions copies it to both
     * buttons' isEnabled.
     */
    private var menuEnableState: Boolean = false

    private var drawable_tlft: Drawable? = null
    private var drawable_trgt: Drawable? = null
    private var drawable_blft: Drawable? = null
    private var drawable_brgt: Drawable? = null

    private var res: Resources? = null

    /**
     * Shared by every row's two cells. Width 0 with weights 1 and 2 splits the row by weight, so
     * in a 900 px row the name gets 300 px and the value 600 px, before dividers and padding.
     */
    private var tvFnamparams: ViewGroup.LayoutParams? = null
    private var tvFvalparams: ViewGroup.LayoutParams? = null
    /**
     * Both buttons share this listener. It relies on recordApprovalElement being non-null, and
     * setupApprovalActions hides both buttons when it is null. The approve and reject display
     * names go to the review fragment as its labels.
     */
    private val approvalActionListener = View.OnClickListener { v ->
        val reviewFragment = ApprovalReviewFragment()

        val bundle = Bundle()
        bundle.putString("APPROVALSTRING", viewModel.recordApprovalElement!!.approveButtonDisplayName)
        bundle.putString("REJECTIONSTRING", viewModel.recordApprovalElement!!.rejectButtonDisplayName)
        // Only the two button ids register this listener. ISRECALL is false for review and true
        // for recall, so one review fragment serves both actions.
        when (v.id) {

            R.id.action_review -> bundle.putBoolean("ISRECALL", false)

            R.id.action_recall -> bundle.putBoolean("ISRECALL", true)
        }
        reviewFragment.arguments = bundle

        // Replaces whatever is in fragment_place and adds the change to the back stack, so
        // pressing back returns to this summary.
        val fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_place, reviewFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Derives button visibility from the approval element. Example: approve allowed, recall
     * enabled and approval unfinished leaves both buttons visible. If approve is not allowed,
     * review and the divider are hidden. The divider is only ever hidden here, never shown again.
     */
    private fun setupApprovalActions() {
        val divider = fragmentView.findViewById<View>(R.id.divider)
        if (viewModel.recordApprovalElement == null) {
            reviewButton!!.visibility= View.GONE
            recallButton!!.visibility= View.GONE
            return
        }
        if (viewModel.recordApprovalElement!!.isApproveAllowed) {
            reviewButton!!.visibility= View.VISIBLE
            reviewButton!!.setText(R.string.approval_message_review)
        } else {
            reviewButton!!.visibility= View.GONE
            divider.visibility = View.GONE
        }

        // Recall is offered only while recall is enabled and the approval is unfinished. A
        // finished approval hides it even if recall is enabled.
        if (!viewModel.recordApprovalElement!!.isRecallEnabled || viewModel.recordApprovalElement!!.isApprovalFinished) {
            recallButton!!.visibility= View.GONE
            divider.visibility = View.GONE
        } else {
            if (viewModel.recordApprovalElement!!.isApprovalFinished == false && viewModel.recordApprovalElement!!.isRecallEnabled == true)
                recallButton!!.visibility= View.VISIBLE
        }

        reviewButton!!.isEnabled = menuEnableState
        recallButton!!.isEnabled = menuEnableState

        // When neither button is visible, the whole actions bar is hidden so no empty strip
        // remains. Otherwise the bar is shown.
        if (reviewButton!!.visibility == View.GONE && recallButton!!.visibility== View.GONE) {
            reviewButton!!.visibility= View.GONE
            recallButton!!.visibility= View.GONE
            approvalActionsLayout!!.visibility= View.GONE
            return
        } else {
            approvalActionsLayout!!.visibility= View.VISIBLE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mActivity = activity as AppCompatActivity
        dip = mActivity.resources.displayMetrics.density
        fragmentView = inflater.inflate(R.layout.approval_summary_layout, container, false)
        // Inflated without a parent because it becomes the list's header view, so the table and
        // history header scroll together with the history rows.
        val parentLinearLayout = inflater.inflate(R.layout.approval_summary_table_layout, null, false) as LinearLayout
        table = parentLinearLayout.findViewById<View>(R.id.tablelayoutInApprovalSummary) as TableLayout
        approvalHistoryHeader = parentLinearLayout.findViewById<View>(R.id.approval_history_header) as ZCCustomTextView
        approvalHistoryListView = fragmentView.findViewById<View>(R.id.approvalHistoryListView) as ListView
        // The header and footer are added here, while the adapter is only set later in
        // constructHistoryLayout.
        approvalHistoryListView!!.addHeaderView(parentLinearLayout)

        footerText = ZCCustomTextView(mActivity, null)
        footerText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        footerText!!.setTextColor(ContextCompat.getColor(mActivity, R.color.approval_history_footer_text_color))
        // Example: at density 2 this padding is 16, 24, 32 and 32 px for left, top, right and
        // bottom.
        footerText!!.setPadding((8 * dip).toInt(), (12 * dip).toInt(), (16 * dip).toInt(), (16 * dip).toInt())
        approvalHistoryListView!!.addFooterView(footerText)
        // The toolbar belongs to the activity, not this fragment's layout. onPostExecute writes
        // the form's display name into its actionBarTitle.
        toolbar = mActivity.findViewById<View>(R.id.toolBarStartScreen) as Toolbar

        setProgressBarId(R.id.relativelayout_progressbar)
        setReloadPageId(R.id.networkerrorlayout)
        res = resources
        drawable_tlft = res!!.getDrawable(R.drawable.rnd_cornr_tlft)
        drawable_trgt = res!!.getDrawable(R.drawable.rnd_cornr_trgt)
        drawable_blft = res!!.getDrawable(R.drawable.rnd_cornr_blft)
        drawable_brgt= res!!.getDrawable(R.drawable.rnd_cornr_brgt)
        tvFnamparams = TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1f)
        tvFvalparams = TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 2f)

        approvalActionsLayout =  fragmentView.findViewById(R.id.approvalActionsLayout)
        reviewButton = fragmentView.findViewById<View>(R.id.action_review) as ZCCustomTextView
        recallButton = fragmentView.findViewById<View>(R.id.action_recall) as ZCCustomTextView
        var themeColor: Int = ZCBaseUtil.getThemeColor(getActivity())
        reviewButton!!.setTextColor(themeColor)
        recallButton!!.setTextColor(themeColor)
        reviewButton!!.background = ZCBaseUtil.getRippleDrawableWithThemeColor(context, null,0.3f)
        recallButton!!.background = ZCBaseUtil.getRippleDrawableWithThemeColor(context, null,0.3f)
        reviewButton!!.setOnClickListener (approvalActionListener)
        recallButton!!.setOnClickListener (approvalActionListener)

        // The bar background uses a separate colour in dark mode.
        approvalActionsLayout!!.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(requireActivity(), R.color.approval_summary_actions_layout_bg, R.color.nine_percent_white)
        return fragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so the loaded data outlives this fragment's view.
        viewModel = ViewModelProvider(mActivity).get(ApprovalDetailsViewModel::class.java)
        val intent = mActivity.intent

        // Without a current application the method returns before registering the observer or
        // starting a load, so the screen stays empty.
        val creatorApplication = ZOHOCreator.currentApplication ?: return
        val formLinkName = intent.getStringExtra("formLinkName")
        // Falls back to "-1" when the intent carries no approval_recordId.
        var recordId: String? = "-1"
        if (intent.getStringExtra("approval_recordId") != null) {
            recordId = intent.getStringExtra("approval_recordId")
        }

        val approvalId = intent.getStringExtra("approvalId")
        // formLinkName and approvalId must be in the intent, or the not-null assertions throw.
        viewModel.init(creatorApplication, formLinkName!!, recordId!!, approvalId!!)
        // Status 2 with state 1001 means the approval details have finished loading
        viewModel.asyncStatus.observe(viewLifecycleOwner) { status ->
            if (status == 2) {
                // The state check ignores status changes that belong to other loads sharing this
                // view model.
                if (viewModel.state == 1001) {
                    onPostExecute()
                }
            }
        }

        // The state is set before the load starts and after the observer is registered, so the
        // completion status is matched against 1001.
        viewModel.state = 1001
        // Lets the load show and hide this screen's progress bar and network error layout.
        var properties = AsyncProperties(this);
        properties.networkErrorId = R.id.networkerrorlayout
        properties.progressbarId = R.id.relativelayout_progressbar
        viewModel.getApprovalDetails(mActivity, properties)
    }

    private fun enableActions() {
        menuEnableState = true
        setupApprovalActions()
    }

    override fun doInBackground() {

    }

    /**
     * Resetting asyncStatus to 0 keeps the observer from rebuilding again on the same status until
     * the next load finishes. A null approval element leaves the screen unchanged.
     */
    override fun onPostExecute() {
        viewModel.asyncStatus.value = 0
        if (viewModel.recordApprovalElement == null) return
        viewModel.approvalRecordValues = viewModel.recordApprovalElement!!.values
        viewModel.approvalRecordFields = viewModel.recordApprovalElement!!.fields
        viewModel.recordApprovalHistoryList = viewModel.recordApprovalElement!!.recordApprovalHistoryList
        toolbar!!.findViewById<TextView>(R.id.actionBarTitle).text = viewModel.recordApprovalElement!!.formDisplayName
        // Clears the rows first, so a repeated call does not duplicate them.
        table!!.removeAllViews()
        constructTableLayout()
        constructHistoryLayout()
        enableActions()
    }

    /**
     * Builds one row per value. Example: with 4 values, row 0 gets the top corner drawables, rows
     * 1 and 2 come from the loop, and row 3 gets the bottom pair. With 2 values the loop is empty.
     * With 0 values, positions 0 and -1 both fail the bounds check in insertRowIntoTable, so no
     * row is added.
     */
    private fun constructTableLayout() {
        table!!.visibility = View.VISIBLE
        table!!.background = ZCBaseUtilKt.getDrawableWithDarkModeSupport(requireActivity(), R.drawable.approval_summary_table_layout_bg,R.color.nine_percent_white  )
        if (viewModel.approvalRecordValues!!.size == 1) {
            insertRowIntoTable(null, null, 0)
            return
        }

        insertRowIntoTable(drawable_tlft, drawable_trgt, 0)
        for (i in 1 until viewModel.approvalRecordValues!!.size-1) {
            insertRowIntoTable(null, null, i)
        }
        insertRowIntoTable(drawable_blft, drawable_brgt, viewModel.approvalRecordValues!!.size-1)
    }

    /**
     * Only position is checked, and it is checked against the values list. The fields list is
     * indexed with the same position, so it must be at least as long as the values list. Each
     * added row is tagged with its position.
     */
    private fun insertRowIntoTable(tlft: Drawable?, trgt: Drawable?, position: Int) {

        val dataRow = TableRow(mActivity)

        // Draws a divider between the name cell and the value cell.
        dataRow.dividerDrawable = resources.getDrawable(R.drawable.dividerfortable)
        dataRow.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val textViewFieldName = ZCCustomTextView(mActivity, null)
        textViewFieldName.setTextStyle(ZCCustomTextStyle.NORMAL)
        textViewFieldName.setPadding(0, 0, 1, 1)
        textViewFieldName.setTextColor(resources.getColor(R.color.approval_summary_row_item_field_name_text_color))
        textViewFieldName.layoutParams = tvFnamparams
        val textViewFieldValue = ZCCustomTextView(mActivity, null)
        textViewFieldValue.layoutParams = tvFvalparams
        textViewFieldValue.setTextStyle(ZCCustomTextStyle.NORMAL)
        textViewFieldValue.setTextColor(resources.getColor(R.color.approval_summary_row_item_field_value_text_color))
        if (viewModel.approvalRecordValues!!.size > position && position >= 0) {
            createView(dataRow, textViewFieldName, viewModel.approvalRecordFields!![position].displayName, true, viewModel.approvalRecordFields!![position])
            createView(dataRow, textViewFieldValue, emptyCheck(viewModel.approvalRecordValues!![position]), false, viewModel.approvalRecordFields!![position])


            dataRow.tag = position
            table!!.addView(dataRow)

        }
    }
    /**
     * isFieldName selects a field-name cell (small, end-aligned) versus a value cell whose link handling
     * depends on the field type.
     */
    @SuppressLint("NewApi")
    fun createView(tableRow: TableRow, textView: TextView, text: String?, isFieldName: Boolean, field: ZCField) {

        // URL values are parsed as HTML, and LinkMovementMethod makes their anchors clickable.
        // Phone and email values are linkified as plain text. Multi-line and rich text are
        // rendered as HTML without clickable links. Every other type is shown as raw text.
        textView.isFocusable = true
        if (isFieldName) {
            textView.text = text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            textView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        } else {
            if (field.type == ZCFieldType.URL) {
                textView.text = Html.fromHtml(text)
                textView.movementMethod = LinkMovementMethod.getInstance()
            } else if (field.type == ZCFieldType.PHONE_NUMBER) {
                textView.text = text
                Linkify.addLinks(textView, Linkify.PHONE_NUMBERS)
                textView.linksClickable = true
            } else if (field.type == (ZCFieldType.EMAIL)) {
                textView.text = text
                Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES)
                textView.linksClickable = true
            } else if (field.type == ZCFieldType.MULTI_LINE || field.type == ZCFieldType.RICH_TEXT) {
                textView.text = Html.fromHtml(text)
            } else {
                textView.text = text
            }
            textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        // 12dp (35 pixels on a phone's screen of three pixels a dip), so that the field name's
        // third of the row leaves it as much room as the record summary leaves its labels
        val padding = (12 * resources.displayMetrics.density).toInt()
        // The same padding applies to name and value cells, so the two columns line up.
        textView.setPadding(padding, padding, padding, padding)
        tableRow.addView(textView)
    }

    /**
     * Returns "" for null or empty input and the string unchanged otherwise, so value cells never
     * get null text.
     */
    fun emptyCheck(s: String?): String {
        return if (s == null || s.length == 0) {
            ""
        } else {
            s
        }
    }

    /**
     * A null history list returns without touching the list or footer. An empty list hides the
     * history header but still sets an adapter over the empty list. A non-empty list shows the
     * header and sets the footer. The footer is blank once the approval is finished and otherwise
     * says it is waiting for the next level.
     */
    private fun constructHistoryLayout() {
        if (viewModel.recordApprovalHistoryList == null || viewModel.recordApprovalHistoryList!!.isEmpty()) {
            if (viewModel.recordApprovalHistoryList?.size == 0) {
                approvalHistoryHeader!!.visibility = View.GONE
                approvalHistoryListView!!.visibility = View.VISIBLE
                approvalHistoryAdapter = ApprovalHistoryAdapter(mActivity, viewModel.recordApprovalHistoryList!!)
                approvalHistoryListView!!.adapter = approvalHistoryAdapter
            }
            return
        }

        approvalHistoryHeader!!.visibility = View.VISIBLE
        approvalHistoryListView!!.visibility = View.VISIBLE


        approvalHistoryAdapter = ApprovalHistoryAdapter(mActivity, viewModel.recordApprovalHistoryList!!)
        approvalHistoryListView!!.adapter = approvalHistoryAdapter
        if (viewModel.recordApprovalElement!!.isApprovalFinished) {
            footerText!!.text = ""
        } else {
            footerText!!.text = getString(R.string.approval_message_waitingfornextlevel)
        }
        // The list is not marked as a scroll container, so it is not resized when the soft
        // keyboard opens.
        approvalHistoryListView!!.isScrollContainer = false


    }

    /**
     * Called in onCreateView. getProgressBarId returns this value.
     */
    fun setProgressBarId(progressBarId: Int) {
        this.progressBarId = progressBarId
    }

    override fun getProgressBarId(): Int {
        return this.progressBarId
    }

    /**
     * Called in onCreateView. getReloadPageId returns this value.
     */
    fun setReloadPageId(reloadPageId: Int) {
        this.reloadPageId = reloadPageId
    }

    override fun getReloadPageId(): Int {
        return this.reloadPageId
    }

    override fun reloadComponent() {}

    override fun getShowCrouton(): Boolean {
        return isShowCrouton
    }

    /**
     * fragmentView is lateinit, so calling this before onCreateView throws.
     */
    override fun getFragmentView(): View? {
        return fragmentView
    }

    override fun onDetach() {

        if (recordsTask != null) {
            recordsTask!!.cancelAsyncTask()
        }

        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
