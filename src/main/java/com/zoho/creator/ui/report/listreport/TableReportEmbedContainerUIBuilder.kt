/*
 * Builds the container for a table report shown embedded inside another screen. After the base
 * class handles the fragment view, it inflates the inline title stub. It also supplies report
 * properties that turn off cache loading, bottom-sheet summaries, pull-to-refresh and the footer
 * shadow, and applies embed-specific header colours.
 */
package com.zoho.creator.ui.report.listreport

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub

import androidx.core.content.ContextCompat

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.container.AbstractEmbedContainerUIBuilderForReport
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentContainerUIBuilderHelper

class TableReportEmbedContainerUIBuilder(private val mActivity: ZCBaseActivity, fragment: ZCFragment, zcComponent: ZCComponent) :
	AbstractEmbedContainerUIBuilderForReport<TableReportCustomProperties>(mActivity, fragment, zcComponent),
	ListReportFragmentContainerUIBuilderHelper<TableReportCustomProperties> {
	override fun onFragmentViewCreated(fragmentView: View, group: ViewGroup?) {
		super<AbstractEmbedContainerUIBuilderForReport>.onFragmentViewCreated(fragmentView, group)

		// The safe cast and safe call skip inflation when the layout has no ViewStub with this id.
		val inlineTitleLayoutStub = fragmentView.findViewById<View>(R.id.inlineview_title_layout_viewstub) as? ViewStub
		inlineTitleLayoutStub?.inflate()
	}

	override fun getReportCustomProperties(properties: ReportProperties?): TableReportCustomProperties {
		return TableReportCustomProperties(mActivity).apply {

			loadFromCacheIfAvailable = false
			// Auto-scrolling stays off when no report properties are given.
			setAutoScrollingEnabled(properties?.autoScrollingEnabled ?: false)

			showSummaryInBottomSheet = false
			// These embed colours replace the dark-mode and theme defaults set in the constructor.
			tableHeaderColor = ContextCompat.getColor(mActivity, R.color.embed_table_report_header_background_color)
			tableHeaderTextColor = ContextCompat.getColor(mActivity, R.color.embed_table_report_header_textcolor)
			isPullToRefreshEnabled = false
			isFooterShadowEnabled = false
		}
	}
}
