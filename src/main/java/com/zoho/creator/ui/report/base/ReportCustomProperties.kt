/*
 * Adds report-level options to ComponentCustomProperties, with cache loading and the footer shadow
 * both on by default.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.ui.base.ComponentCustomProperties

open class ReportCustomProperties : ComponentCustomProperties() {
    fun setAutoScrollingEnabled(autoScrollingEnabled: Boolean) {}
    var loadFromCacheIfAvailable: Boolean = true
    var isFooterShadowEnabled: Boolean = true
}
