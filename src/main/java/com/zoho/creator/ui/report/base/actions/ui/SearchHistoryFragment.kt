/*
 * Shows the saved search history of the current report as a list grouped by day, and opens a
 * detail screen for the tapped entry. onCreate takes the report from ZOHOCreator.currentView.
 * onViewCreated then configures the host container and builds the list from
 * ZOHOCreator.recordDBHelper, so both must be set before the view is created. Tapping an entry
 * opens SearchHistoryDetailFragment in this fragment's container for grid reports, or
 * ReportActionContainerActivity otherwise, both with request code 998. A RESULT_OK result for that
 * code is handed to the container helper's sendResultToParent.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.SearchFilterHistoryAdapter
import com.zoho.creator.ui.report.base.ZCViewUtil
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SearchHistoryFragment : Fragment(), ReportActionFragmentContainerHelper.ActionFragmentListener {

    /**
     * Day labels in the order they are first met; the adapter receives them as its section list,
     * alongside the map keyed by the same labels.
     */
    private val viewDispNameLst: MutableList<String> = ArrayList()

    private var zcReport: ZCReport? = null
    private lateinit var mActivity: Activity
    /**
     * Set by the host through setFragmentContainerHelper. Every use is null-safe, so without it
     * the title, buttons and result forwarding are skipped.
     */
    private var fragmentContainerHelper: ReportActionFragmentContainerHelper? = null

    fun getFragmentContainerHelper(): ReportActionFragmentContainerHelper? {
        return fragmentContainerHelper
    }

    override fun setFragmentContainerHelper(fragmentContainerHelper: ReportActionFragmentContainerHelper?) {
        this.fragmentContainerHelper = fragmentContainerHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity()
        // Throws if no current view is set. The report's app link name, owner and component link
        // name later decide which history rows are shown.
        zcReport = ZOHOCreator.currentView!!
        Settings.System.getFloat(
            mActivity.contentResolver, Settings.System.FONT_SCALE, 1.0f
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_search_filter_history_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout's own toolbar is hidden; updateContainerConfiguration sets the title on the
        // container helper instead.
        view.findViewById<View>(R.id.toolBar).visibility = View.GONE
        updateContainerConfiguration()
        setAdapterForDownloads()
    }

    private fun setAdapterForDownloads() {
        val APP_LINK_NAME = zcReport!!.appLinkName
        val APP_OWNER = zcReport!!.appOwner
        val COMP_LINK_NAME = zcReport!!.componentLinkName
        val zcRecordsDBHelper: ZCRecordsDBHelper? = ZOHOCreator.recordDBHelper
        // Keys are read as 0 until size below, so the !! lookups need the keys to run contiguously
        // from zero.
        val searchFilterHistoryInTable: HashMap<Int, HashMap<String, String>> =
            zcRecordsDBHelper!!.getSearchFilterHistoryInTable(
                APP_LINK_NAME,
                APP_OWNER,
                COMP_LINK_NAME
            )
        val textview_to_display_no_history_available =
            view!!.findViewById<View>(R.id.textview_to_display_no_history_available) as ZCCustomTextView
        val criteriaRC = view!!.findViewById<View>(R.id.list_view_downloadsCriteria) as CustomRecyclerView
        criteriaRC.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        criteriaRC.clipToPadding = false
        // Bottom padding with clipToPadding off lets the last row scroll clear of the list's edge.
        criteriaRC.setPadding(0, 0, 0, ZCBaseUtil.dp2px(15, mActivity))
        if (searchFilterHistoryInTable.size > 0) {
            val downloadsList = HashMap<String, HashMap<Int, HashMap<String, String>>>()
            val filterCriList = ArrayList<CharSequence?>()
            val dateFormat = "dd MMM yyyy HH:mm:ss"
            val dateFormat1 = "dd-MMM-yyyy"
            // Example: rows 0 Today "a", 1 Today "b", 2 Yesterday "a", 3 Today "a". Row 0 builds
            // Today from rows 0 and 1, and row 3 is dropped as a repeat of "a". Row 1 adds nothing
            // because Today already exists. Row 2 builds Yesterday with an empty map, because "a"
            // is already in filterCriList, which spans all days.
            for (i in 0 until searchFilterHistoryInTable.size) {
                val searchFilterHistory = searchFilterHistoryInTable[i]!!
                val APP_L_NAME = searchFilterHistory["APP_LINK_NAME"]
                val APP_OWN = searchFilterHistory["APP_OWNER"]
                val COMP_L_NAME = searchFilterHistory["COMP_LINK_NAME"]
                if (APP_L_NAME == APP_LINK_NAME && APP_OWN == APP_OWNER && COMP_L_NAME == COMP_LINK_NAME) {
                    val innerMapToDispMsg = HashMap<Int, HashMap<String, String>>()
                    // The string made from the row's TIME_ZONE value and the two patterns is
                    // turned into Today, Yesterday or kept as it is, and it becomes the grouping
                    // key.
                    val criDate_old = ZCViewUtil.getDateFormatModifiedDateTime(
                        dateFormat,
                        dateFormat1,
                        searchFilterHistory["TIME_ZONE"]
                    )
                    val criDate = getDayOrDate(criDate_old)
                    // Collect the distinct criteria from this entry onwards that fall on the same day
                    var j = i
                    var innerMapIndex = 0
                    // Only rows at or after i are scanned, so a day's group is filled by its first
                    // matching row; this inner scan does not recheck app, owner or component.
                    while (j < searchFilterHistoryInTable.size) {
                        val searchFilter = searchFilterHistoryInTable[j]!!
                        val searchCri: CharSequence? = searchFilter["SEARCH_CRITERIA"]
                        if (searchCri != null && searchCri.isNotEmpty()) {
                            val criDate_old_match = ZCViewUtil.getDateFormatModifiedDateTime(
                                dateFormat,
                                dateFormat1,
                                searchFilter["TIME_ZONE"]
                            )
                            val criDate_match = getDayOrDate(criDate_old_match)
                            // The containsKey check stops rows of an already built day from adding
                            // to it; the filterCriList check drops a criterion already listed
                            // under any day.
                            if (criDate == criDate_match && !downloadsList.containsKey(criDate) && !filterCriList.contains(
                                    searchCri
                                )
                            ) {
                                innerMapToDispMsg.put(innerMapIndex, searchFilter)
                                filterCriList.add(searchCri)
                                innerMapIndex++
                            }
                        }
                        j++
                    }
                    // The group is stored even when the inner scan added nothing, so a day label
                    // can appear with an empty map behind it.
                    if (!downloadsList.containsKey(criDate)) {
                        viewDispNameLst.add(criDate)
                        downloadsList[criDate] = innerMapToDispMsg
                    }
                }
            }
            view!!.setBackgroundColor(
                ContextCompat.getColor(mActivity, R.color.search_history_bg_color)
            )
            criteriaRC.visibility = View.VISIBLE
            textview_to_display_no_history_available.visibility = View.GONE
            val downloadsAdapter =
                SearchFilterHistoryAdapter(mActivity, viewDispNameLst, downloadsList)
            criteriaRC.adapter = downloadsAdapter
            downloadsAdapter.onItemClickListener = (object :
                SearchFilterHistoryAdapter.OnItemClickListener {
                override fun onItemClick(selectedHistory: HashMap<String, String>) {
                    openSearchHistoryDetailScreen(selectedHistory)
                }
            })
        } else {
            // This branch runs only when the table has no rows at all; if rows exist but none
            // match this report, the list branch runs with no groups.
            view!!.setBackgroundColor(Color.WHITE)
            criteriaRC.visibility = View.GONE
            textview_to_display_no_history_available.visibility = View.VISIBLE
        }
    }

    /**
     * Compares against strings formatted with dd-MMM-yyyy in the default locale and time zone, so
     * only an identically formatted date is replaced; any other string is returned unchanged.
     */
    private fun getDayOrDate(date: String): String {
        var dayOrDate = date
        if (dayOrDate == getTodayDate()) {
            dayOrDate = "Today"
        } else if (dayOrDate == getYesterdayDate()) {
            dayOrDate = "Yesterday"
        }
        return dayOrDate
    }

    private fun getTodayDate(): String {
        return SimpleDateFormat("dd-MMM-yyyy").format(Date()).toString()
    }

    private fun getYesterdayDate(): String {
        val dateFormat: DateFormat = SimpleDateFormat("dd-MMM-yyyy")
        val calendar = Calendar.getInstance()
        // Subtracting a day through Calendar handles month and year boundaries; for example, the
        // first of a month gives the last day of the previous month.
        calendar.add(Calendar.DATE, -1)
        return dateFormat.format(calendar.time).toString()
    }

    private fun openSearchHistoryDetailScreen(selectedHistory: HashMap<String, String>) {
        // Grid reports add the detail fragment over this one in the same container id and put it
        // on the back stack, so Back returns here. Other reports start a container activity that
        // gets the screen name as an extra.
        if (zcReport!!.isGridView) {
            val bundle = Bundle()
            bundle.putSerializable("selectedHistory", selectedHistory)
            val fragment: Fragment = SearchHistoryDetailFragment()
            fragment.setTargetFragment(this, 998)
            fragment.setArguments(bundle)
            val fragmentManager = parentFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(id, fragment, "search_history_detail")
            fragmentTransaction.addToBackStack("search_history_detail")
            fragmentTransaction.commit()
        } else {
            val mIntent = Intent(mActivity, ReportActionContainerActivity::class.java)
            mIntent.putExtra("REPORT_ACTION_SCREEN", "SEARCH_HISTORY_DETAIL")
            mIntent.putExtra("selectedHistory", selectedHistory)
            startActivityForResult(mIntent, 998)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 998 is passed on; cancellations and other request
        // codes are dropped.
        if (requestCode == 998 && resultCode == Activity.RESULT_OK) {
            val fragmentContainerHelper = fragmentContainerHelper
            fragmentContainerHelper?.sendResultToParent(this, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the system configuration whenever the app's configuration differs from it on
        // resume.
        if (ZCBaseUtil.isAppConfigurationDifferentFromSystem(mActivity)) {
            onConfigurationChanged(Resources.getSystem().configuration)
        }
    }

    /**
     * Called from onViewCreated. The numeric arguments pass to the helper as they stand, and each
     * call is skipped when no helper is set.
     */
    override fun updateContainerConfiguration() {
        val containerHelper: ReportActionFragmentContainerHelper? = fragmentContainerHelper
        containerHelper?.setTitle(getString(R.string.ui_label_history))
        containerHelper?.setNegativeButtonAction(2, true)
        containerHelper?.setVisibility(1, View.GONE)
    }

    /**
     * This screen produces nothing for the positive button; results leave only through
     * onActivityResult.
     */
    override fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
