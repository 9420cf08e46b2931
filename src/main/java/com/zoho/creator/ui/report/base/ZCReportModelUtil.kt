/*
 * Filters a report's columns into those offered for grouping and those offered for sorting. Both
 * methods walk report.columns in order. They keep a column only if it is unencrypted, its type is
 * supported according to ZCFieldType, it is not shown in coordinate format, it is not both related
 * and composite, and it appears in quick or detail view.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCReport

object ZCReportModelUtil {

	fun getGroupBySupportedColumnsList(report: ZCReport, filterHiddenFields: Boolean): List<ZCColumn> {
		val columnList = ArrayList<ZCColumn>()
		val reportColumns = report.columns
		for (zcColumn in reportColumns) {
			var isValid = !zcColumn.isEncryptedField && ZCFieldType.isGroupBySupportedField(zcColumn.type)
			isValid = isValid && !zcColumn.isCoordinateDisplayFormat
			isValid = isValid && (!zcColumn.isRelatedField || !zcColumn.isCompositeField)

			if (zcColumn.isInQuickView || zcColumn.isInDetailView) {
				// Columns hidden from record listing are dropped only for grouping, and only when
				// filterHiddenFields is true; sorting never checks this flag.
				isValid = isValid && (!filterHiddenFields || !zcColumn.isHiddenFromRecordListing)
			} else {
				isValid = false
			}

			if (isValid) {
				columnList.add(zcColumn)
			}
		}
		return columnList
	}

	fun getSortBySupportedColumnsList(report: ZCReport): List<ZCColumn> {
		val columnList = ArrayList<ZCColumn>()
		val reportColumns = report.getColumns()
		for (zcColumn in reportColumns) {
			var isValid = !zcColumn.isEncryptedField && ZCFieldType.isSortBySupportedField(zcColumn.type)
			isValid = isValid && !zcColumn.isCoordinateDisplayFormat
			isValid = isValid && (!zcColumn.isRelatedField || !zcColumn.isCompositeField)

			if (!zcColumn.isInQuickView && !zcColumn.isInDetailView) {
				isValid = false
			}

			if (isValid) {
				columnList.add(zcColumn)
			}
		}
		return columnList
	}

}
