/*
 * Provides the shared behaviour of a calendar report's child fragments, which subclasses complete
 * with `refreshUI` and `getCurrentTotalRecordCount`. `onCreate` binds the host activity and a
 * `CalendarReportViewModel` shared through the parent fragment, and `onViewCreated` then starts
 * observers on that model. A successful report load rebuilds the action handler, and a successful
 * record update redraws the view. The date-time picker lets the user jump to a date; a month
 * already loaded is redrawn, while any other month is fetched again. Activity results are first
 * offered to the fragment container, and the request code then chooses between a reload, a redraw
 * or a data-change notification.
 */
package com.zoho.creator.ui.report.calendarreport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View

import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.report.base.actions.ReportActionHandler

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

abstract class CalendarChildFragmentKt : ZCFragment() {
    /**
     * Set in `onCreate` and used later for network checks and for `startActivity`/`finish`;
     * reading it before `onCreate` throws.
     */
    private lateinit var mActivity: ZCBaseActivity
    /**
     * Taken from the parent fragment's `ViewModelProvider`, so sibling fragments under the same
     * parent share one instance; `parentFragment!!` throws if there is no parent.
     */
    lateinit var viewModel: CalendarReportViewModel
    /**
     * Told when an activity result reports a data change; while it is null, those notifications
     * are dropped.
     */
    internal var calenderViewEventListener: CalendarViewEventListener? = null
    /**
     * Replaced on every successful report load, so it always follows the latest report.
     */
    internal var actionHandler: ReportActionHandler? = null
    /**
     * Must be assigned before `customizeHeaderLayout` runs, or that call throws.
     */
    lateinit var customProperties: CalendarReportCustomProperties

    abstract fun refreshUI()

