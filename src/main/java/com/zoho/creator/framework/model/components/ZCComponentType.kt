/*
 * Resolves component types from string constants or numeric type and subtype codes. String lookups
 * first special-case two capitalised approval names, then use a map built once from each
 * constant's typeConstant. Numeric lookups use fixed codes. Both paths fall back to UNKNOWN when
 * nothing matches.
 */
package com.zoho.creator.framework.model.components

enum class ZCComponentType constructor(val typeConstant: String) {
    FORM("form"),
    REPORT("view"),
    PAGE("html"),
    ZML_PAGE("page"),
    CALENDAR("calendar"),
    SUMMARY("summary"),
    GRID("grid"),
    SPREADSHEET("spreadsheet"),
    RECORD_SUMMARY("record"),
    PIVOT_CHART("pivotchart"),
    PIVOT_TABLE("pivottable"),
    MAP("map"),
    KANBAN("kanban"),
    TIMELINE("timeline"),
    APPROVALS_PENDING("zc_pending"),
    APPROVALS_COMPLETED("zc_completed"),
    SETTINGS("zc_settings"),
    SYNC("zc_mbl_sync"),
    CUSTOM_ACTIVITY("custom_activity"),
    GLOBAL_SEARCH("zc_globalsearch"),
    LOGOUT("zc_mbl_logout"),
    UNKNOWN("");


    companion object {
        private val COMPONENT_TYPES = hashMapOf<String, ZCComponentType>()

        init {
            ZCComponentType.values().forEach {
                COMPONENT_TYPES[it.typeConstant] = it
            }
        }

        fun getComponentType(typeString: String): ZCComponentType {
            // Matches are exact and case-sensitive, so "pending" falls through to the map and
            // yields UNKNOWN unless some constant has that text.
            if (typeString == "Pending") {
                return APPROVALS_PENDING
            } else if (typeString == "Completed") {
                return APPROVALS_COMPLETED
            }
            return COMPONENT_TYPES.get(typeString) ?: UNKNOWN
        }

        /**
         * Type 1 gives FORM, type 3 gives ZML_PAGE, and type 2 depends on the subtype. For
         * example, (2, 4) gives KANBAN, while (2, 11) leaves the inner when and reaches UNKNOWN.
         */
        fun getComponentType(componentType: Int, componentSubType: Int): ZCComponentType {
            when (componentType) {
                1 -> return FORM
                2 -> {
                    when (componentSubType) {
                        1 -> return REPORT
                        2 -> return CALENDAR
                        3 -> return SUMMARY
                        4 -> return KANBAN
                        5 -> return MAP
                        6 -> return SPREADSHEET
                        7 -> return PIVOT_TABLE
                        8 -> return PIVOT_CHART
                        // Subtypes 1 and 9 both resolve to REPORT.
                        9 -> return REPORT
                        10 -> return TIMELINE
                    }
                }
                3 -> return ZML_PAGE
            }
            return UNKNOWN
        }
    }


}
