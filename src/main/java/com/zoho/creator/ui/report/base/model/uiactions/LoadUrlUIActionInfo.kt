package com.zoho.creator.ui.report.base.model.uiactions

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.report.base.model.UIActionInfo

/**
 * A link tapped in a report, opened in the given window.
 */
data class LoadUrlUIActionInfo(val urlString: String, val windowType: ZCOpenUrl.WindowType) : UIActionInfo
