/*
 * Detail-view extension of ReportCustomProperties that adds an optional footer-bar background
 * drawable, null by default.
 */
package com.zoho.creator.ui.report.base.detailview

import android.graphics.drawable.Drawable

import com.zoho.creator.ui.report.base.ReportCustomProperties

class DetailViewCustomProperties : ReportCustomProperties() {


    var commentsFooterBarBackground:Drawable? = null


    fun setRecordCommentsEnabled(isRecordCommentsEnabled: Boolean) {

    }
}
