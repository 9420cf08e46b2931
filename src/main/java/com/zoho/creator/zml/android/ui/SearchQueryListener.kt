/*
 * Links a search element's text entry to the page's actions: the query goes onto the PageSearch,
 * then its action runs.
 */
package com.zoho.creator.zml.android.ui

import com.zoho.creator.zml.android.model.PageSearch

/**
 * Puts the query typed in a search element into its action and runs that action.
 */
class SearchQueryListener(
    private val search: PageSearch,
    private val layoutBuilder: LayoutBuilder
) : SearchElementLayout.SearchQueryListener {

    override fun onSearchQueryEntered(query: String) {
        // Without an action the query is dropped and not even stored.
        val action = search.action ?: return
        search.setSearchQuery(query)
        // With no zmlHelper nothing runs, though the query is already stored on the search.
        layoutBuilder.zmlHelper?.executePageAction(action)
    }
}
