/*
 * Lets getPrintView hand over its view later, once that view is ready.
 */
package com.zoho.creator.ui.base.print

import android.view.View

/**
 * Given the view to print once it is built and laid out.
 */
interface PrintViewReadyCallback {

    fun onViewReady(view: View)
}
