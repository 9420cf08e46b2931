/*
 * A mutable key/value option. The JvmName-renamed getters leave getKey, getValue and
 * getDisplayValue as the plain names for the explicit functions, and values starts out as an empty
 * list.
 */
package com.zoho.creator.framework.model.components.form

/** One option of a choice field: the key sent to the server and the value shown. */
class ZCChoice(@get:JvmName("keyProp") var key: String, @get:JvmName("valueProp") var value: String) {
    /**
     * displayValue is copied from value only at construction, so changing value later leaves
     * displayValue unchanged.
     */
    @get:JvmName("displayValueProp")
    var displayValue: String = value
    /** The fields of the record a lookup choice stands for (CRM lookups), shown in its summary. */
    var values: MutableList<com.zoho.creator.framework.model.components.report.ZCRecordValue> = ArrayList()

    fun getKey(): String {
        return key
    }

    fun getValue(): String {
        return value
    }

    fun getDisplayValue(): String {
        return displayValue
    }
}
