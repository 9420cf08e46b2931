/*
 * Holds one sub-field of a form field, keyed by its link name, with mutable disabled and hidden
 * flags; the nested enum lists sub-field kinds and maps a link name to one of them.
 */
package com.zoho.creator.framework.model.components.form

class ZCSubField(zcSubFieldLinkName: String) {
    var isSubFieldDisabled: Boolean = false
    var isSubFieldHidden: Boolean = false
    /**
     * Set only from the constructor argument, and the private setter keeps it fixed from outside
     * the class.
     */
    var subFieldLinkName: String = ""
        private set

    init {
        val type: ZCSubFieldType = ZCSubFieldType.UNKNOWN
        subFieldLinkName = zcSubFieldLinkName
    }

    enum class ZCSubFieldType {
        UNKNOWN,
        PREFIX,
        FIRST_NAME,
        LAST_NAME,
        SUFFIX,
        ADDRESS_LINE_1,
        ADDRESS_LINE_2,
        DISTRICT_CITY,
        STATE_PROVINCE,
        POSTAL_CODE,
        COUNTRY,
        LATITUDE,
        LONGITUDE;

        companion object {
            // Only latitude and longitude are resolved; every other name maps to UNKNOWN.
            fun getSubFieldType(subFieldLinkname: String?): ZCSubFieldType {
                // Null and empty names both yield UNKNOWN, and matching is case-sensitive, so
                // "latitude" also yields UNKNOWN.
                return if (subFieldLinkname == null || subFieldLinkname.isEmpty()) {
                    UNKNOWN
                } else if (subFieldLinkname == "LATITUDE") {
                    LATITUDE
                } else if (subFieldLinkname == "LONGITUDE") {
                    LONGITUDE
                } else UNKNOWN
            }
        }
    }
}
