/*
 * Callback interface that is told when a report has loaded; by default it does nothing.
 */
package com.zoho.creator.ui.report.base

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.model.components.ZCComponent

interface ZCReportEventListener {

	fun onReportLoaded(activity: AppCompatActivity, zcComponent : ZCComponent){}

}
