/*
 * Applies a date picked in the date-time dialog to a search condition. For operators that support
 * multiple values, the date is one entry in valueList, which is changed in place and sent back
 * through setSearchValue. Otherwise it is set as the single value. dateString is the entry being
 * edited, and is null or empty when adding. Duplicate dates show an error inside the dialog and
 * keep it open.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.view.View
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.report.base.R

import java.text.SimpleDateFormat
import java.util.Date

class SwitchDateTimeButtonClickListener(
    private val dateTimeFragment: SwitchDateTimeDialogFragment,
    private val searchFragment: SearchConditionSelectFragment,
    private val dateString: String?,
    private val sdf: SimpleDateFormat,
    private val valueList: MutableList<String>?,
    private val isSecondaryValue: Boolean
) : SwitchDateTimeDialogFragment.OnButtonClickListener {

    override fun onPositiveButtonClick(date: Date) {
        val positiveButton = dateTimeFragment.positiveButtonText
        // Acts only when the positive text equals the "set" label; any other text just becomes
        // "set", so a second tap is needed.
        if (ZCBaseUtil.isTranslatedStringEquals(positiveButton, searchFragment.resources.getString(R.string.ui_label_set), true)) {
            // Requires the fragment's zcCondition to be non-null.
            if (ZCCondition.isMultipleValueSupportedOperator(searchFragment.zcCondition!!.operator)) {
                if (dateString != null && dateString.isNotEmpty()) {
                    // an existing date is replaced by the picked one
                    val formattedDateString = sdf.format(date)
                    // If the same date is picked again, the list is left as is but still re-sent,
                    // and the dialog closes.
                    if (dateString != formattedDateString) {
                        // Checked only when the date changed, so keeping the same date is never
                        // reported as a duplicate.
                        if (SearchConditionSelectFragment.isValueAlreadyAdded(formattedDateString, valueList)) {
                            dateTimeFragment.errorTextView.text = searchFragment.resources.getString(R.string.multisearch_alreadyadded)
                            dateTimeFragment.errorTextView.visibility = View.VISIBLE
                            return
                        }
                        // When editing, valueList must be non-null.
                        SearchConditionSelectFragment.replaceValueInList(dateString, formattedDateString, valueList!!)
                    }
                } else {
                    val formattedDateStringReceived = sdf.format(date)
                    if (SearchConditionSelectFragment.isValueAlreadyAdded(formattedDateStringReceived, valueList)) {
                        dateTimeFragment.errorTextView.text = searchFragment.resources.getString(R.string.multisearch_alreadyadded)
                        dateTimeFragment.errorTextView.visibility = View.VISIBLE
                        return
                    }
                    // a new date is added
                    valueList!!.add(formattedDateStringReceived)
                }

                // setting the new value to the EditText by getting a list of total value
                searchFragment.setSearchValue("", valueList, isSecondaryValue)
                // Dismissed only on success; the duplicate paths return earlier with the dialog
                // still open.
                dateTimeFragment.dismiss()
            } else {
                // Single-value operators get the formatted date directly and no list.
                searchFragment.setSearchValue(sdf.format(date), null, isSecondaryValue)
                dateTimeFragment.dismiss()
            }
        } else {
            dateTimeFragment.positiveButtonText = searchFragment.resources.getString(R.string.ui_label_set)
        }
    }

    override fun onNegativeButtonClick(date: Date) {
        if (ZCCondition.isMultipleValueSupportedOperator(searchFragment.zcCondition!!.operator)) {
            if (dateString != null && dateString.isNotEmpty()) {
                // Removes the entry being edited; with no dateString the list is unchanged but
                // still re-sent.
                SearchConditionSelectFragment.removeValueFromList(dateString, valueList!!)
            }
            searchFragment.setSearchValue("", valueList, isSecondaryValue)
        } else {
            // An empty value clears the single-value search.
            searchFragment.setSearchValue("", null, isSecondaryValue)
        }
    }
}
