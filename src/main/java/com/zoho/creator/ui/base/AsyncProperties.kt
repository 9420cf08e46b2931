/*
 * Holds the settings for one asynchronous action: loader display, network-error handling, retry
 * callback and completion listener. Each instance is tied either to a coroutine task invoker or to
 * a view model.
 */
package com.zoho.creator.ui.base

import com.zoho.creator.ui.base.viewmodel.BaseViewModel

class AsyncProperties {

    var actionID : Int = -1
    var loaderText : String = ""
    var loaderType : Int = 998
    var progressbarId: Int = 0
    var networkErrorId: Int = 0
    var showLoading : Boolean = true
    var dismissLoading : Boolean = true
    var networkErrorType : Int = 700
    var fallbackToScreenResource : Boolean = true
    val taskInvoker : CoroutineTaskInvoker?
    var retryFun : ( () -> Unit)? = null
    var isShowAlertDialogForErrorOccurredCase : Boolean = false
    var isFinishActivityWhileCancelingErrorReporting : Boolean = false
    var isReloadPageIsAlreadyShowing : Boolean = false
        private set
    /**
     * Only the view-model constructor sets this, so instances built from a task invoker leave it
     * null.
     */
    internal var uiController : BaseViewModel? = null
        private set
    var taskCompleteListener : TaskCompleteListener? = null
    var isShowCrouton: Boolean = false
    /** Set when a calendar moves back to an earlier day or month. */
    var isPrevButtonClick: Boolean = false

    constructor(task : CoroutineTaskInvoker?) {
        this.taskInvoker = task
    }

    /**
     * Delegates to the single-task constructor first, so taskInvoker is set before the retry
     * callback is stored.
     */
    constructor(task : CoroutineTaskInvoker, retryFun: () -> Unit) : this(task){
        this.retryFun = retryFun
    }

    /**
     * Delegating with null means a view-model-bound instance has no taskInvoker.
     */
    constructor(viewmodel : BaseViewModel) : this(null) {
        this.uiController = viewmodel
    }
}
