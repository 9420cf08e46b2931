/*
 * Holds a report cell's display name and link name, with fixed defaults for font size, font style
 * and opacity.
 */
package com.zoho.creator.framework.model.components.report

public class ZCCell(index: Int, displayName: String, linkName: String) {

    val displayName: String

    val linkName: String

    /**
     * These vals are set by their initializers and never change. fontSize is always 1, and
     * fontStyle and opacity are always null.
     */
    val fontSize = 1

    val fontStyle: String? = null

    val opacity: String? = null

    private var columnList: MutableList<ZCColumn> = ArrayList()

    init {
        this.displayName = displayName
        this.linkName = linkName
    }
}
