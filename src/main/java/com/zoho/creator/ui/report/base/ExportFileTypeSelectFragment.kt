/*
 * Lists the export file types with the current one marked and, on a tap, writes the chosen type
 * into the shared ExportSettingsViewModel. The type goes both to exportConfig.exportType and to
 * the fileType LiveData that other parts can observe.
 */
package com.zoho.creator.ui.report.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.zoho.creator.framework.model.components.report.ExportConfig
import java.util.Locale

/**
 * The export settings page that picks the file type of the export (PDF, CSV, ...).
 */
class ExportFileTypeSelectFragment() : Fragment() {

    /**
     * Set only by the secondary constructor, and onViewCreated needs it to reach the shared view
     * model.
     */
    private lateinit var viewModelStoreOwner: ViewModelStoreOwner

    constructor(viewModelStoreOwner: ViewModelStoreOwner) : this() {
        this.viewModelStoreOwner = viewModelStoreOwner
    }

    private lateinit var viewModel: ExportSettingsViewModel
    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listView = ListView(requireContext())
        return listView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ExportSettingsViewModel::class.java)
        // Upper-casing serves display only; the stored value stays the raw FILE_TYPES entry. The
        // current type is upper-cased the same way so it matches its label.
        val labels = ExportConfig.FILE_TYPES.map { it.uppercase(Locale.getDefault()) }
        val adapter = AdapterForChooserList(requireContext(), labels, viewModel.exportConfig.exportType.uppercase(Locale.getDefault()))
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            adapter.toggleChecked(position)
            // Labels were mapped from FILE_TYPES in order, so the same position picks the raw
            // type.
            val fileType = ExportConfig.FILE_TYPES[position]
            viewModel.exportConfig.exportType = fileType
            viewModel.fileType.value = fileType
        }
    }
}
