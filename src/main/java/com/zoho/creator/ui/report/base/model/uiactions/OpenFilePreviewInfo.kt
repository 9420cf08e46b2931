package com.zoho.creator.ui.report.base.model.uiactions

import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.FilePreviewUtil
import com.zoho.creator.ui.report.base.model.UIActionInfo

/**
 * A file value of a record (or of a subform row shown in a block) to preview.
 */
data class OpenFilePreviewInfo(
    val report: ZCReport, val recordId: String, val dataBlock: ZCDatablock?,
    val subformProperties: SubFormReportProperties?, val recordValue: ZCRecordValue, val uiCallback: FilePreviewUtil.UICallback?
) : UIActionInfo
