/*
 * Shows one saved search-history entry as a two-column table inside a report action container, and
 * on confirmation applies that entry back to the current report. onCreate reads the entry map from
 * the fragment arguments and takes the report from ZOHOCreator.currentView. onViewCreated then
 * sets the container's title and buttons and builds the table. The table comes from the entry's
 * SEARCH_CRITERIA text: one row per newline-separated line, with the field name before the first
 * tab and the value, including any embedded subcolumn conditions, after it. The title and buttons
 * are only set if the container helper was assigned before the view is created.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil

class SearchHistoryDetailFragment : Fragment(), ReportActionFragmentContainerHelper.ActionFragmentListener {
    private lateinit var mActivity: Activity
    /**
     * Saved search entry taken from the arguments; only SEARCH_CRITERIA is read here, and the
     * whole map is handed to ZCViewUtil when the positive button is pressed.
     */
    private var selectedHistory: HashMap<String, String>? = null
    private var zcReport: ZCReport? = null
    private var fragmentContainerHelper: ReportActionFragmentContainerHelper? = null

    override fun setFragmentContainerHelper(containerHelper: ReportActionFragmentContainerHelper?) {
        fragmentContainerHelper = containerHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().apply {
            mActivity = this
        }
        // Needs an arguments bundle holding a serialized HashMap under "selectedHistory"; a
        // missing bundle throws here.
        arguments!!.apply {
            selectedHistory = getSerializable("selectedHistory") as HashMap<String, String>
        }
        zcReport = ZOHOCreator.currentView
        Settings.System.getFloat(mActivity.contentResolver, Settings.System.FONT_SCALE, 1f)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_search_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.toolBar).visibility = View.GONE
        // An empty listener still consumes taps on the root view, so they are not passed on to
        // views behind this fragment.
        view.setOnClickListener {/*empty listener*/ }
        updateContainerConfiguration()
        setAdapterForDownloads()
    }

    /**
     * Adds one TableRow per criteria line; returns early, without the border or elevation, when
     * SEARCH_CRITERIA is absent or empty.
     */
    private fun setAdapterForDownloads() {
        val tableLayout = view!!.findViewById<TableLayout>(R.id.tablelayoutSearchHistory)
        val density = resources.displayMetrics.density

        val lastCriteria = selectedHistory!!["SEARCH_CRITERIA"]
        if (lastCriteria.isNullOrEmpty()) {
            return
        }
        val arrCriterias = lastCriteria.split("\n".toRegex())
        val borderDrawable = R.drawable.bg_single_line_edittext_round_corner
        tableLayout.setBackgroundResource(borderDrawable)
        ZCViewUtil.setElevation(2, tableLayout, mActivity)
        val device_width = mActivity.windowManager.defaultDisplay.width.toFloat()
        // Width left after the theme's side padding on both sides, split 2/5 for the name column
        // and 3/5 for the value column. For example, 1080 px width, padding 10 and density 3 give
        // 1080 - 60 = 1020, so 408 px for names and 612 px for values.
        var dynamic_width_per_cell : Float = device_width - (ZCTheme.recordSummaryLeftAndRightPaddingWidth * density * 2)
        val tabLayoutParams = TableRow.LayoutParams((dynamic_width_per_cell * 2 / 5).toInt(), TableRow.LayoutParams.MATCH_PARENT)
        dynamic_width_per_cell = (dynamic_width_per_cell.toInt() * 3 / 5).toFloat();
        var tabLayoutParams1 = TableRow.LayoutParams(dynamic_width_per_cell.toInt() , TableRow.LayoutParams.MATCH_PARENT)

        run {
            arrCriterias.onEach { item ->
                val split = item.split("\t".toRegex(), 2)
                val columnName = split[0]
                var columnValue = split[1];
                var subColumnValue = null as String?;
                // Everything from the <zc_subcolumns> marker onward is treated as subcolumn
                // conditions and is cut off the main value.
                val subFormIndex = columnValue.indexOf("<zc_subcolumns>");

                if(subFormIndex != -1){
                    subColumnValue = columnValue.substring(subFormIndex);

                }
                if(subFormIndex != -1){
                    columnValue = columnValue.substring(0,subFormIndex);
                }

                // Quotes are stripped and commas are spaced, and the @zohocomma@ placeholder also
                // becomes ", ". For example, "\"a,b\"" is shown as a, b.
                columnValue = columnValue.replace("\"", "");
                columnValue = columnValue.replace(",", ", ")
                columnValue = columnValue.replace("@zohocomma@", ", ");

                val columnColListLayout = LinearLayout(mActivity);
                columnColListLayout.orientation = LinearLayout.VERTICAL;

                // A blank or whitespace-only main value adds no view, so a row may show only its
                // subcolumn lines.
                if (!TextUtils.isEmpty(columnValue.trim { it <= ' ' })) {
                    val columnValV = getNewConditionTextView();
                    columnValV.text = columnValue;
                    columnColListLayout.addView(columnValV);
                }

                if(!subColumnValue.isNullOrEmpty()){
                    val builder = SpannableStringBuilder()

                    // Each closing subcolumn tag becomes a line break and the outer tags are
                    // dropped. For example, <zc_subcolumns>Qty\t> 5</zc_subcolumn></zc_subcolumns>
                    // becomes "Qty\t> 5\n", which splits into "Qty\t> 5" and a trailing empty
                    // entry.
                    subColumnValue = subColumnValue.replace("</zc_subcolumn>", "\n");
                    subColumnValue = subColumnValue.replaceFirst("<zc_subcolumns>", "");
                    subColumnValue = subColumnValue.replaceFirst("</zc_subcolumns>", "");


                    val subColumnsArr = subColumnValue.split("\n".toRegex());

                    subColumnsArr.onEach { item2 ->
                        builder.clear();
                        val subColumnNameValArr = item2.split("\t".toRegex(), 2)

                        // Entries without a tab are skipped, and this includes the trailing empty
                        // entry left after the last closing tag.
                        if(subColumnNameValArr.size >= 2){
                            builder.append(subColumnNameValArr[0])
                            builder.append(" ")
                            var subColVal = subColumnNameValArr[1];

                            subColVal = subColVal.replace("\"", "");
                            subColVal = subColVal.replace(",", ", ")
                            subColVal = subColVal.replace("@zohocomma@", ", ");

                            // Only the first letter of the subcolumn value is lowercased, so it
                            // reads on from the name. For example, "Is John" becomes "is John";
                            // single-character values are left as they are.
                            if(subColVal.length > 1){
                                subColVal = subColVal[0].lowercaseChar() + subColVal.substring(1);
                            }
                            builder.append(subColVal)
                            val conditionTextView = getNewConditionTextView()
                            conditionTextView.text = builder
                            // The top margin goes only on lines stacked below an earlier view, so
                            // the first line in the cell sits flush with the padding.
                            if (columnColListLayout.childCount > 0) {
                                val params = conditionTextView.getLayoutParams() as LinearLayout.LayoutParams
                                params.topMargin = ZCBaseUtil.dp2px(3, mActivity)
                            }
                            val columnValView = conditionTextView
                            columnColListLayout.addView(columnValView);
                        }

                    }

                }

                val tableRow = TableRow(mActivity)
                val label = ZCCustomTextView(mActivity, null)
                // All labels share one LayoutParams object with the 2/5 width, and all value cells
                // share the 3/5 one.
                label.layoutParams = tabLayoutParams;

                columnColListLayout.layoutParams = tabLayoutParams1;
                label.background = ZCBaseUtilKt.getDrawableWithDarkModeSupport(mActivity, R.drawable.search_history_field_name_layout_bg, R.color.nine_percent_white)
                columnColListLayout.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity,R.color.search_history_detail_field_value_bg_color,R.color.twelve_percent_white);
                label.setPadding(ZCBaseUtil.dp2px(15, mActivity),ZCBaseUtil.dp2px(14, mActivity),ZCBaseUtil.dp2px(15, mActivity),ZCBaseUtil.dp2px(15, mActivity))
                columnColListLayout.setPadding(ZCBaseUtil.dp2px(15, mActivity),ZCBaseUtil.dp2px(14, mActivity),ZCBaseUtil.dp2px(15, mActivity),ZCBaseUtil.dp2px(15, mActivity));
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
                label.setText(columnName)
                label.setTextColor(ContextCompat.getColor(mActivity,R.color.search_history_detail_field_name_text_color));
                // Names are right-aligned so they line up against the value column.
                label.gravity = Gravity.RIGHT
                tableRow.addView(label)
                tableRow.addView(columnColListLayout)
                tableLayout.addView(tableRow)
            }
        }
    }

    private fun getNewConditionTextView(): TextView {
        val searchText = ZCCustomTextView(mActivity, null)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        searchText.setTextSize(16f);
        searchText.setTextColor(ContextCompat.getColor(mActivity,R.color.search_history_detail_field_value_text_color));
        searchText.layoutParams = lp;
        return searchText;
    }

    override fun onResume() {
        super.onResume()
        // If the app's configuration has drifted from the system one, for example after a font or
        // locale change, the system configuration is applied again.
        if (ZCBaseUtil.isAppConfigurationDifferentFromSystem(mActivity)) {
            onConfigurationChanged(Resources.getSystem().configuration)
        }
    }

    /**
     * Called from onViewCreated; it does nothing when no container helper has been set. It enables
     * the positive and negative buttons and sets the history title.
     */
    override fun updateContainerConfiguration() {
        fragmentContainerHelper?.let {
            it.setPositiveButtonAction(1, true)
            it.setNegativeButtonAction(2, true)
            it.setTitle(getString(R.string.ui_label_history))
        }
    }

    /**
     * Copies the selected entry into the report's search and filter fields, then applies them to
     * the temporary columns and saves the history. It returns RESULT_OK even when there is no
     * current report.
     */
    override fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder {
        if (zcReport != null) {
            ZCViewUtil.setSearchAndFilterFields(zcReport!!, selectedHistory!!)
            ZCViewUtil.setSearchConditionToZCColumnsAndSaveHistory(zcReport!!.zcColumnsTemp, zcReport!!, mActivity)
        }
        return ReportActionFragmentContainerHelper.ResultHolder.RESULT_OK
    }

    override fun onNegativeButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder? {
        return super.onNegativeButtonClicked()
    }

    override fun onInterceptButtonClick(controlId: Int): Boolean {
        return super.onInterceptButtonClick(controlId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    } 

}
