/*
 * Operations a form screen exposes to its helpers: the current button and button-click state, the
 * rebuild flag, the loaded form, submit-after-scan behaviour and UI actions such as rebuilding,
 * showing submit progress and moving focus.
 */
package com.zoho.creator.ui.form

import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm

interface ZCFormMethodsInterface {
    fun getZCButton(): ZCButton?

    fun setZCButton(zcButton: ZCButton?)

    var isRebuildingUI: Boolean

    fun isbuttonClickDone(): Boolean

    val isSubmitAfterScanEnabled: Boolean

    fun delugeExectionThreadPoolSize(): Int

    val loadedForm: ZCForm?

    fun keyboard()

    /**
     * isChoiceRemoved defaults to false, so callers only pass it when a choice has been taken
     * away.
     */
    fun checkAndCallOnUserInput(field: ZCField, isChoiceRemoved: Boolean = false)

    fun showSubmitProgressBar(showSubmitProgressBar: Boolean)

    fun reBuildUI(keyboard: Boolean = false)

    fun submitAfterScan()

    fun requestFocusToDummyView()

    fun setButtonClickDone(buttonClickDone: Boolean)

    fun doButtonClick(button: ZCButton?, formStateless: Boolean)

    fun setTempChoices(mTempChoices: MutableList<ZCChoice>)

}
