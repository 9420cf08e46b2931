/*
 * Holds a saved filter's name and link name; the name is read only through getName.
 */
package com.zoho.creator.framework.model.components.report

/** A filter saved with a report under a name; picking it fetches the records it keeps. */
class ZCCustomFilter(private val name: String, val linkName: String) {

    fun getName(): String {
        return name
    }
}
