/*
 * Forwards the user's choice for a composite column straight to the search fragment: searching as
 * a whole runs its regular search, and searching by parts runs its sub column search on the same
 * column.
 */
package com.zoho.creator.ui.report.base.actions.ui

import com.zoho.creator.framework.model.components.report.ZCColumn

/**
 * The answer to whether a name or address column is searched as a whole (a regular search on the
 * column) or by its parts (the search of its sub columns).
 */
class CompositeFieldSearchOptionListener(private val fragment: ApplySearchCriteriaFragment) {

    fun onSearchAsWholeSelected(column: ZCColumn) {
        fragment.doRegularSearch(column)
    }

    fun onSearchBySubfieldsSelected(column: ZCColumn) {
        fragment.doSubfieldsSearch(column)
    }
}
