/*
 * Lets the user edit the page settings of an export (paper size, orientation, column width
 * scaling, margins and header/footer slots) held in the exportConfig of a shared
 * ExportSettingsViewModel. onCreateView only inflates the layout and binds the views.
 * onActivityCreated then gets the view model from the owner given to the constructor, fills every
 * control from the config and adds listeners that write edits straight back into it. Each header
 * or footer slot opens ExportSettingBottomSheetFragment with a bundle naming that slot. A
 * headerFooterUpdated event redraws the six slot labels through getSpannedHeader, getSpannedFooter
 * and getDisplayString.
 */
package com.zoho.creator.ui.report.base

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.zoho.creator.framework.model.components.report.ExportConfig

import kotlin.math.roundToInt

class ExportPageSettingsFragment() : Fragment() {

    /**
     * Owner whose ViewModelStore holds the shared ExportSettingsViewModel. Only the secondary
     * constructor sets it, and onActivityCreated and the slot click listener read it, so it must
     * be supplied through that constructor before the fragment reaches onActivityCreated.
     */
    private lateinit var viewModelStoreOwner: ViewModelStoreOwner

    /**
     * Passing the owner lets this fragment and the bottom sheets it opens ask the same store for
     * the view model, so they share one exportConfig.
     */
    constructor(viewModelStoreOwner: ViewModelStoreOwner) : this() {
        this.viewModelStoreOwner = viewModelStoreOwner
    }
    /**
     * Assigned in onActivityCreated. The listeners and the getSpanned* helpers read it, so they
     * must not run before that.
     */
    private lateinit var viewModel: ExportSettingsViewModel
    private lateinit var pageSizeSpinner: TextView
    private lateinit var pageOrientationRadioGroup: RadioGroup
    private lateinit var columnWidthRadioGroup: RadioGroup
    private lateinit var marginLeftEditText: EditText
    private lateinit var marginTopEditText: EditText
    private lateinit var marginRightEditText: EditText
    private lateinit var marginBottomEditText: EditText
    private lateinit var columnScalingValueEditText: EditText
    private lateinit var scalingEditTextLayout: ViewGroup

    /**
     * Each CheckBoxLayout row takes the click and toggles its CheckBox. Each OptionsLayout is
     * hidden while its box is off. The six Left/Center/Right layouts open the slot editor, and
     * each ChoiceText shows what its slot currently holds.
     */
    private lateinit var headerCheckBoxLayout: ViewGroup
    private lateinit var headerCheckBox: CheckBox
    private lateinit var headerOptionsLayout: ViewGroup
    private lateinit var headerLeftLayout: ViewGroup
    private lateinit var headerLeftChoiceText: TextView
    private lateinit var headerCenterLayout: ViewGroup
    private lateinit var headerCenterChoiceText: TextView
    private lateinit var headerRightLayout: ViewGroup
    private lateinit var headerRightChoiceText: TextView
    private lateinit var footerCheckBoxLayout: ViewGroup
    private lateinit var footerCheckBox: CheckBox
    private lateinit var footerOptionsLayout: ViewGroup
    private lateinit var footerLeftLayout: ViewGroup
    private lateinit var footerLeftChoiceText: TextView
    private lateinit var footerCenterLayout: ViewGroup
    private lateinit var footerCenterChoiceText: TextView
    private lateinit var footerRightLayout: ViewGroup
    private lateinit var footerRightChoiceText: TextView

