/*
 * Runs AddSubFormRowTask on the view model through executeAsync, using the fragment's context and
 * the given async properties. It then posts the task's Boolean? result through
 * postValueActionEvent.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.form.FormFragment

import kotlinx.coroutines.CoroutineScope

internal class AddSubFormRowLauncher(private val fragmentContext: FormFragment, private val asyncProperty: AsyncProperties, private val model: FormViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.postValueActionEvent(executeAsync<Boolean?>(fragmentContext.context!!, asyncProperty) { AddSubFormRowTask(model).invoke(this) })
    }
}
