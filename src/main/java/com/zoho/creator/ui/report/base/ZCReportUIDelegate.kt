/*
 * A registry that maps a ReportBaseInterface class to its helper object, which is set and looked
 * up by that class.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.ui.report.base.interfaces.ReportBaseInterface

object ZCReportUIDelegate  {
	private val reportHelperHashMap = HashMap<Class<*>,Any>()

	@JvmStatic
	fun<T: ReportBaseInterface> setReportHelper(className: Class<T>, obj: Any) {

		reportHelperHashMap[className] = obj

	}

	@JvmStatic
	fun<T: ReportBaseInterface> getHelper(className: Class<T>): T? {
		// Returns null if nothing was registered.
		return reportHelperHashMap[className] as T?
	}

}
