/*
 * Holds the state for choosing a search condition on one report column. init takes the column's
 * existing condition through ZCViewUtil.getCopiedZCCondition, or builds one with an empty value
 * and the default operator, and records which case applied.
 */
package com.zoho.creator.ui.report.base.viewmodels

import android.app.Application

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import com.zoho.creator.ui.report.base.ZCViewUtil

class SearchConditionSelectViewModel(application: Application): BaseViewModel(application) {

    lateinit var report: ZCReport
        private set
    lateinit var zcColumn: ZCColumn
        private set
    lateinit var zcCondition:ZCCondition
        private set
    var isSubFieldSearch = false
        private set
    var isInitialConditionExists = false
        private set

    /**
     * Must run before report, zcColumn or zcCondition are read, since those are lateinit.
     */
    fun init(report : ZCReport, column: ZCColumn) {
        this.report = report
        this.zcColumn = column
        if(column.condition == null) {
            isInitialConditionExists = false
            zcCondition = ZCCondition("", ZCCondition.getDefaultSearchOperator(column))
        } else {
            isInitialConditionExists = true
            zcCondition = ZCViewUtil.getCopiedZCCondition(column.condition)
        }
        // Set only when the column type is SUB_FIELD.
        isSubFieldSearch = ZCFieldType.SUB_FIELD == column.type
    }
}
