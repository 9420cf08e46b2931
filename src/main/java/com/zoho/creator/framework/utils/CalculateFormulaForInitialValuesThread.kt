/*
 * Runs one field's formula actions on a thread of its own, blocking that thread until the suspend
 * calls end, then always leaves the form's formula pool and asks whether the pool is done.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import kotlinx.coroutines.runBlocking

/**
 * Works out the formulas that depend on a field's initial value, on its own thread, and then
 * leaves the form's formula thread pool so the form can go on loading once all have finished.
 */
class CalculateFormulaForInitialValuesThread(val field: ZCField, val zcForm: ZCForm) : Thread() {

    /**
     * Must equal the key this thread was registered under in the pool, because the finally block
     * removes the entry by this name.
     */
    var threadName: String = ""

    override fun run() {
        try {
            runBlocking {
                if (field.isSubformField) {
                    field.baseForm!!.onUserInputForSubFormFieldForFormula(field, true, true, false)
                } else {
                    field.executeDelugeActions(zcForm, true)
                }
            }
        } catch (e: Exception) {
            // A failed formula leaves the field's initial value as it is; the form still loads.
            e.printStackTrace()
        } finally {
            // Removal comes before the completion check so the last thread to finish can find the
            // pool empty.
            ZOHOCreatorFormUtil.removeFromThreadPool(threadName)
            ZOHOCreatorFormUtil.checkFormulaThreadComplete()
        }
    }
}
