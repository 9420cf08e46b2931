package com.zoho.creator.ui.report.base.actions

import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCAction

/**
 * Класс, хранящий действие, идентификаторы записей и результат действия
 * для обработки на стороне пользовательского интерфейса.
 */
open class ZCActionUIHolder(
    val action: ZCAction,
    val recordIds: List<String>,
    val actionResult: ZCActionResult?
) {

    // Ничего не делает
    fun setBulkEditForm(form: ZCForm?) {
    }

}
