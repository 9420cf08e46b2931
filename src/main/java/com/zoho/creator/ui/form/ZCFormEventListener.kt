/*
 * Callbacks for form events: onFormSubmitSuccess defaults to doing nothing, while
 * onStatelessFormButtonActionExecuted must be implemented and may receive a null activity.
 */
package com.zoho.creator.ui.form

import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCButton

interface ZCFormEventListener {
    fun onFormSubmitSuccess(activity: AppCompatActivity, zcComponent: ZCComponent) {
        // empty
    }


    abstract fun onStatelessFormButtonActionExecuted(
        activity: AppCompatActivity?,
        formCmp: ZCComponent,
        zcButton: ZCButton
    )
}