    /**
     * Only inflates the layout and binds the views. Values and listeners are set in
     * onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rView = inflater.inflate(R.layout.printexport_pagesettings_layout, container, false)
        val pageSizeLayout = rView.findViewById<ViewGroup>(R.id.page_size_layout)
        pageSizeSpinner = rView.findViewById<TextView>(R.id.page_size_spinner)
        pageOrientationRadioGroup = rView.findViewById<RadioGroup>(R.id.page_orientation_radigroup)
        columnWidthRadioGroup = rView.findViewById<RadioGroup>(R.id.column_width_radiogroup)
        scalingEditTextLayout = rView.findViewById<ViewGroup>(R.id.scaling_edittext_layout)
        columnScalingValueEditText = rView.findViewById<EditText>(R.id.scaling_edittext)
        marginLeftEditText = rView.findViewById<EditText>(R.id.edittext_left)
        marginTopEditText = rView.findViewById<EditText>(R.id.edittext_top)
        marginRightEditText = rView.findViewById<EditText>(R.id.edittext_right)
        marginBottomEditText = rView.findViewById<EditText>(R.id.edittext_bottom)

        headerCheckBoxLayout = rView.findViewById(R.id.header_checkbox_layout)
        headerCheckBox = rView.findViewById(R.id.header_checkbox)
        headerOptionsLayout = rView.findViewById(R.id.header_options_layout)
        headerLeftLayout = rView.findViewById(R.id.header_left_layout)
        headerLeftChoiceText = rView.findViewById(R.id.header_left_choice_text)
        headerCenterLayout = rView.findViewById(R.id.header_center_layout)
        headerCenterChoiceText = rView.findViewById(R.id.header_center_choice_text)
        headerRightLayout = rView.findViewById(R.id.header_right_layout)
        headerRightChoiceText = rView.findViewById(R.id.header_right_choice_text)
        footerCheckBoxLayout = rView.findViewById(R.id.footer_checkbox_layout)
        footerCheckBox = rView.findViewById(R.id.footer_checkbox)
        footerOptionsLayout = rView.findViewById(R.id.footer_options_layout)
        footerLeftLayout = rView.findViewById(R.id.footer_left_layout)
        footerLeftChoiceText = rView.findViewById(R.id.footer_left_choice_text)
        footerCenterLayout = rView.findViewById(R.id.footer_center_layout)
        footerCenterChoiceText = rView.findViewById(R.id.footer_center_choice_text)
        footerRightLayout = rView.findViewById(R.id.footer_right_layout)
        footerRightChoiceText = rView.findViewById(R.id.footer_right_choice_text)

        return rView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Because the provider is keyed on the shared owner rather than on this fragment, edits
        // made here land in the same exportConfig that other screens using that owner read.
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ExportSettingsViewModel::class.java)
        // Pagesize
        pageSizeSpinner.text = viewModel.exportConfig.paperSize.capitalize()

        // The popup shows the capitalized PAPER_SIZES in their original order, since map keeps
        // order. The clicked index i therefore maps straight back to the raw entry. Picking row 0
        // stores PAPER_SIZES[0] as written, and only the label is capitalized.
        val builder = ListPopUpWindow.Builder()
        builder.popupWidth = (resources.getDimension(R.dimen.popup_max_width).roundToInt())
        val listPopUpWindow = ListPopUpWindow(requireContext(), ExportConfig.PAPER_SIZES.map { it.capitalize() }, builder)
        listPopUpWindow.setOnItemClickListener { adapterView, view, i, l ->
            listPopUpWindow.dismiss()
            viewModel.exportConfig.paperSize = ExportConfig.PAPER_SIZES[i]
            pageSizeSpinner.text = viewModel.exportConfig.paperSize.capitalize()
        }
        pageSizeSpinner.setOnClickListener {
            listPopUpWindow.showAsDropDown(pageSizeSpinner)
        }

        // When the paper size is locked, the spinner ignores clicks and is drawn faded at 0.2
        // alpha.
        pageSizeSpinner.isEnabled = !viewModel.lockPaperSize
        pageSizeSpinner.alpha = if (viewModel.lockPaperSize) 0.2f else 1f

        // Orientation
        pageOrientationRadioGroup.check(if (viewModel.exportConfig.orientation == "portrait") R.id.orientation_portrait else R.id.orientation_landscape)
        // The group is checked from the config before this listener is added, so that first check
        // writes nothing back. Any orientation other than "portrait" is shown as landscape.
        pageOrientationRadioGroup.setOnCheckedChangeListener { _, i ->
            if (i == R.id.orientation_portrait) {
                viewModel.exportConfig.orientation = "portrait"
            } else if (i == R.id.orientation_landscape) {
                viewModel.exportConfig.orientation = "landscape"
            }
        }
        // Locking disables each radio button one by one. The listener stays attached but cannot be
        // reached by taps.
        if (viewModel.lockOrientation) {
            for (i in 0 until pageOrientationRadioGroup.childCount) {
                pageOrientationRadioGroup.getChildAt(i).isEnabled = false
            }
        }
        // Column width
        scalingEditTextLayout.visibility = View.GONE
        // scalingType 2 selects content-based width, and 3 selects scaling and shows the
        // percentage field. Any other stored value, 1 included, shows actual width. The listener
        // below only ever writes 1, 2 or 3.
        val scalingType = viewModel.exportConfig.scalingType
        val scalingVal = when (scalingType) {
            2 -> R.id.width_contentbased
            3 -> {
                scalingEditTextLayout.visibility = View.VISIBLE
                R.id.width_scaling
            }
            else -> R.id.width_actual
        }
        columnWidthRadioGroup.check(scalingVal)
        // The field is hidden first and shown again only for the scaling choice, so switching from
        // scaling to either other option hides it.
        columnWidthRadioGroup.setOnCheckedChangeListener { _, i ->
            scalingEditTextLayout.visibility = View.GONE
            if (i == R.id.width_actual) {
                viewModel.exportConfig.scalingType = 1
            } else if (i == R.id.width_contentbased) {
                viewModel.exportConfig.scalingType = 2
            } else if (i == R.id.width_scaling) {
                viewModel.exportConfig.scalingType = 3
                scalingEditTextLayout.visibility = View.VISIBLE
            }
        }

        // Scaling
        columnScalingValueEditText.setText(viewModel.exportConfig.scalingValue.toString())
        // Assigning this array replaces any input filters the field had from the layout.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = MinMaxInputFilter(0, 100)
        columnScalingValueEditText.filters = filters
        columnScalingValueEditText.addTextChangedListener(object : TextWatcher {
            // A parsed value is stored only when it is between 1 and 100. Empty text, "0" or
            // anything that does not parse leaves the earlier scalingValue in the config, even
            // though the field shows the new text.
            override fun afterTextChanged(s: Editable?) {
                try {
                    val value = s.toString().toInt()
                    if (value in 1..100) {
                        viewModel.exportConfig.scalingValue = value
                    }
                } catch (ex: NumberFormatException) {
                    // Ignore
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Margin
        marginLeftEditText.setText(viewModel.exportConfig.marginLeft.toString())
        marginTopEditText.setText(viewModel.exportConfig.marginTop.toString())
        marginRightEditText.setText(viewModel.exportConfig.marginRight.toString())
        marginBottomEditText.setText(viewModel.exportConfig.marginBottom.toString())
        // The same two-filter array is shared by all four margin fields. LengthFilter(3) caps the
        // text at three characters, so "0.5" fits but "0.25" cannot be typed.
        val marginFilters = arrayOfNulls<InputFilter>(2)
        marginFilters[0] = InputFilter.LengthFilter(3)
        marginFilters[1] = MinMaxInputFilter(0f, 1f)
        marginLeftEditText.filters = marginFilters
        marginTopEditText.filters = marginFilters
        marginRightEditText.filters = marginFilters
        marginBottomEditText.filters = marginFilters
        // Locking only disables editing. The text watcher below is still attached, though disabled
        // fields cannot trigger it.
        if (viewModel.lockMargins) {
            marginLeftEditText.isEnabled = false
            marginTopEditText.isEnabled = false
            marginRightEditText.isEnabled = false
            marginBottomEditText.isEnabled = false
        }
        val marginTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                try {
                    val marginLeft = marginLeftEditText.text.toString().toDouble()
                    val marginRight = marginRightEditText.text.toString().toDouble()
                    val marginTop = marginTopEditText.text.toString().toDouble()
                    val marginBottom = marginBottomEditText.text.toString().toDouble()
                    viewModel.exportConfig.marginLeft = marginLeft
                    viewModel.exportConfig.marginRight = marginRight
                    viewModel.exportConfig.marginTop = marginTop
                    viewModel.exportConfig.marginBottom = marginBottom
                } catch (ex: NumberFormatException) {
                    // Ignore
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        // The watchers are attached after the fields are filled by setText, so that first fill
        // does not write back to the config.
        marginLeftEditText.addTextChangedListener(marginTextWatcher)
        marginTopEditText.addTextChangedListener(marginTextWatcher)
        marginRightEditText.addTextChangedListener(marginTextWatcher)
        marginBottomEditText.addTextChangedListener(marginTextWatcher)

        // Header and footer
        headerOptionsLayout.visibility = if (viewModel.isHeadersEnabled) View.VISIBLE else View.GONE
        footerOptionsLayout.visibility = if (viewModel.isFootersEnabled) View.VISIBLE else View.GONE
        headerCheckBox.isChecked = viewModel.isHeadersEnabled
        footerCheckBox.isChecked = viewModel.isFootersEnabled
        // The whole row handles the click. The box is toggled first and its new state is then read
        // into the view model and used to show or hide the options.
        headerCheckBoxLayout.setOnClickListener {
            headerCheckBox.toggle()
            viewModel.isHeadersEnabled = headerCheckBox.isChecked
            if (headerCheckBox.isChecked) {
                headerOptionsLayout.visibility = View.VISIBLE
            } else {
                headerOptionsLayout.visibility = View.GONE
            }
        }
        footerCheckBoxLayout.setOnClickListener {
            footerCheckBox.toggle()
            viewModel.isFootersEnabled = footerCheckBox.isChecked
            if (footerCheckBox.isChecked) {
                footerOptionsLayout.visibility = View.VISIBLE
            } else {
                footerOptionsLayout.visibility = View.GONE
            }
        }
        // One listener serves all six slots. The identity of the clicked view decides isHeader and
        // headerFooterPosition, and "screen" is always 1005. Every layout it is registered on
        // matches exactly one branch.
        val onClickListener = View.OnClickListener {
            val bottomSheetFragment = ExportSettingBottomSheetFragment(viewModel.report, viewModel.recordIds, viewModelStoreOwner)
            val bundle = Bundle()
            bundle.putInt("screen", 1005)
            if (it == headerLeftLayout) {
                bundle.putBoolean("isHeader", true)
                bundle.putString("headerFooterPosition", "left")
            } else if (it == headerCenterLayout) {
                bundle.putBoolean("isHeader", true)
                bundle.putString("headerFooterPosition", "center")
            } else if (it == headerRightLayout) {
                bundle.putBoolean("isHeader", true)
                bundle.putString("headerFooterPosition", "right")
            } else if (it == footerLeftLayout) {
                bundle.putBoolean("isHeader", false)
                bundle.putString("headerFooterPosition", "left")
            } else if (it == footerCenterLayout) {
                bundle.putBoolean("isHeader", false)
                bundle.putString("headerFooterPosition", "center")
            } else if (it == footerRightLayout) {
                bundle.putBoolean("isHeader", false)
                bundle.putString("headerFooterPosition", "right")
            }
            bottomSheetFragment.arguments = bundle
            // The activity is cast to FragmentActivity to reach its supportFragmentManager, and
            // the sheet is shown under the tag "headerFooterSettings".
            bottomSheetFragment.show((activity as FragmentActivity).supportFragmentManager, "headerFooterSettings")
        }
        headerLeftLayout.setOnClickListener(onClickListener)
        headerCenterLayout.setOnClickListener(onClickListener)
        headerRightLayout.setOnClickListener(onClickListener)
        footerLeftLayout.setOnClickListener(onClickListener)
        footerCenterLayout.setOnClickListener(onClickListener)
        footerRightLayout.setOnClickListener(onClickListener)
        // The hint shows whenever a slot's text is empty, which is what getSpannedHeader and
        // getSpannedFooter return for a slot with neither a known key nor a value.
        val headerFooterHint = "-" + getString(R.string.ui_label_select) + "-"

        headerLeftChoiceText.hint = headerFooterHint
        headerCenterChoiceText.hint = headerFooterHint
        headerRightChoiceText.hint = headerFooterHint
        footerLeftChoiceText.hint = headerFooterHint
        footerCenterChoiceText.hint = headerFooterHint
        footerRightChoiceText.hint = headerFooterHint

        headerLeftChoiceText.text = getSpannedHeader("left")
        headerCenterChoiceText.text = getSpannedHeader("center")
        headerRightChoiceText.text = getSpannedHeader("right")
        footerLeftChoiceText.text = getSpannedFooter("left")
        footerCenterChoiceText.text = getSpannedFooter("center")
        footerRightChoiceText.text = getSpannedFooter("right")
        // Observed with viewLifecycleOwner, so the observer lives only as long as this view. The
        // labels are rebuilt only when getContentIfNotHandled returns non-null, and then all six
        // are rebuilt, not just the edited slot.
        viewModel.headerFooterUpdated.observe(viewLifecycleOwner, {
            if (it.getContentIfNotHandled() != null) {
                headerLeftChoiceText.text = getSpannedHeader("left")
                headerCenterChoiceText.text = getSpannedHeader("center")
                headerRightChoiceText.text = getSpannedHeader("right")
                footerLeftChoiceText.text = getSpannedFooter("left")
                footerCenterChoiceText.text = getSpannedFooter("center")
                footerRightChoiceText.text = getSpannedFooter("right")
            }
        })
    }

    /**
     * Reads headers[position] as a nullable Pair of key and value, and a missing entry gives ""
     * for both. An unknown position returns empty text. A "title" key shows the value alone.
     * Otherwise the text is the display string, " · " and then the value, with only the value
     * colored. The separator is three characters, so the span starts at length + 3. For a
     * 4-character display string and a 3-character value, the text has 10 characters and the span
     * covers 7 to 10. An unknown key with a value gives " · value" and a span from 3.
     */
    fun getSpannedHeader(position: String): SpannableString {
        val headKey: String
        val headerValue: String

        if (position == "right") {
            headKey = (viewModel.exportConfig.headers["right"] as Pair<String, String>?)?.first ?: ""
            headerValue = (viewModel.exportConfig.headers["right"] as Pair<String, String>?)?.second ?: ""
        } else if (position == "left") {
            headKey = (viewModel.exportConfig.headers["left"] as Pair<String, String>?)?.first ?: ""
            headerValue = (viewModel.exportConfig.headers["left"] as Pair<String, String>?)?.second ?: ""
        } else if (position == "center") {
            headKey = (viewModel.exportConfig.headers["center"] as Pair<String, String>?)?.first ?: ""
            headerValue = (viewModel.exportConfig.headers["center"] as Pair<String, String>?)?.second ?: ""
        } else {
            return SpannableString("")
        }
        val displayString = getDisplayString(headKey)

        return if (displayString.isEmpty() && headerValue.isEmpty()) {
            SpannableString("")
        } else if (displayString == "title") {
            SpannableString(headerValue)
        } else {
            val headerString = SpannableString(displayString + " \u00B7 " + headerValue)
            headerString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.report_export_page_header_value_color)), displayString.length + 3, displayString.length + 3 + headerValue.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            headerString
        }
    }

    /**
     * Does the same as getSpannedHeader but reads the footers map. It uses the same color resource
     * and the same three-character separator offset.
     */
    fun getSpannedFooter(position: String): SpannableString {
        val footerKey: String
        val footerValue: String
        if (position == "right") {
            footerKey = (viewModel.exportConfig.footers["right"] as Pair<String, String>?)?.first ?: ""
            footerValue = (viewModel.exportConfig.footers["right"] as Pair<String, String>?)?.second ?: ""
        } else if (position == "left") {
            footerKey = (viewModel.exportConfig.footers["left"] as Pair<String, String>?)?.first ?: ""
            footerValue = (viewModel.exportConfig.footers["left"] as Pair<String, String>?)?.second ?: ""
        } else if (position == "center") {
            footerKey = (viewModel.exportConfig.footers["center"] as Pair<String, String>?)?.first ?: ""
            footerValue = (viewModel.exportConfig.footers["center"] as Pair<String, String>?)?.second ?: ""
        } else {
            return SpannableString("")
        }
        val displayString = getDisplayString(footerKey)
        return if (displayString.isEmpty() && footerValue.isEmpty()) {
            SpannableString("")
        } else if (displayString == "title") {
            SpannableString(footerValue)
        } else {
            val footerString = SpannableString(displayString + " \u00B7 " + footerValue)
            footerString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.report_export_page_header_value_color)), displayString.length + 3, displayString.length + 3 + footerValue.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            footerString
        }
    }

    /**
     * "title" is passed back unchanged as a marker that the getSpanned* helpers test for, "page"
     * and "date" become localized labels, and any other key, the empty key included, becomes "".
     */
    fun getDisplayString(key: String): String {
        return if (key == "title") {
            "title"
        } else if (key == "page") {
            resources.getString(R.string.report_print_settings_label_pagenumber)
        } else if (key == "date") {
            resources.getString(R.string.report_print_settings_label_date)
        } else {
            ""
        }
    }

    /**
     * Only calls the superclass. The view fields keep their references until onCreateView binds
     * them again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
