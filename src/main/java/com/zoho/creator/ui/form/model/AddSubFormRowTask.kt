/*
 * Asks the form that owns the view model's baseSubFormField to add a row to that sub-form, and
 * returns true even when no field is set.
 */
package com.zoho.creator.ui.form.model

import kotlinx.coroutines.CoroutineScope

internal class AddSubFormRowTask(private val model: FormViewModel): suspend (CoroutineScope) -> Boolean?{

    override suspend  fun invoke(scope: CoroutineScope): Boolean? {
        if (model.baseSubFormField != null) {
            model.baseSubFormField!!.getBaseForm()!!.onAddRowForSubForm(model.baseSubFormField!!)
        }
        return true
    }

}
