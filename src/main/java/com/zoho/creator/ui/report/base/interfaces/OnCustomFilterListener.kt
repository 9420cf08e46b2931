/*
 * As a fun interface it can be given as a lambda, receiving the selection or null.
 */
package com.zoho.creator.ui.report.base.interfaces

import com.zoho.creator.framework.model.components.report.ZCCustomFilter

/**
 * Receives the custom filter picked from a report's filter view; null picks the report itself.
 */
fun interface OnCustomFilterListener {
    fun onCustomFilterSelected(customFilter: ZCCustomFilter?)
}
