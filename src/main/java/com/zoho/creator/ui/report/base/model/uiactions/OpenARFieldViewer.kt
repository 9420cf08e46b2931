/*
 * Holds the report, record ID, field and AR model needed to open the AR viewer for one field of a
 * record.
 */
package com.zoho.creator.ui.report.base.model.uiactions

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.model.UIActionInfo

data class OpenARFieldViewer(val baseReport: ZCReport, val recordId: String, val field: ZCField, val arModel: ARModel) : UIActionInfo
