package com.zoho.creator.ui.report.base.model.uiactions

import com.zoho.creator.ui.base.ImageDownloadUtil
import com.zoho.creator.ui.report.base.model.UIActionInfo

/**
 * The media value of a record to show full screen.
 */
data class OpenSummaryPreviewInfo(val fileDownloadDataHolderForReport: ImageDownloadUtil.FileDownloadDataHolderForReport) : UIActionInfo
