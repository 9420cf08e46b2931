/*
 * Builds in code an export settings page with radio buttons that pick which column set is listed
 * (all, quick view or detail view) and a multi-choice list of those columns. It works on the
 * ExportSettingsViewModel of the owner given to the constructor, so it shares exportConfig and
 * fieldSelectionMap with the other export pages. Changing the filter or a check first updates the
 * model and then calls updateFieldValuesString.
 */
package com.zoho.creator.ui.report.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.zoho.creator.framework.model.components.report.ZCColumn

/**
 * The export settings page that picks the fields exported: those of the quick view, of the detail
 * view, or all fields, each of which can be left out one by one.
 */
class ExportColumnSelectionFragment() : Fragment() {

    /**
     * Set only by the secondary constructor, and onViewCreated needs it to reach the shared view
     * model.
     */
    private lateinit var viewModelStoreOwner: ViewModelStoreOwner

    constructor(viewModelStoreOwner: ViewModelStoreOwner) : this() {
        this.viewModelStoreOwner = viewModelStoreOwner
    }

    private lateinit var viewModel: ExportSettingsViewModel
    private lateinit var filterGroup: RadioGroup
    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        filterGroup = RadioGroup(context)
        filterGroup.orientation = RadioGroup.VERTICAL
        root.addView(filterGroup)
        listView = ListView(context)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // A height of 0 with weight 1 lets the list take all the space left below the radio group.
        root.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ExportSettingsViewModel::class.java)
        // Each code is stored as the button's tag and read back by getShownColumns, where 1 is
        // quick view, 2 is detail view and any other value is all fields.
        val filters = listOf(
            3 to R.string.report_export_settings_label_columnsselection_allfields,
            1 to R.string.report_export_settings_label_columnsselection_quickfields,
            2 to R.string.report_export_settings_label_columnsselection_detailfields
        )
        for ((filterType, label) in filters) {
            val radioButton = RadioButton(requireContext())
            // RadioGroup tracks its checked button by id, and the listener finds the button again
            // through checkedId.
            radioButton.id = View.generateViewId()
            radioButton.text = getString(label)
            radioButton.tag = filterType
            filterGroup.addView(radioButton)
            // The saved filter is checked before the listener is attached, so this initial check
            // neither resets the list nor calls updateFieldValuesString. If no code matches, no
            // button is checked but all fields are listed.
            if (viewModel.exportConfig.filterType == filterType) {
                radioButton.isChecked = true
            }
        }
        showColumns()
        filterGroup.setOnCheckedChangeListener { group, checkedId ->
            viewModel.exportConfig.filterType = group.findViewById<View>(checkedId).tag as Int
            showColumns()
            viewModel.updateFieldValuesString(requireContext())
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val column = getShownColumns()[position]
            // In multiple-choice mode the ListView has already toggled the row, so this stores the
            // new state.
            viewModel.fieldSelectionMap[column] = listView.isItemChecked(position)
            viewModel.updateFieldValuesString(requireContext())
        }
    }

    private fun getShownColumns(): List<ZCColumn> {
        return when (viewModel.exportConfig.filterType) {
            1 -> viewModel.quickViewFieldsList
            2 -> viewModel.detailViewFieldsList
            else -> viewModel.allFieldsList
        }
    }

    private fun showColumns() {
        val columns = getShownColumns()
        // A fresh adapter clears all checks, so they are restored from fieldSelectionMap, and a
        // column missing from the map shows unchecked.
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, columns.map { it.displayName })
        columns.forEachIndexed { index, column ->
            listView.setItemChecked(index, viewModel.fieldSelectionMap[column] == true)
        }
    }
}
