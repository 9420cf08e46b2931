/*
 * Forwards every search event unchanged to the wrapped callback; only the back press adds a step,
 * telling the container afterwards.
 */
package com.zoho.creator.a.dashboard.container

import com.zoho.creator.ui.base.interfaces.SearchUICallback

/**
 * Hands the toolbar's search events to the fragment's callback; leaving the search shows the
 * dashboard's bottom bar again.
 */
internal class SearchUiCallbackDelegate(private val searchUICallback: SearchUICallback,
                                        private val container: DashboardFragmentContainerImpl) : SearchUICallback {

    override fun onBackIconPressed() {
        searchUICallback.onBackIconPressed()
        // Runs after the fragment's handler, so the container reacts once the fragment has dealt
        // with the press.
        container.onSearchClosed()
    }

    override fun onTextChanged(searchString: String) {
        searchUICallback.onTextChanged(searchString)
    }

    override fun onEditorActionPerformed() {
        searchUICallback.onEditorActionPerformed()
    }
}
