/*
 * Callback that hands its implementer a record value and a selected flag.
 */
package com.zoho.creator.ui.form

import com.zoho.creator.framework.model.components.report.ZCRecordValue

interface ARFieldBottomSheetCallbackListener {
    fun arBottomSheetCallBack(recordValue: ZCRecordValue, isSelected:Boolean)
}
