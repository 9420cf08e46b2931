/*
 * Applies geo coordinates for the view model's changedInputField and sets retainActionLoader when
 * isButtonClickDone is true; it returns true.
 */
package com.zoho.creator.ui.form.model

import kotlinx.coroutines.CoroutineScope

internal class SetGeoCoordinatesTask(private val model: FormViewModel): suspend (CoroutineScope) -> Boolean?{
    override suspend fun invoke(scope: CoroutineScope): Boolean? {
        model.setGeoCoordinates(model.changedInputField)
        if (model.isButtonClickDone == true) {
        model.retainActionLoader = true
        }
        return true
    }

}
