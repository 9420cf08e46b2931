package com.zoho.creator.ui.base

import android.view.View

/**
 * A screen that runs coroutine work through executeAsync; its loader and reload page are found in
 * its own view.
 */
interface CoroutineTaskInvoker {

    /** The view the loader and the reload page are looked up in; null when there is none. */
    fun getFragmentView(): View? = null
}
