/*
 * Shows one page of a report's export settings in a bottom sheet, picking the page by an integer
 * screen code read from the arguments. The constructors pass in the report, the selected record
 * ids and, optionally, a ViewModelStoreOwner, so sheets opened for different pages can share one
 * ExportSettingsViewModel. onCreate reads the arguments. onActivityCreated then gets the view
 * model, sets the title and done icon, wires the buttons and observers, and places the page
 * fragment in the container. Only the 1001 page starts the view model, and only when it is
 * launched with isInit.
 */
package com.zoho.creator.ui.report.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment

class ExportSettingBottomSheetFragment() : BottomSheetDialogFragment() {

    private lateinit var report: ZCReport
    /**
     * Null is handed on to viewModel.init unchanged; the view model decides what a null list
     * means.
     */
    private var recordIds: List<String>? = null

    constructor(report: ZCReport, recordIds: List<String>?) : this() {
        this.report = report
        this.recordIds = recordIds
    }

    /**
     * Passing the caller's owner makes ViewModelProvider return the view model the caller already
     * holds, so choices made on a sub-page reach the main page.
     */
    constructor(report: ZCReport, recordIds: List<String>?, viewModelStoreOwner: ViewModelStoreOwner) : this(report, recordIds) {
        this.viewModelStoreOwner = viewModelStoreOwner
    }

    /**
     * Codes 1001 to 1006 choose the page, title, done icon and done action in onActivityCreated;
     * any other value leaves the title unset and the container empty.
     */
    private var screen: Int = 1001
    private var hfPosition: String = "left"
    /**
     * Passed to exportRecords when done is tapped on the 1001 page, and may be null there.
     */
    private var zcFragment: ZCFragment?=null
    fun setZcFragment(fragment: ZCFragment?){
        this.zcFragment = fragment
    }
    private var isHeader : Boolean = false

    /**
     * With the default owner, the sheet gets its own view model, which lives only as long as the
     * sheet does.
     */
    private var viewModelStoreOwner : ViewModelStoreOwner = this

    private var isInit = false

