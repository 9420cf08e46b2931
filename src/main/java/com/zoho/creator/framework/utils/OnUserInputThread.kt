/*
 * Runs one field's on-user-input logic on its own thread, bridging into suspend code with
 * runBlocking. For subform fields it runs any Zia calculation, then formula handling on the base
 * form. For other fields it runs any Zia calculation, then deluge actions against zcForm. It
 * coordinates through shared state in JSONParserKt: a ZCException raises the shared failure flag
 * and clears the pool, and a normal finish removes this thread by threadName and checks overall
 * completion, so threadName must be set before start.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm

import kotlinx.coroutines.runBlocking

class OnUserInputThread @Throws(ZCException::class) constructor( val field: ZCField, val zcForm: ZCForm?) :
    Thread() {

    /**
     * Java callers set this through setFormulaValuesToStoreInDefaultRecord. Its value is passed to
     * the subform formula call.
     */
    @set:JvmName("setFormulaValuesToStoreInDefaultRecord")
    var isGetFormulaValuesToStoreInDefaultRecord: Boolean = false
    @set:JvmName("setThreName")
    var threadName: String = ""
        set(threadName) {
            field = threadName
        }

    override fun run() {
        runBlocking {
            runSync()
        }
    }
    private suspend fun runSync() {
        var form: ZCForm? = null
        try {
            if (field.isSubformField) {
                form = field.baseForm
                if (field.isHasZiaField) {
                    field.ziaFieldCalculate()
                }
                if (field.isHasOnUserInputForFormula) {
                    // If baseForm is null, the resulting NullPointerException is caught below and
                    // only printed.
                    form!!.onUserInputForSubFormFieldForFormula(field, true, isGetFormulaValuesToStoreInDefaultRecord, false)
                }
            } else {
                if (field.isHasZiaField) {
                    field.ziaFieldCalculate()
                }
                field.executeDelugeActions(zcForm, true)
            }
        } catch (e: ZCException) {
            e.printStackTrace()
            JSONParserKt.isExceptionOccurredMultiThreading = true
            JSONParserKt.clearThreadPoolAndthrowException(e)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Report completion to the shared pool unless a thread has already failed
        if (!JSONParserKt.isExceptionOccurredMultiThreading) {
            JSONParserKt.removeFromThreadPool(threadName)
            JSONParserKt.checkComplete()
        }
    }
}
