/*
 * Removes the current row of the view model's baseSubFormField. The owning form is notified first,
 * then the entry at getSubFormEntryPosition is removed, and the task returns true even when no
 * field is set.
 */
package com.zoho.creator.ui.form.model

import kotlinx.coroutines.CoroutineScope

internal class DeleteSubFormRowTask(private val model: FormViewModel) : suspend (CoroutineScope) -> Boolean? {

    override suspend operator fun invoke(scope: CoroutineScope): Boolean? {
        if (model.baseSubFormField == null){
            return true
        }
        model.baseSubFormField!!.getBaseForm()!!.onDeleteRowForSubFormNew(model.baseSubFormField!!)
        model.baseSubFormField!!.removeSubFormEntry(model.baseSubFormField!!.getSubFormEntryPosition())
        return true
    }
}
