/*
 * Builds a report's export settings screen and binds it to an ExportSettingsViewModel taken from
 * the ViewModelStoreOwner given to the constructor. onCreateView inflates the layout and caches
 * its views, and onActivityCreated then themes them and wires listeners, so it must run second.
 * The file name field writes straight into exportConfig. The file type, column, page and password
 * rows each open ExportSettingBottomSheetFragment with a numeric "screen" code and the same store
 * owner, so the sheet edits the same view model. LiveData observers on fileType,
 * fieldSelectionValues and isPasswordProtected redraw this screen when the sheet changes those
 * values.
 */
package com.zoho.creator.ui.report.base

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.google.android.material.tabs.TabLayout
import com.zoho.creator.ui.base.CustomTooltipArrowView
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

import java.util.Locale

/**
 * The secondary constructor is the only code that sets viewModelStoreOwner, and onActivityCreated
 * reads it, so an instance built with the no-argument constructor has no owner when that method
 * runs.
 */
class ExportSettingsFragment() : Fragment() {

    /**
     * This owner's ViewModelStore holds the ExportSettingsViewModel. Every bottom sheet opened
     * here receives the same owner, so it resolves the same instance and its changes reach this
     * fragment's observers.
     */
    private lateinit var viewModelStoreOwner: ViewModelStoreOwner

    constructor(viewModelStoreOwner: ViewModelStoreOwner) : this() {
        this.viewModelStoreOwner = viewModelStoreOwner
    }

    private lateinit var viewModel: ExportSettingsViewModel
    private lateinit var fileNameEditText: EditText
    private lateinit var fileTypeTextView: TextView

    private lateinit var columnSelectionText: TextView
    private lateinit var viewTypeTabLayout: TabLayout
    private lateinit var pageSettingsButton: TextView

    private lateinit var fileTypeLayout: ViewGroup
    private lateinit var passwordSettingsLayout: ViewGroup
    private lateinit var passwordSettingsInfoIcon: TextView
    private lateinit var passwordSettingsCompletedIcon: TextView

