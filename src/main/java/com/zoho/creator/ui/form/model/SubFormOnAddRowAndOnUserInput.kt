/*
 * Runs the on-add-row action for the base subform field. It then runs the on-user-input action and
 * the formula on-user-input action for the subform field stored under subFormFieldName in
 * userObjects. If the first try block fails, it clears the running flags and returns early. If the
 * second fails, it clears the flags and falls through. Every path returns true.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.model.components.report.ZCRecordValue

internal suspend fun FormViewModel.subFormOnAddRowAndOnUserInput(): Boolean {
    // The add-row action runs only when this view model has a base subform field, and it runs on
    // that field's own base form.
    if (baseSubFormField != null) {
        baseSubFormField!!.subForm
        val form = baseSubFormField!!.baseForm!!
        form.onAddRowForSubForm(baseSubFormField!!)
    }
    val subFormFieldObject = userObjects.get(subFormFieldName) as ZCRecordValue
    val field = subFormFieldObject.field
    if (field == null || !field.isSubformField()) {
        return true
    }
    val form = field.baseForm!!
    try {
        // subFormEntryPosition is treated as 1-based, so a position of 3 reads the entry at index
        // 2.
        val position = form.baseSubFormField!!.subFormEntryPosition - 1
        val entry = form.baseSubFormField!!.getSubFormEntry(
            position
        )
        val recordID = entry.recordId
        if (field.isHasOnUserInput() == true) {
            form.onUserInputForSubFormField(field)
        }
    }catch (e:Exception){
        // Resets the input-running, button-click and loader flags, and skips the formula step.
        setOnUserInputRunning(false)
        isButtonClickDone = false
        retainActionLoader = false
        return true
    }
    try {
        if (field.isHasOnUserInputForFormula() == true) {
            form.onUserInputForSubFormFieldForFormula(
                field,
                false,
                false,
                false
            )
        }
    }catch (e:Exception){
        setOnUserInputRunning(false)
        isButtonClickDone = false
        retainActionLoader = false
    }
    return true
}
