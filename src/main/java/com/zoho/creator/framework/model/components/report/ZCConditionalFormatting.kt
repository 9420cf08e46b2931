/*
 * Carries one formatting rule for report records: text styles, colours, optional map icon values
 * and an event-title flag, with formatType deciding what kind of rule it is.
 */
package com.zoho.creator.framework.model.components.report

class ZCConditionalFormatting(
    val ruleId: Long,
    val linkNameList: List<String>,
    ruleName:String,
    val isBold: Boolean,
    val isItalic: Boolean,
    val isUnderlined: Boolean,
    val isLineThrough: Boolean,
    val textColor: String,
    val bgColor: String,
    val isCriteria: Boolean,
    val isTextColorApplied: Boolean
) {
    /**
     * Defaults to 1; only the value 3 makes isRecordSpecificConditionalFormatting return true.
     */
    var formatType: Int =1
    var mapIconName: String? = null
    var mapIconColor: String? = null
    var isEventTitle = false

    fun isRecordSpecificConditionalFormatting(): Boolean {
        return formatType == 3
    }
}
