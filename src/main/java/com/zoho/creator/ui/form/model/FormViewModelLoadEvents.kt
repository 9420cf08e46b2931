/*
 * Converts the scanned on-load input JSON array to a string and passes it, with the loaded form,
 * to parseAndCallFormEvents; it returns true whatever that call does.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.utils.parseAndCallFormEvents

/**
 * Applies Load Input events to the form
 */
internal suspend fun FormViewModel.applyLoadInputEvents(): Boolean {
    val userObjectsString = jsonArrayOnLoadInputScan.toString()
    val form = loadedForm
    parseAndCallFormEvents(userObjectsString, form, false, false, false, true)
    return true
}
