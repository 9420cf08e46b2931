/*
 * A one-method callback with no default body, so every implementer must give the Boolean result.
 */
package com.zoho.creator.ui.base

/**
 * Registered with a screen (see PageModuleUIHelper) to get its back press first; returns true when
 * it handled it.
 */
interface CustomActivityCallbackListener {

    fun onBackPressed(): Boolean
}