    private lateinit var viewTypeLayout: LinearLayout
    private lateinit var pageSettingsLayout: LinearLayout
    private lateinit var columnSelectionLayout: LinearLayout
    /**
     * Only inflates and looks up views. The inflated root is not attached to the container
     * (attachToRoot is false), and no state or listeners are set until onActivityCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.printexport_exportsettings_layout, container, false)
        view?.apply {
            fileNameEditText = findViewById(R.id.file_name_edit_text)
            fileTypeLayout = findViewById(R.id.file_type_layout)
            fileTypeTextView = findViewById(R.id.file_type_edit_text)
            columnSelectionLayout = findViewById(R.id.column_selection_layout)
            columnSelectionText = findViewById(R.id.column_selection_text)
            viewTypeLayout = findViewById(R.id.view_type_layout)
            viewTypeTabLayout = findViewById(R.id.tabLayout)
            pageSettingsButton = findViewById(R.id.pagesettings_textview)
            pageSettingsLayout = findViewById(R.id.pagesettings_layout)
            passwordSettingsLayout = findViewById(R.id.passwordsettings_layout)
            passwordSettingsInfoIcon = findViewById(R.id.passwordsettings_infoicon)
            passwordSettingsCompletedIcon = findViewById(R.id.passwordsettings_completedicon)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider returns the instance already held in the owner's store if one exists,
        // so settings survive this fragment being rebuilt while the owner lives.
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ExportSettingsViewModel::class.java)

        val context = requireContext()
        val theme = requireActivity()
        // Throws if the activity has no ZC theme. Its colorPrimaryForText tints the selected tab
        // text, the indicator, the ripple, the page settings button and the password text and
        // icon.
        val zcTheme = theme.getZCAndroidTheme()!!

        val drawableUnselectedColor =
            ContextCompat.getColor(requireContext(), R.color.report_export_report_type_text_color)
        val drawableSelectedColor = zcTheme.colorPrimaryForText
        viewTypeTabLayout.setTabTextColors(
            drawableUnselectedColor,
            drawableSelectedColor
        )
        viewTypeTabLayout.setSelectedTabIndicatorColor(zcTheme.colorPrimaryForText)

        // The ripple color list has a single state, pressed, so the theme color shows only while a
        // tab is being touched.
        viewTypeTabLayout.setTabRippleColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed)),
                intArrayOf(zcTheme.colorPrimaryForText)
            )
        )

        val drawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.tab_indicator_printexport)
        // mutate() gives this drawable its own state, so recoloring it does not change other
        // drawables loaded from the same resource. Layer index 1 is cast to a GradientDrawable,
        // and that layer is the one filled with the theme color.
        val wrappedDrawable = drawable!!.mutate() as LayerDrawable
        val shape = wrappedDrawable.getDrawable(1) as GradientDrawable
        shape.setColor(zcTheme.colorPrimaryForText)
        viewTypeTabLayout.setSelectedTabIndicator(wrappedDrawable)

        pageSettingsButton.setTextColor(zcTheme.colorPrimaryForText)
        pageSettingsButton.background =
            ZCBaseUtil.getRippleDrawableWithThemeColor(context, null)

        passwordSettingsLayout.background =
            ZCBaseUtil.getRippleDrawableWithThemeColor(context, null)

        passwordSettingsInfoIcon.background =
            ZCBaseUtil.getRippleDrawableWithThemeColor(context, null)

        // view is the root returned by onCreateView, which is non-null at this point in the
        // lifecycle.
        view!!.findViewById<TextView>(R.id.passwordsettings_textview)
            .setTextColor(zcTheme.colorPrimaryForText)
        passwordSettingsInfoIcon.setTextColor(zcTheme.colorPrimaryForText)

        // The stored name is set before the TextWatcher is added, so this setText does not write
        // back into exportConfig.
        fileNameEditText.setText(viewModel.exportConfig.fileName)
        // The hint shows the report's trimmed component name only while the field is empty.
        fileNameEditText.setHint(viewModel.report.componentName.trim())

        fileNameEditText.addTextChangedListener(object : TextWatcher {
            // Each edit copies the whole current text into exportConfig.fileName. Clearing the
            // field stores an empty string, not null.
            override fun afterTextChanged(s: Editable?) {
                viewModel.exportConfig.fileName = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Screen code 1006 opens the file type page. The other rows use 1004 for columns, 1002 for
        // page settings and 1003 for password.
        fileTypeLayout.setOnClickListener {
            val fileTypeSettingsFrag =
                ExportSettingBottomSheetFragment(
                    viewModel.report,
                    viewModel.recordIds,
                    viewModelStoreOwner
                )
            val bundle = Bundle()
            bundle.putInt("screen", 1006)
            fileTypeSettingsFrag.arguments = bundle
            fileTypeSettingsFrag.show(
                (activity as FragmentActivity).supportFragmentManager,
                "fileTypeSettings"
            )
        }

        // PDF shows view type, page settings and columns. HTML hides all three. Every other type
        // shows only columns. The check below then sets column visibility again for every type
        // except HTML, so its result is the one that takes effect.
        viewModel.fileType.observe(viewLifecycleOwner, Observer { fileType ->

            fileTypeTextView.text = fileType.uppercase(Locale.getDefault())

            // Matching is exact and case-sensitive. A value such as "PDF" falls to the else
            // branch, so it shows only the column row even though its label still reads PDF.
            when (fileType) {
                "pdf" -> {
                    viewTypeLayout.visibility = View.VISIBLE
                    pageSettingsLayout.visibility = View.VISIBLE
                    columnSelectionLayout.visibility = View.VISIBLE
                }

                "html" -> {
                    viewTypeLayout.visibility = View.GONE
                    pageSettingsLayout.visibility = View.GONE
                    columnSelectionLayout.visibility = View.GONE
                }

                "csv", "tsv", "xls", "xml", "json" -> {
                    viewTypeLayout.visibility = View.GONE
                    pageSettingsLayout.visibility = View.GONE
                    columnSelectionLayout.visibility = View.VISIBLE
                }

                else -> {
                    viewTypeLayout.visibility = View.GONE
                    pageSettingsLayout.visibility = View.GONE
                    columnSelectionLayout.visibility = View.VISIBLE
                }
            }

            // Summary view of a PDF export has no column selection
            if (fileType == "pdf") {
                // Value 2 is what the second tab maps to. For example, picking tab 1 stores 2, and
                // the column row is hidden on the next fileType change as well as in the tab
                // listener.
                if (viewModel.exportConfig.pdfDisplayType == 2) {
                    columnSelectionLayout.visibility = View.GONE
                } else {
                    columnSelectionLayout.visibility = View.VISIBLE
                }
            } else if (fileType != "html") {
                columnSelectionLayout.visibility = View.VISIBLE
            }
        })

        columnSelectionText.setOnClickListener {
            val columnSelectionFrag =
                ExportSettingBottomSheetFragment(
                    viewModel.report,
                    viewModel.recordIds,
                    viewModelStoreOwner
                )
            val bundle = Bundle()
            bundle.putInt("screen", 1004)
            columnSelectionFrag.arguments = bundle
            columnSelectionFrag.show((activity as FragmentActivity).supportFragmentManager, "columnSettings")
        }

        // The observer is registered before updateFieldValuesString is called, so the summary that
        // call builds appears in columnSelectionText.
        viewModel.fieldSelectionValues.observe(viewLifecycleOwner, Observer { selectedValues ->
            columnSelectionText.text = selectedValues
        })
        viewModel.updateFieldValuesString(requireContext())

        viewTypeTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab position 0 maps to 1 and position 1 maps to 2. A null tab or any other
                // position falls back to 1.
                viewModel.exportConfig.pdfDisplayType =
                    when (tab?.position) {
                        0 -> 1
                        1 -> 2
                        else -> 1
                    }
                // Repeats the PDF rule from the fileType observer so that switching tabs updates
                // the column row immediately. It runs whatever the current file type is, including
                // HTML.
                if (viewModel.exportConfig.pdfDisplayType == 2) {
                    columnSelectionLayout.visibility = View.GONE
                } else {
                    columnSelectionLayout.visibility = View.VISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })

        // Selects the first tab. If TabLayout already has that tab selected, the call reaches
        // onTabReselected, which is empty, and pdfDisplayType keeps its current value.
        viewTypeTabLayout.getTabAt(0)?.select()

        // Opens the page settings page, code 1002. Its row is visible only for PDF.
        pageSettingsButton.setOnClickListener {
            val pageSettingsFrag =
                ExportSettingBottomSheetFragment(
                    viewModel.report,
                    viewModel.recordIds,
                    viewModelStoreOwner
                )
            val bundle = Bundle()
            bundle.putInt("screen", 1002)
            pageSettingsFrag.arguments = bundle
            pageSettingsFrag.show((activity as FragmentActivity).supportFragmentManager, "pageSettings")
        }

        // Sets the starting icon state from exportConfig, and the observer below repeats it on
        // change. Both branches set the two icons opposite to each other, so exactly one of them
        // is visible.
        if (viewModel.exportConfig.isPasswordProtected) {
            passwordSettingsInfoIcon.visibility = View.GONE
            passwordSettingsCompletedIcon.visibility = View.VISIBLE
        } else {
            passwordSettingsInfoIcon.visibility = View.VISIBLE
            passwordSettingsCompletedIcon.visibility = View.GONE
        }

        viewModel.isPasswordProtected.observe(viewLifecycleOwner, Observer { isPasswordProtected ->
            if (isPasswordProtected) {
                passwordSettingsInfoIcon.visibility = View.GONE
                passwordSettingsCompletedIcon.visibility = View.VISIBLE
            } else {
                passwordSettingsInfoIcon.visibility = View.VISIBLE
                passwordSettingsCompletedIcon.visibility = View.GONE
            }
        })

        passwordSettingsInfoIcon.setOnClickListener {
            // Density converts dp to pixels for the elevation below. For example, density 2.0
            // gives 3 × 2.0 = 6 px.
            val dpi = resources.displayMetrics.density
            val view = LayoutInflater.from(context)
                .inflate(R.layout.tooltip_popup, null, false)

            // The popup is as wide as the window, wraps its height, and is focusable, so it takes
            // touches while it is open.
            val popup = PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
            popup.animationStyle = R.style.popup_fade_animation

            val tooltipText = view.findViewById<View>(R.id.toolTip_Text_message) as ZCCustomTextView
            tooltipText.text = getText(R.string.report_export_settings_password_tooltip)
            tooltipText.setTextColor(Color.WHITE)

            // A transparent window background lets only the text's tooltip drawable and the arrow
            // show.
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            tooltipText.background =
                ResourcesCompat.getDrawable(
                    resources, R.drawable.tooltip_popup, null
                )

            // Only the upward arrow is shown, because showAsDropDown places the popup below the
            // info icon and the arrow points back up at it.
            val tooltipArrowUp = view.findViewById<View>(R.id.TooltipArrow_Up) as CustomTooltipArrowView
            tooltipArrowUp.setFillColorArrow(Color.parseColor("#616161"))
            tooltipArrowUp.setStrokeWidth(0.0)
            tooltipArrowUp.visibility = View.VISIBLE

            val tooltipArrowDown =
                view.findViewById<View>(R.id.TooltipArrow_Down) as CustomTooltipArrowView
            tooltipArrowDown.visibility = View.GONE


            tooltipText.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )

            // View elevation exists only from API 21, hence the version check. The same check
            // guards the popup and root elevation further down.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                val elevation = dpi * 3;
                tooltipText.elevation = elevation;
            }
            popup.contentView = view
            popup.isOutsideTouchable = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                val elevation = dpi * 3;
                popup.elevation = elevation;
                view.elevation = elevation;
            }
            popup.showAsDropDown(passwordSettingsInfoIcon, 0, 0)
            // The tooltip closes itself after 5000 ms. If the user has already closed it, dismiss
            // does nothing because the popup is no longer showing.
            passwordSettingsInfoIcon.postDelayed({ popup.dismiss() }, 5000L)
        }

        // Tapping anywhere on the password row opens screen 1003. The info icon inside the row has
        // its own listener and shows the tooltip instead.
        passwordSettingsLayout.setOnClickListener {
            val exportSettingsFrag =
                ExportSettingBottomSheetFragment(
                    viewModel.report,
                    viewModel.recordIds,
                    viewModelStoreOwner
                )
            val bundle = Bundle()
            bundle.putInt("screen", 1003)
            exportSettingsFrag.arguments = bundle
            exportSettingsFrag.show(
                (activity as FragmentActivity).supportFragmentManager,
                "passwordSettings"
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
