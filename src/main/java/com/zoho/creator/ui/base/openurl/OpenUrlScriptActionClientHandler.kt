/*
 * Called on the activity itself, with no arguments, when such a script runs.
 */
package com.zoho.creator.ui.base.openurl

/**
 * An activity that reloads its own content when a script asks for a refresh.
 */
interface OpenUrlScriptActionClientHandler {

    fun handleScriptRefreshAction()
}
