/*
 * onEditorActionPerformed does nothing by default; the owner must implement the other two.
 */
package com.zoho.creator.ui.base.interfaces

/**
 * What the owner of the toolbar search layout hears from it.
 */
interface SearchUICallback {

    fun onBackIconPressed()

    fun onTextChanged(searchString: String)

    /** The keyboard's search action. */
    fun onEditorActionPerformed() {}
}
