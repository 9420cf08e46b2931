/*
 * Detail-view container helper for the embedded case. It adds no options-menu items and ignores
 * the action helper it receives. Each getDetailViewCustomProperties call builds a new
 * DetailViewCustomProperties with setRecordCommentsEnabled(false) applied. The Context constructor
 * argument is not kept as a field.
 */
package com.zoho.creator.ui.report.base.detailview

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport

class DetailViewFragmentEmbedContainerImpl(context: Context) :
    DetailViewFragmentContainerHelper {

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
        zcApp: ZCApplication,
        zcComponent: ZCComponent,
        report: ZCReport?,
        record: ZCRecord?,
        fragmentView: View,
        detailViewFragmentHelper: DetailViewFragmentContainerHelper.DetailViewFragmentHelper
    ) {}

    /**
     * A new instance is built per call, so changes a caller makes, such as setting
     * commentsFooterBarBackground, do not carry over to later calls.
     */
    override fun getDetailViewCustomProperties(): DetailViewCustomProperties {
        val detailViewCustomProperties = DetailViewCustomProperties()
        detailViewCustomProperties.setRecordCommentsEnabled(false)
        return detailViewCustomProperties
    }
}