    abstract fun getCurrentTotalRecordCount(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as ZCBaseActivity
        viewModel = ViewModelProvider(parentFragment!!).get(CalendarReportViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeObservers()
    }

    private fun initializeObservers() {
        viewModel.apply {
            // Bound to the view lifecycle, so the observer stops when the view is destroyed;
            // `data` is treated as non-null on success.
            reportLiveData.observe(viewLifecycleOwner, Observer {
                if (it.status == ResourceStatus.SUCCESS) {
                    val holder = it.data!!
                    actionHandler = provideActionHandler(zcComponent, holder.report)
                }
            })

            recordsUpdated.observe(viewLifecycleOwner, Observer {
                // `peekContent` reads the event without consuming it, so other observers of the
                // same event still see it.
                if (it.peekContent().status == ResourceStatus.SUCCESS) {
                    refreshUI()
                }
            })
        }
    }

    /**
     * The default handler casts the parent to `CalendarReportFragment`, so any other parent type
     * throws `ClassCastException`.
     */
    protected open fun provideActionHandler(zcComponent: ZCComponent?, report: ZCReport): ReportActionHandler? {
        return CalendarReportActionHandler(requireActivity() as ZCBaseActivity,
                this, zcComponent, report, parentFragment as CalendarReportFragment)
    }

    open fun onOpenUrlActionActivityResult(success: Boolean) {
        // A failed URL action reloads the records; a successful one leaves the view as it is.
        if (!success) {
            initiateReportReport()
        }
    }

    protected open fun customizeHeaderLayout(layoutView: View?) {
        // A missing header view skips all styling.
        layoutView ?: return
        layoutView.setBackgroundColor(customProperties.headerBackgroundColor)
        layoutView.findViewById<ZCCustomTextView>(R.id.titleCal)
            .setTextColor(customProperties.headerTitleColor)
        layoutView.findViewById<ZCCustomTextView>(R.id.calendar_prev_mnth_icon)
            .setTextColor(customProperties.headerIconsColor)
        layoutView.findViewById<ZCCustomTextView>(R.id.calendar_next_mnth_icon)
            .setTextColor(customProperties.headerIconsColor)
        ViewCompat.setElevation(layoutView, customProperties.headerViewElevation)
    }

    protected fun showSwitchDateTimePickerDialog() {
        // A detached fragment has no activity, so the picker is not shown.
        val activity = activity ?: return
        val report = viewModel.getReportFromLiveData()
        val positiveButtonText = getString(R.string.ui_label_cancel).uppercase(Locale.ROOT)
        val negativeButtonText = getString(R.string.ui_label_set).uppercase(Locale.ROOT)
        val TAG_DATETIME_FRAGMENT = "TAG_DATETIME_FRAGMENT"
        // An existing dialog found under the tag is reused, so repeated calls do not add a second
        // picker.
        var dialogFragment = activity.supportFragmentManager
                .findFragmentByTag(TAG_DATETIME_FRAGMENT) as SwitchDateTimeDialogFragment?
        if (dialogFragment == null) {
            dialogFragment = SwitchDateTimeDialogFragment.newInstance(
                "",
                negativeButtonText, positiveButtonText, ZCBaseUtil.getThemeColor(activity)
            )
        }
        dialogFragment!!.setAlertStyle(R.style.DialogThemeForDateTimePicker)
        val df = SimpleDateFormat("dd-MMM-yyyy", Locale.US)
        val date: Date?
        dialogFragment.startAtCalendarView()
        dialogFragment.set24HoursMode(true)
        dialogFragment.setDateField(true)
        val calForCurrentDate = Calendar.getInstance()
        // With a report, the picker starts at the report's calendar date, or the current date
        // when it has none. Without a report, it starts at the current date.
        date = if (report != null) {
            val instance = report.calendarInstance
            instance?.time ?: calForCurrentDate.time
        } else {
            calForCurrentDate.time
        }
        // The text round trip keeps only day, month and year, so a successful parse resets the
        // time to midnight; if parsing throws, `calForCurrentDate` keeps the current date and
        // time.
        val mDate = DateFormat.format("dd-MMM-yyyy", date) as String
        if (mDate.isNotEmpty()) {
            try {
                val dateObj = df.parse(mDate)
                calForCurrentDate.time = dateObj!!
            } catch (e: ParseException) {
                Log.e("CalendarChildFrag", e.message ?: "")
            }
        }
        // Copies the fields to seconds precision into a fresh `GregorianCalendar`, which becomes
        // the picker's starting value.
        val myDate = GregorianCalendar(
            calForCurrentDate.get(Calendar.YEAR),
            calForCurrentDate.get(Calendar.MONTH),
            calForCurrentDate.get(Calendar.DAY_OF_MONTH),
            calForCurrentDate.get(Calendar.HOUR_OF_DAY),
            calForCurrentDate.get(Calendar.MINUTE),
            calForCurrentDate.get(Calendar.SECOND)
        ).time
        dialogFragment.defaultDateTime = myDate
        // Shows the dialog only if it is not already showing and the activity is not finishing.
        if (dialogFragment.dialog == null) {
            if (!(activity as ZCBaseActivity).isFinishing) {
                dialogFragment.show(activity.supportFragmentManager, TAG_DATETIME_FRAGMENT)
            }
        }
        dialogFragment.setShowError(true)
        dialogFragment.setOnButtonClickListener(object : SwitchDateTimeDialogFragment.OnButtonClickListener {
            override fun onPositiveButtonClick(date: Date) {
                // Acts only when the dialog's positive label matches the "set" string, ignoring
                // case.
                if (ZCBaseUtil.isTranslatedStringEquals(
                        dialogFragment.positiveButtonText, (activity as ZCBaseActivity).getString(R.string.ui_label_set),
                        true
                    )
                ) {
                    val instance = Calendar.getInstance()
                    instance.time = date
                    report?.calendarInstance = instance
                    // Given a clone, so later changes to `viewModel.cal` do not alter the report's
                    // calendar instance.
                    viewModel.cal = (report?.calendarInstance ?: instance).clone() as GregorianCalendar
                    val recordsMonthYear = report?.recordsMonthYear
                    // Records already loaded for the selected month and year only need a redraw
                    if (recordsMonthYear == null || (viewModel.cal.get(Calendar.MONTH) >= recordsMonthYear.one
                                && viewModel.cal.get(Calendar.MONTH) <= recordsMonthYear.one
                                && viewModel.cal.get(Calendar.YEAR) >= recordsMonthYear.two
                                && viewModel.cal.get(Calendar.YEAR) <= recordsMonthYear.two)
                    ) {
                        // The paired bounds mean month equals `one` and year equals `two`; for
                        // example, with `one` = 4, picking month 4 of year `two` redraws, and
                        // month 5 fetches. A null `recordsMonthYear` also only redraws.
                        refreshUI()
                    } else {
                        // Fetches again using the current network state, with default async
                        // properties.
                        viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(activity), viewModel.asyncProperties { })
                    }
                    dialogFragment.dismiss()
                }
            }

            override fun onNegativeButtonClick(date: Date) {
                dialogFragment.dismiss()
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the container consumes the result, this fragment does nothing more with it.
        val interceptOnActivityResult = fragmentContainer?.interceptOnActivityResult(requestCode, resultCode, data) ?: false
        if (interceptOnActivityResult) {
            return
        }
        // Request codes not listed here are ignored.
        when (requestCode) {
            11, 13, 14, 22 -> if (resultCode == Activity.RESULT_OK) {
                initiateReportReport()
            }
            15, 16 -> if (resultCode == Activity.RESULT_OK) {
                dispatchReportDataChangeActionEvent()
                initiateReportReport()
            }
            21, 25 -> {
                // Restores the global current component, application and view for this report
                // whatever the result code, before the optional reload.
                ZOHOCreator.currentComponent = viewModel.zcComponent
                ZOHOCreator.currentApplication = viewModel.zcApp
                ZOHOCreator.currentView = viewModel.getReportFromLiveData()
                // The reload and the data-change notice are skipped only when the result carries
                // `isCancelledOpenUrl` as true.
                val isCancelled = data != null && data.getBooleanExtra("isCancelledOpenUrl", false)
                if (!isCancelled) {
                    dispatchReportDataChangeActionEvent()
                    initiateReportReport()
                }
            }
            10, 23 -> if (resultCode == Activity.RESULT_OK) {
                // With this extra, the returned intent is launched and the host activity is
                // closed, in place of a redraw.
                if (data != null && data.getBooleanExtra("OPENURL_AND_FINISH_THIS", false)) {
                    mActivity.startActivity(data)
                    mActivity.finish()
                } else {
                    dispatchReportDataChangeActionEvent()
                    refreshUI()
                }
            } else {
                // A result other than OK still redraws, without notifying the listener.
                refreshUI()
            }
        }
    }

    private fun initiateReportReport() {
        // Uses default async properties from the view model.
        initiateReportReport(viewModel.asyncProperties { })
    }

    protected fun initiateReportReport(asyncProperties: AsyncProperties) {
        // Every reload path goes through here, passing the live network state to `fetchRecords`.
        viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties)
    }

    private fun dispatchReportDataChangeActionEvent() {
        calenderViewEventListener?.onReportDataChangeActionPerformed()
    }

}
