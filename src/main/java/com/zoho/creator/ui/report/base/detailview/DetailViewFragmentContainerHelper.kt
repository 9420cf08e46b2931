/*
 * Contract for the host of a detail view: it builds the options menu for the current record and
 * supplies the DetailViewCustomProperties. The nested DetailViewFragmentHelper is passed into
 * onCreateOptionsMenu so menu items can call onClickForActionExecution with an action and a
 * record.
 */
package com.zoho.creator.ui.report.base.detailview

import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport

interface DetailViewFragmentContainerHelper {

    /**
     * report and record are nullable, so implementations must handle null for both when building
     * the menu.
     */
    fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
        zcApp: ZCApplication,
        zcComponent: ZCComponent,
        report: ZCReport?,
        record: ZCRecord?,
        fragmentView: View,
        detailViewFragmentHelper: DetailViewFragmentHelper
    )

    fun getDetailViewCustomProperties(): DetailViewCustomProperties

    interface DetailViewFragmentHelper {
        fun onClickForActionExecution(action: ZCAction, record: ZCRecord)
    }
}
