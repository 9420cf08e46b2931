/*
 * Holds the data for opening a subform summary: an index, the field, the base report, the record
 * and its subform values as an insertion-ordered string map.
 */
package com.zoho.creator.ui.report.base.model.uiactions

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.model.UIActionInfo
import java.util.LinkedHashMap

data class OpenSubformSummaryInfo(val index:Int, val field:ZCField, val baseReport: ZCReport, val record: ZCRecord, val subFormValues: LinkedHashMap<String, String>): UIActionInfo