    private lateinit var viewModel : ExportSettingsViewModel
    private lateinit var titleTextView : ZCCustomTextView
    private lateinit var cancelButton : ZCCustomTextView
    private lateinit var doneButton : ZCCustomTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.ErrorReportingBottomSheetDialogTheme)
        // A sheet the system makes again (with its page, restored in childFragmentManager) has
        // neither its report nor the shared view model's owner, so it closes before its view is
        // built; the user opens it again from the report.
        if (!::report.isInitialized) {
            dismissAllowingStateLoss()
            return
        }
        // With no arguments the default 1001 stays. With an arguments bundle that lacks "screen",
        // getInt returns 0, which matches no page.
        screen = arguments?.getInt("screen") ?: screen
        isInit = arguments?.getBoolean("isInit", false) ?: false
        // The flag is cleared once read, so viewModel.init runs once per launch; a recreated sheet
        // has closed above before it gets here.
        arguments?.putBoolean("isInit",false)
        isHeader = arguments?.getBoolean("isHeader",false)?: false
        // Later, only "center", "left" and "right" become an alignment label; any other text
        // leaves the alignment empty.
        hfPosition = arguments?.getString("headerFooterPosition","left") ?: "left"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.printexport_bottomsheet_container_layout, container, false)
        view?.let { view ->
            cancelButton = view.findViewById(R.id.cancel_text_view)
            doneButton = view.findViewById(R.id.done_text_view)
            titleTextView = view.findViewById(R.id.title_text_view)
            val containerLayout = view.findViewById<FrameLayout>(R.id.container_layout)
        }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            // The design_bottom_sheet frame holds the sheet's content; if it is missing, the show
            // listener throws.
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?: throw NullPointerException("null cannot be cast to non-null type android.widget.FrameLayout")
            val bottomSheetBehaviour: BottomSheetBehavior<FrameLayout> =
                BottomSheetBehavior.from(bottomSheet)
            // A zero peek height plus the hidden-state callback means dragging down closes the
            // sheet instead of leaving a collapsed strip.
            bottomSheetBehaviour.peekHeight = 0
            bottomSheetBehaviour.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
            // Set on every show, so the sheet always opens fully expanded.
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This must run before the observers and click handlers below, because they all read this
        // view model.
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ExportSettingsViewModel::class.java)
        if(screen == 1001 && isInit){
            viewModel.init(report, recordIds)
            // Cleared locally too, so a view rebuilt on this same instance does not call init a
            // second time.
            isInit = false
        }
        cancelButton.setOnClickListener{
            dialog?.dismiss()
        }

        // This observer and the one further down both close the sheet when closeSheets fires, so
        // every sheet sharing the view model closes together.
        viewModel.closeSheets.observe(viewLifecycleOwner){
            dialog?.dismiss()
        }
        when(screen){
            1001-> {
                doneButton.text = requireContext().getString(R.string.icon_backarrow_rtl)
                titleTextView.text = getString(R.string.report_export_settings_title)
            }
            1002 -> {
                doneButton.text = requireContext().getString(R.string.icon_done)
                titleTextView.text = getString(R.string.report_export_settings_label_pagesettings_title)
            }
            1003 -> {
                doneButton.text = requireContext().getString(R.string.icon_done)
                titleTextView.text = getString(R.string.report_export_settings_label_password_title)
            }
            1004 -> {
                doneButton.text = requireContext().getString(R.string.icon_done)
                titleTextView.text = getString(R.string.report_export_settings_label_columnsselection)
            }
            1005 -> {
                doneButton.text = requireContext().getString(R.string.icon_done)
                var positionString = ""
                // For example, with isHeader true and hfPosition "right", the title is the header
                // label, " - ", then the right label.
                positionString = if(isHeader) getString(R.string.report_print_settings_label_header) else getString(R.string.report_print_settings_label_footer)
                var alignmentString = ""
                when(hfPosition) {
                    "center" -> alignmentString = getString(R.string.report_print_settings_label_center)
                    "left" -> alignmentString = getString(R.string.report_print_settings_label_left)
                    "right" -> alignmentString = getString(R.string.report_print_settings_label_right)
                }
                titleTextView.text = positionString+" - "+alignmentString
            }
            1006-> {
                doneButton.text = requireContext().getString(R.string.icon_done)
                titleTextView.text = getString(R.string.report_export_settings_label_filetype)
            }
        }
        viewModel.closeSheets.observe(viewLifecycleOwner){
            dismiss()
        }
        // Only the password page consumes this event; getContentIfNotHandled returns null for an
        // event already handled, so a replay does not close the sheet again.
        viewModel.clearPassword.observe(viewLifecycleOwner){
            if(screen == 1003){
                it.getContentIfNotHandled()?.let {
                    dismiss()
                }
            }
        }
        doneButton.setOnClickListener {
            when(screen){
                // On the main page, done starts the export with the current settings instead of
                // just closing.
                1001 -> viewModel.exportRecords(requireActivity(),zcFragment)
                1002 -> dismiss()
                1003 -> {
                    // Both entries must match and be at least six characters long. For example,
                    // "secret"/"secret" is saved and closes the sheet, while "abc12"/"abc12" posts
                    // the -2 error event and leaves it open.
                    if(viewModel.password == viewModel.confirmPassword && viewModel.password.length >= 6){
                        viewModel.exportConfig.password = viewModel.password
                        viewModel.exportConfig.isPasswordProtected = true
                        // Setting the live flag as well lets observers of isPasswordProtected
                        // refresh when the sheet closes.
                        viewModel.isPasswordProtected.value = true
                        dismiss()
                    }else{
                        viewModel.updateErrors.value = ViewModelEvent(-2)
                    }
                }
                1004 -> dismiss()
                1005 -> dismiss()
                1006 -> dismiss()
            }
        }
        // Each page fragment gets the same owner, so it resolves the same view model as this
        // sheet.
        val fragment = when(screen){
            1001 -> ExportSettingsFragment(viewModelStoreOwner)
            1002 -> ExportPageSettingsFragment(viewModelStoreOwner)
            1003 -> ExportPasswordSettingsFragment(viewModelStoreOwner)
            1004 -> ExportColumnSelectionFragment(viewModelStoreOwner)
            1005 -> ExportHeaderSettingsFragment(viewModelStoreOwner,isHeader,hfPosition)
            1006 -> ExportFileTypeSelectFragment(viewModelStoreOwner)
            else -> null
        }
        fragment?.let {
            // replace removes any page already in container_layout; commit is scheduled, not run
            // at once.
            childFragmentManager.beginTransaction().replace(R.id.container_layout,it).commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
