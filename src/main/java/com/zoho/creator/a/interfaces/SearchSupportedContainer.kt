/*
 * Declares the single entry point through which a fragment asks its container for a toolbar
 * search, passing its callback and hint text and getting back a helper that may be null.
 */
package com.zoho.creator.a.interfaces

import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper

/** A fragment container whose toolbar can hold a search field for the fragment. */
interface SearchSupportedContainer {
    fun configureSearchLayout(fragment: ZCFragment, searchUICallback: SearchUICallback, hintText: String): SearchUIClientHelper?
}
