/*
 * A list report view model that adds no members of its own.
 */
package com.zoho.creator.ui.report.listreport.viewmodels

import android.app.Application

class TableViewListReportViewModel(application: Application): ListReportViewModel(application)
