/*
 * Holds a summary tab and its cells. components is replaced wholesale, isCustomLayout changes only
 * through setCustomLayout, and getComponents stands beside the getter renamed to componentsProp.
 */
package com.zoho.creator.framework.model.components.report


/** A tab of a record's summary and the fields it shows. */
class ZCTab(val tabId: Long, val tabName: String, val sequence: Int, val isDefaultTab: Boolean) {
    @get:JvmName("componentsProp")
    var components: List<ZCCell> = ArrayList()
    var isCustomLayout = false
        private set

    fun setCustomLayout(isCustomLayout: Boolean) {
        this.isCustomLayout = isCustomLayout
    }

    fun getComponents(): List<ZCCell> {
        return components
    }
}
