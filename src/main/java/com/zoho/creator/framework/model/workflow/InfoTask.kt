/*
 * Wraps the info values of a workflow task and exposes that same list through a read-only List
 * view.
 */
package com.zoho.creator.framework.model.workflow

class InfoTask
internal constructor(private var infoValues: MutableList<String> = ArrayList()) : Task {

    fun setHeaderMessage(headerMessage: String?) {
    }

    fun getInfoValues(): List<String> {
        return infoValues
    }
}
