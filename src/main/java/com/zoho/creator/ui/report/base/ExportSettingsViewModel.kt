/*
 * Holds the state behind a report's export-settings screen. init copies the report's columns into
 * the field lists and the selection map, and applies any report defaults for orientation, margins
 * and paper size, locking those settings. The UI then edits exportConfig, the header and footer
 * flags and fieldSelectionMap, and calls updateFieldValuesString to refresh the summary label and
 * the no-fields error through LiveData. exportRecords completes the config, builds the export URL,
 * starts the download, shows a toast and signals closeSheets. init must run before anything reads
 * report, because report is lateinit.
 */
package com.zoho.creator.ui.report.base

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.widget.Toast

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.zoho.creator.framework.model.components.report.ExportConfig
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.storage.ExternalPublicStorageHelper

class ExportSettingsViewModel : ViewModel() {

    companion object {
        /**
         * Matches any one of | \ ? * < " : > / and each match becomes an underscore, so "a/b:c"
         * becomes "a_b_c".
         */
        private val illegalFileNameRegex = Regex("[|\\\\?*<\":>/]")
        fun sanitizeFilename(fileName: String) : String {
            return fileName.replace(illegalFileNameRegex, "_")
        }
    }


    lateinit var report: ZCReport
        private set

    var recordIds: List<String>? = null
        private set
    /**
     * Starts from the first entry of ExportConfig.FILE_TYPES, and fileType below is seeded from
     * this config's exportType at construction.
     */
    var exportConfig = ExportConfig(ExportConfig.FILE_TYPES[0])
        private set

    val allFieldsList: MutableList<ZCColumn> = mutableListOf()
    var quickViewFieldsList: MutableList<ZCColumn> = mutableListOf()
        private set
    var detailViewFieldsList: MutableList<ZCColumn> = mutableListOf()
        private set
    /**
     * After init every column maps to true. Entries keep the order of report.columns, so the
     * exported column order follows the report.
     */
    val fieldSelectionMap = mutableMapOf<ZCColumn, Boolean>()
    var lockMargins = false
        private set

    var isHeadersEnabled = false
    var isFootersEnabled = false
    val headerFooterUpdated = MutableLiveData<ViewModelEvent<Unit>>()
    val fieldSelectionValues = MutableLiveData<String>("")
    var lockPaperSize = false
    var lockOrientation = false
        private set
    val closeSheets = MutableLiveData<Unit>()
    val clearPassword = MutableLiveData<ViewModelEvent<Unit>>()

    val updateErrors: MutableLiveData<ViewModelEvent<Int>> = MutableLiveData()
    val isPasswordProtected = MutableLiveData<Boolean>()

    val showNoFieldsSelectedError = MutableLiveData(false)

    val fileType = MutableLiveData(exportConfig.exportType)
    var password = ""
    var confirmPassword = ""

    fun init(report : ZCReport, recordIds: List<String>?) {
        this.report = report
        this.recordIds = recordIds

        report.columns.forEach {
            allFieldsList.add(it)
            fieldSelectionMap[it] = true
        }

        quickViewFieldsList.addAll(allFieldsList.filter {it.isInQuickView})
        detailViewFieldsList.addAll(allFieldsList.filter { it.isInDetailView })

        // Setting a report default also locks that control, so the user cannot change orientation
        // away from it.
        if (report.defaultExportOrientation != null) {
            exportConfig.orientation = report.defaultExportOrientation!!
            lockOrientation = true
        }

        // A negative default margin means no default, while zero or more is applied to all four
        // sides.
        if (report.defaultExportMargin >= 0) {
            exportConfig.marginLeft = report.defaultExportMargin.toDouble()
            exportConfig.marginRight = report.defaultExportMargin.toDouble()
            exportConfig.marginTop = report.defaultExportMargin.toDouble()
            exportConfig.marginBottom = report.defaultExportMargin.toDouble()
            lockMargins = true
        }

        if (report.defaultExportPaperSize != null) {
            // lockPaperSize is set inside the predicate only on a case-insensitive match. With no
            // match, the current paper size stays and nothing is locked.
            val paperSize = ExportConfig.PAPER_SIZES.firstOrNull {
                if (it.equals(report.defaultExportPaperSize,true)) {
                    lockPaperSize = true
                    true
                } else {
                    false
                }
            }
            exportConfig.paperSize = paperSize ?: exportConfig.paperSize
        }
        exportConfig.fileName = report.componentName.trim()
    }

