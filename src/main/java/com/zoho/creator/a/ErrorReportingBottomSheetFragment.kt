/*
 * Shows a bottom sheet from which the user reports a ZCException, with switches to include error
 * logs and to grant edit access to an application. newInstance stores the exception and an
 * optional TaskStatusCallback in fields. onCreateView inflates a layout that carries more controls
 * than this sheet uses, hides the extra ones and tints the rest. onActivityCreated binds the views
 * to LiveData in a ReportErrorViewModel scoped to the activity, forwards taps to that view model,
 * then calls init with the exception. The submit status drives the button, progress bar and
 * message, and reports the outcome to the callback; a main-thread Handler runs the delayed UI
 * steps, which onDestroyView cancels.
 */
package com.zoho.creator.a

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.ReportErrorViewModel
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.ui.base.CustomProgressBar
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ErrorReportingBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Only newInstance sets this field, so a fragment the system recreates has it uninitialized;
     * onCreate and onActivityCreated both test isInitialized for that case.
     */
    private lateinit var exception: ZCException
    /**
     * Assigned only in onActivityCreated, after the exception check, which is why onDestroyView
     * tests isInitialized before reading it.
     */
    private lateinit var viewModel: ReportErrorViewModel
    private lateinit var senderTextView:TextView
    private lateinit var includeErrorLogLayout:ViewGroup
    private lateinit var allowEditAccessLayout:ViewGroup
    private lateinit var includeErrorLogsSwitch:SwitchCompat
    private lateinit var allowEditAccessSwitch:SwitchCompat
    private lateinit var errorLogsParentLayout:ViewGroup
    private lateinit var fileSelectLayout:ViewGroup
    private lateinit var errorSubmissionLayout:ViewGroup
    private lateinit var appSelectionTextView:TextView
    private lateinit var errorSubmitButton:TextView
    private lateinit var errorSuccessStatusTextView:TextView
    private lateinit var errorProgressbar:CustomProgressBar
    private lateinit var allowEditAccessTextView:TextView
    private lateinit var editAccessDivider: View
    /**
     * May be null; every use goes through a safe call.
     */
    private var successCallback:TaskStatusCallback? = null
    /**
     * Posts onto the main looper, so delayed blocks touch views on the UI thread; onDestroyView
     * drops every pending block with removeCallbacksAndMessages(null).
     */
    private val delayedHandler = Handler(Looper.getMainLooper())

    companion object {
        // New instance function
        fun newInstance(exception: ZCException, callback: TaskStatusCallback?): ErrorReportingBottomSheetFragment {
            // The exception and callback are held in fields rather than in the arguments Bundle,
            // so they are not restored when the fragment is recreated.
            val fragment = ErrorReportingBottomSheetFragment()
            fragment.setException(exception)
            fragment.setSuccessCallback(callback)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if it runs before the dialog is created, which is why it sits
        // in onCreate rather than in onCreateView.
        setStyle(STYLE_NORMAL, R.style.ErrorReportingBottomSheetDialogTheme)
        // A sheet the system recreates has neither its exception nor its callback, so it closes;
        // the user can open it again from the same place.
        if (!::exception.isInitialized) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every lateinit view field is assigned inside this block; the observers in
        // onActivityCreated rely on that, as onCreateView runs first.
        return inflater.inflate(R.layout.feedback_fragment, container, false)?.apply {
            val appThemeColor = ZCBaseUtilKt.getAppThemeColorFromContext(requireActivity())
            findViewById<View>(R.id.dropdownIconTextView).visibility = View.GONE
            findViewById<View>(R.id.send_from_textview).visibility = View.GONE
            senderTextView = findViewById(R.id.sender_textview)
            includeErrorLogLayout = findViewById(R.id.include_errorlog_layout)
            errorLogsParentLayout = findViewById(R.id.error_logs_parent_layout)
            allowEditAccessLayout = findViewById(R.id.allow_editaccess_layout)
            includeErrorLogsSwitch = findViewById(R.id.include_errorlogs_switch)
            allowEditAccessSwitch = findViewById(R.id.allow_editaccess_switch)

            findViewById<View>(R.id.include_errorlog_layout)
            fileSelectLayout = findViewById(R.id.file_container_layout)
            appSelectionTextView = findViewById(R.id.app_selection_textview)
            errorSubmissionLayout = findViewById(R.id.error_submission_layout)
            errorSubmitButton = findViewById(R.id.error_submit_button)
            errorProgressbar = findViewById(R.id.progressbar)
            errorSuccessStatusTextView = findViewById(R.id.error_reported_textview)
            findViewById<View>(R.id.bottom_hidden_view)
            allowEditAccessTextView = findViewById(R.id.allow_editaccess_textview)
            editAccessDivider = findViewById(R.id.edit_access_divider)
            val fileLogoIconTv = findViewById<ZCCustomTextView>(R.id.file_icon)
            val mFileNameTv = findViewById<ZCCustomTextView>(R.id.file_name)
            val fileDescriptionTv = findViewById<ZCCustomTextView>(R.id.file_description)

            // Controls this sheet does not use are set to GONE, and the error-log and edit-access
            // group and the header are made visible.
            findViewById<View>(R.id.sender_comm_info_textview).visibility = View.GONE
            findViewById<View>(R.id.title_message_layout_group).visibility = View.GONE
            findViewById<View>(R.id.error_logs_and_edit_access_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.headerLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.allow_editaccess_info_textview).visibility = View.GONE
            findViewById<View>(R.id.switch_divide).visibility = View.GONE
            errorSubmissionLayout.visibility = View.VISIBLE
            // INVISIBLE keeps the bar's space in the layout; status 0 later sets it to GONE.
            errorProgressbar.visibility = View.INVISIBLE

            findViewById<View>(R.id.sheet_layout).setBackgroundResource(R.drawable.bottom_sheet_dialog_round_corner)
            findViewById<View>(R.id.cancel_text_view).setOnClickListener {
                // Cancelling goes through onCancel, so the callback hears that the sheet closed
                // without a sent report.
                dialog?.cancel()
            }
            allowEditAccessTextView.text = getString(R.string.feedback_label_enableaccess)
            appSelectionTextView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.dashboard_settings_feedback_screen_error_layout_app_selection_text_color))
            val paddingHorizontal = ZCBaseUtil.dp2px(16,context)
            val paddingVertical = ZCBaseUtil.dp2px(20,context)
            // setPaddingRelative exists from API 17 and maps start and end to the layout
            // direction; older versions get plain left and right padding with the same values.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                errorLogsParentLayout.setPaddingRelative(paddingHorizontal,paddingVertical,paddingHorizontal,paddingVertical)
            } else {
                errorLogsParentLayout.setPadding(paddingHorizontal,paddingVertical,paddingHorizontal,paddingVertical)
            }
            errorProgressbar.setCustomColor(true)
            errorProgressbar.setProgressColor(Color.WHITE)
            val backgroundDrawable = errorSubmitButton.background
            backgroundDrawable?.let {
                // mutate gives this drawable its own state, so the colour filter does not recolour
                // other views that load the same background resource. SRC_IN keeps the drawable's
                // shape and paints it in the theme colour.
                val drawable = it.mutate()
                drawable?.let {
                    it.setColorFilter(ZCBaseUtil.getThemeColor(activity!!), PorterDuff.Mode.SRC_IN)
                    errorSubmitButton.background = it
                }
            }
            fileLogoIconTv.setTextColor(appThemeColor)
            val errorLogsBg = findViewById<ImageView>(R.id.error_logs_bg)
            // Mutated for the same reason, so setColor and setStroke change only this copy; the
            // cast requires round_corner_errorlogs to be a GradientDrawable.
            val bg = (ContextCompat.getDrawable(requireContext(), R.drawable.round_corner_errorlogs)!!.mutate() as GradientDrawable)
            // In dark mode the fill and stroke use the dark colour and the file texts turn light;
            // otherwise both fill and stroke take the app theme colour.
            if (ZCBaseUtilKt.isDarkMode(requireContext())) {
                bg.setColor(ContextCompat.getColor(requireContext(), R.color.dark_mode_black_color_code))
                bg.setStroke(ZCBaseUtil.dp2px(0.5f, requireContext()), ContextCompat.getColor(requireContext(), R.color.dark_mode_black_color_code))
                mFileNameTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.eightyseven_percent_white))
                fileDescriptionTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.eightyseven_percent_white))
            } else {
                bg.setColor(appThemeColor)
                bg.setStroke(ZCBaseUtil.dp2px(0.5f, requireContext()), appThemeColor)
            }
            ZCBaseUtilKt.applyTintIfDarkMode(requireContext(), bg, R.color.sixteen_percent_white)
            errorLogsBg.background = bg
            // A low alpha turns the solid fill into a faint tint behind the error-log row, 0.2
            // when dark mode is applied and 0.08 otherwise.
            errorLogsBg.alpha = if (ZCBaseUtilKt.isDarkModeApplied(requireContext())) 0.2f else 0.08f
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!::exception.isInitialized) return
        // Scoped to the activity, so the same view model and its values are shared across sheets
        // of that activity and outlive this one. Observers use viewLifecycleOwner, so they stop
        // when this view is destroyed.
        viewModel = ViewModelProviders.of(activity!!).get(ReportErrorViewModel::class.java)
        // A null or empty email clears the sender line; otherwise the email is put in bold into
        // the string resource and parsed as HTML.
        viewModel.emailAddress.observe(viewLifecycleOwner, Observer { email: String? ->
            if (email.isNullOrEmpty()) {
                senderTextView.text = ""
            } else {
                senderTextView.text = (Html.fromHtml(getString(R.string.feedback_errorreporting_reportedby, "<strong>$email</strong>")))
            }
        })

        // The switch is updated at once, but the file row changes only after 300 ms; when logs are
        // included, the sheet is first expanded with a peek height of 0.
        viewModel.includeErrorLog.observe(viewLifecycleOwner, Observer { includeErrorLogs: Boolean ->
            delayedHandler.postDelayed({
                fileSelectLayout.visibility = if (includeErrorLogs) {
                    val sheet: BottomSheetDialog? = dialog as BottomSheetDialog?
                    val bottomSheet: FrameLayout? = sheet?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    // Assumes the dialog is still a BottomSheetDialog holding design_bottom_sheet
                    // when the delayed block runs. The block is cancelled if the view is
                    // destroyed within those 300 ms.
                    val behavior: BottomSheetBehavior<FrameLayout> = BottomSheetBehavior.from<FrameLayout>(bottomSheet!!)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    behavior.peekHeight = 0
                    View.VISIBLE
                }else{
                    View.GONE
                }
            }, 300)
            // The switch only mirrors the view model value; taps on the row change that value
            // through toggleIncludeErrorLog.
            includeErrorLogsSwitch.isChecked = includeErrorLogs
        })

        viewModel.allowEditAccess.observe(viewLifecycleOwner, Observer { allowEditAccess: Boolean ->
            allowEditAccessSwitch.isChecked = allowEditAccess
        })

        // Hiding the field also sets allowEditAccess to false and the application to null, so a
        // hidden field never keeps a granted access; the null application in turn makes its own
        // observer uncheck the switch and hide the row.
        viewModel.hideEditAccessField.observe(viewLifecycleOwner, Observer{ hideEditAccessField: Boolean ->
            allowEditAccessLayout.visibility = if (hideEditAccessField) {
                viewModel.allowEditAccess.value = false
                viewModel.editAccessApplication.value = null
                View.GONE
            } else {
                View.VISIBLE
            }
        })

        // A null application hides the row and its divider; a non-null one shows the divider and
        // names the app in bold. This observer never makes the row visible; only
        // hideEditAccessField does.
        viewModel.editAccessApplication.observe(viewLifecycleOwner, Observer { editAccessApp: ZCApplication? ->
            if (editAccessApp == null) {
                allowEditAccessSwitch.isChecked = false
                allowEditAccessLayout.visibility = View.GONE
                editAccessDivider.visibility = View.GONE
            }else{
                editAccessDivider.visibility = View.VISIBLE
                appSelectionTextView.text = Html.fromHtml(getString(R.string.feedback_label_enableeditaccess_info, "<strong>${editAccessApp.appName}</strong>"))
            }
        })
        // Each row click calls a toggle in the view model, and the observers above redraw the
        // switches from the new values.
        includeErrorLogLayout.setOnClickListener {
            viewModel.toggleIncludeErrorLog()
        }
        allowEditAccessLayout.setOnClickListener {
            viewModel.toggleAllowEditAccess()
        }
        errorSubmitButton.setOnClickListener {
            // Progress of the submission comes back only through submitStatus.
            viewModel.submitError(context!!)
        }

        // 0 shows the submit label with no message or spinner, 1 shows the spinner in place of the
        // label, 2 marks a sent report and 3 a failed one; any other value changes nothing.
        viewModel.submitStatus.observe(viewLifecycleOwner, Observer {
            when(it){
                0 -> {
                    errorSuccessStatusTextView.visibility = View.GONE
                    errorProgressbar.visibility = View.GONE
                    errorSubmitButton.text = getString(R.string.ui_label_submit)
                }
                1 -> {
                    errorSuccessStatusTextView.visibility = View.GONE
                    errorProgressbar.visibility = View.VISIBLE
                    // Draws the progress bar above its siblings, so it shows over the button.
                    errorProgressbar.bringToFront()
                    errorSubmitButton.text = ""
                }
                2 -> {
                    errorSuccessStatusTextView.visibility = View.VISIBLE
                    errorProgressbar.visibility = View.GONE
                    errorSubmitButton.visibility = View.GONE
                    successCallback?.onSuccess()
                    // Runs on Dispatchers.IO in a scope of its own, so this call is not cancelled
                    // when the sheet goes away.
                    CoroutineScope(Dispatchers.IO).launch {
                        ExceptionHandler.notifySuccess(this@ErrorReportingBottomSheetFragment)
                    }
                }
                3 -> {
                    errorSuccessStatusTextView.visibility = View.VISIBLE
                    errorSuccessStatusTextView.text = getString(R.string.feedback_label_submitfailed)
                    errorSuccessStatusTextView.setTextColor(resources.getColor(R.color.errormessagecolor))
                    errorProgressbar.visibility = View.GONE
                    errorSubmitButton.visibility = View.GONE
                    // After 800 ms the failure text gives way to the success string in the theme
                    // colour and the status returns to 0. Status 2 sets no text or colour itself,
                    // so after a failure it shows what this block left.
                    delayedHandler.postDelayed({
                        errorSuccessStatusTextView.text = getString(R.string.feedback_messsage_success)
                        errorSuccessStatusTextView.setTextColor(ZCBaseUtil.getThemeColor(context))
                        viewModel.submitStatus.value = 0
                    },800)
                    // Runs at once, before the 800 ms reset.
                    successCallback?.onFailure()
                }
                else ->{

                }
            }
        })
        // init runs only after every observer and click listener is registered, so the first
        // values it posts are rendered. exception was set through newInstance; a recreated sheet
        // returned above.
        viewModel.init(exception)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            // design_bottom_sheet is the container BottomSheetDialog puts the content in; it
            // exists only once the dialog is shown, hence the show listener.
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // Dragging the sheet fully down dismisses the fragment. dismiss does not
                        // call onCancel, so this path does not send onFailure.
                        dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }
        return dialog
    }

    /** A sheet cancelled before its report was sent tells the caller that none was sent. */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (viewModel.submitStatus.value != 2) {
            successCallback?.onFailure()
        }
    }

    /**
     * Only newInstance calls these setters, before the fragment is attached; each returns the
     * fragment.
     */
    private fun setException(exception: ZCException) : ErrorReportingBottomSheetFragment{
        this.exception = exception
        return this
    }
    private fun setSuccessCallback(successCallback: TaskStatusCallback?) : ErrorReportingBottomSheetFragment{
        this.successCallback = successCallback
        return this
    }

    override fun onDestroyView() {
        // Removes both the 300 ms expand block and the 800 ms reset block, so neither touches
        // views after they are gone.
        delayedHandler.removeCallbacksAndMessages(null)
        // The cancelled block would have reset a shown failure to 0; the activity's view model
        // outlives this sheet, so it is reset here instead, as is a sent report, so that the
        // screen's next sheet does not open as sent.
        if (::viewModel.isInitialized && viewModel.submitStatus.value in 2..3) {
            viewModel.submitStatus.value = 0
        }
        super.onDestroyView()
    }
}
