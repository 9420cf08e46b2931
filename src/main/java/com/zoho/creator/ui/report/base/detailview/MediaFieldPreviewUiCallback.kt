/*
 * Empty UI callback for media-field file previews; it overrides nothing from
 * FilePreviewUtil.UICallback.
 */
package com.zoho.creator.ui.report.base.detailview

import com.zoho.creator.ui.base.FilePreviewUtil
import com.zoho.creator.ui.report.base.SummaryImageHolder.MediaFieldViewHolder

class MediaFieldPreviewUiCallback(viewHolder:MediaFieldViewHolder):FilePreviewUtil.UICallback {
}
