/*
 * Implements ZCTaskInvoker with a fixed context and with ids supplied from outside.
 * setProgressBarId and setReloadPageId should run before a task reads the getters, which return 0
 * until then.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.view.View

/**
 * A task invoker for work started outside a screen class: its loader and reload page are looked up
 * in the given root view.
 */
open class DefaultTaskInvokerImpl(private val context: Context, val rootView: View?) : ZCTaskInvoker {

    private var progressBarId = 0
    private var reloadPageId = 0

    override fun getContext(): Context = context

    fun setProgressBarId(progressBarId: Int) {
        this.progressBarId = progressBarId
    }

    override fun getProgressBarId(): Int = progressBarId

    fun setReloadPageId(reloadPageId: Int) {
        this.reloadPageId = reloadPageId
    }

    override fun getReloadPageId(): Int = reloadPageId
}