    // Filter types: 1 quick view, 2 detail view, 3 all fields, 4 custom
    fun exportRecords(activity: Activity, fragment: ZCFragment?) {
        ZOHOCreator.addJAnalyticsEvent(15034)

        // Turning a toggle off discards any headers or footers entered earlier, so they are not
        // sent with the export.
        if (!isHeadersEnabled) {
            exportConfig.headers.clear()
        }

        if (!isFootersEnabled) {
            exportConfig.footers.clear()
        }

        // A name the user emptied falls back to the trimmed component name before it is sanitized.
        if (exportConfig.fileName.isEmpty()) {
            exportConfig.fileName = report.componentName.trim()
        }

        exportConfig.fileName = sanitizeFilename(exportConfig.fileName)

        // Filter types 1 and 2 keep only the selected columns of that view, and any other type
        // keeps every selected column.
        val sublistOfFieldsInFilterType = fieldSelectionMap.filter {
            when (exportConfig.filterType) {
                1 -> it.value && it.key.isInQuickView
                2 -> it.value && it.key.isInDetailView
                else -> it.value
            }
        }

        val selectedColumnNames = sublistOfFieldsInFilterType.entries.map {
            it.key.fieldName
        }.toMutableList()

        // When nothing is selected, selectedColumns keeps whatever value it already had.
        if (selectedColumnNames.isNotEmpty()) {
            exportConfig.selectedColumns = selectedColumnNames
        }

        //Checks whether custom fields have been selected
        val isCustomFieldsSelected = if (exportConfig.filterType == 1) {
            // For example, if quick view has 5 fields and 3 are selected, 3 < 5 makes this true
            // and the filter type becomes 4.
            selectedColumnNames.size < quickViewFieldsList.size
        } else if (exportConfig.filterType == 2) {
            selectedColumnNames.size < detailViewFieldsList.size
        } else if (exportConfig.filterType == 3) {
            selectedColumnNames.size < allFieldsList.size
        } else {
            false
        }

        if (isCustomFieldsSelected) {
            exportConfig.filterType = 4
        }

        // The URL is built from the finished exportConfig, so every adjustment above must happen
        // before this call.
        val exportURL = ZOHOCreatorReportUtil.getReportExportURL(
            report.zCApp, "", report.componentLinkName, 0, 1, recordIds, null,
            exportConfig
        )

        // A file name "Sales" with export type "pdf" gives "Sales.pdf".
        val downloadFileName = exportConfig.fileName + "." + exportConfig.exportType

        val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The name shown in the toast is the one returned by the storage helper, not the raw file
        // name.
        val newDisplayName = ExternalPublicStorageHelper.getNewDisplayName(downloadsDirectory, downloadFileName)
        ZCViewUtil.downloadRecords(activity, fragment, exportURL, newDisplayName, recordIds)
        Toast.makeText(
            activity,
            activity.getString(
                R.string.report_export_settings_toast_exportinitiated, newDisplayName
            ),
            Toast.LENGTH_SHORT
        ).show()

        closeSheets.value = Unit
    }

    /**
     * Sets the column-selection summary and the empty-selection flag. For type 3, 8 of 10 selected
     * shows the custom label with 8. Types 1 and 2 count only selected fields of their view. Any
     * other type leaves the label unchanged but still flags an error when no field at all is
     * selected.
     */
    fun updateFieldValuesString(context: Context) {
        var selectedMap = fieldSelectionMap.filter { it.value }

        when (exportConfig.filterType) {
            3 ->
                if (selectedMap.size == allFieldsList.size) {
                    fieldSelectionValues.value = context.getString(R.string.report_export_settings_label_columnsselection_allfields)
                } else {
                    fieldSelectionValues.value = context.getString(R.string.report_export_settings_label_columnsselection_custom_selected, selectedMap.size)
                }
            1 -> {
                val filteredQuickViewMap = selectedMap.filter { it.key.isInQuickView }
                if (filteredQuickViewMap.size == quickViewFieldsList.size) {
                    fieldSelectionValues.value = context.getString(R.string.report_export_settings_label_columnsselection_quickfields)
                } else {
                    fieldSelectionValues.value = context.getString(R.string.report_export_settings_label_columnsselection_custom_selected, filteredQuickViewMap.size)
                }
                selectedMap = filteredQuickViewMap
            }
            2 -> {
                val filteredDetailViewMap = selectedMap.filter { it.key.isInDetailView }
                if (filteredDetailViewMap.size == detailViewFieldsList.size) {
                    fieldSelectionValues.value = context.getString(R.string.report_export_settings_label_columnsselection_detailfields)
                } else {
                    fieldSelectionValues.value = context.getString(R.string.report_export_settings_label_columnsselection_custom_selected, filteredDetailViewMap.size)
                }
                selectedMap = filteredDetailViewMap
            }
        }
        showNoFieldsSelectedError.value = selectedMap.isEmpty()
    }

}
