/*
 * Bundles what a load-image UI action needs: the image name and target view, the record ID and
 * value, optional progress and video layouts, an optional downloader task holder and the image
 * position.
 */
package com.zoho.creator.ui.report.base.model.uiactions

import android.view.View
import android.widget.LinearLayout
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.report.base.model.UIActionInfo

data class LoadImageUIActionInfo(val imageName: String, val imageView: View, val recordId: String, val recordValue: ZCRecordValue, val progressBarLayout: View?, val videoFieldLayout: LinearLayout?,
                                 val mcImageDownloaderTaskHolder: ZCBaseUtil.MCImageDownloaderTaskHolder?, val imgPos: Int): UIActionInfo
