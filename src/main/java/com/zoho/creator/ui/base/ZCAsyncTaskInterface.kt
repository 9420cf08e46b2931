/*
 * The view is nullable, so a task may be given no view to search.
 */
package com.zoho.creator.ui.base

import android.view.View

/**
 * A task invoker that is no fragment or activity (a bottom sheet, a helper) and gives the view in
 * which its loader and reload page are looked up.
 */
interface ZCAsyncTaskInterface {

    fun getContentView(): View?
}
