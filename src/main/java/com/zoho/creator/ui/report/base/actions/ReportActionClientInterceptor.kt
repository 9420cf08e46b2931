/*
 * Interface for a client that receives report actions through two handleAction overloads, one also
 * taking records, each returning a Boolean; Intent customization is optional.
 */
package com.zoho.creator.ui.report.base.actions

import android.content.Intent

import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord

/**
 * Интерфейс, позволяющий клиенту перехватывать выполнение действий отчета.
 */
interface ReportActionClientInterceptor {
    fun handleAction(action: ZCAction): Boolean

    /**
     * The default body leaves the Intent unchanged, so implementers may skip overriding it.
     */
    fun customizeIntentDataForAction(intent: Intent, action: ZCAction) {
        // do nothing
    }

    fun handleAction(action: ZCAction, records: List<ZCRecord>): Boolean
}
