/*
 * Wraps the suspending ZOHOCreator.checkAuditForPrint so that code outside coroutines can call it
 * and wait for its Boolean answer.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.components.report.ZCReport
import kotlinx.coroutines.runBlocking

fun checkAuditForPrintSync(
    report: ZCReport,
    recordsCount: Int
): Boolean{
    return runBlocking { ZOHOCreator.checkAuditForPrint(report, recordsCount) }
}
