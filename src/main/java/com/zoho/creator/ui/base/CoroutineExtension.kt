/*
 * Builds AsyncProperties with small builder functions, then runs a suspend block on the IO
 * dispatcher while reporting loading, success and failure to the UI. executeAsync first gets a
 * root view from the task invoker. With a root view, it drives a progress bar and error pages
 * inside that view. Without one, it posts Resource states to the given LiveData or, when
 * fallbackToScreenResource is set, to the controller's screen resource. Loader text, type and
 * visibility go into shared ZCBaseUtil fields before the block runs, so each call overwrites the
 * previous values. A ZCException is reported and makes the return value null; other exceptions
 * propagate once the finally block has run.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs block on a new AsyncProperties that also carries retryFun, then returns it, so callers set
 * its fields inside the lambda.
 */
fun asyncProperties(taskInvoker: CoroutineTaskInvoker, retryFun : () -> Unit , block: AsyncProperties.() -> Unit): AsyncProperties {
    val asyncProperties = AsyncProperties(taskInvoker, retryFun)
    block(asyncProperties)
    return asyncProperties
}

fun asyncProperties(taskInvoker: CoroutineTaskInvoker, block: AsyncProperties.() -> Unit): AsyncProperties {
    val asyncProperties = AsyncProperties(taskInvoker)
    block(asyncProperties)
    return asyncProperties
}

fun asyncProperties(viewModel: BaseViewModel, block: AsyncProperties.() -> Unit): AsyncProperties {
    val asyncProperties = AsyncProperties(viewModel)
    block(asyncProperties)
    return asyncProperties
}

/**
 * This extension has the same JVM parameter list as the top-level overload taking a BaseViewModel,
 * so JvmName gives it a distinct JVM name.
 */
@JvmName("asyncPropertiesOfViewModel")
fun BaseViewModel.asyncProperties(block: AsyncProperties.() -> Unit): AsyncProperties = asyncProperties(this, block)

@JvmName("executeAsyncInContext")
suspend fun <T> Context.executeAsync(properties: AsyncProperties, data: MutableLiveData<Resource<T>>? = null,
                                     function: suspend CoroutineScope.() -> T?): T? = executeAsync(this, properties, data, function)

suspend fun <T> executeAsync(context: Context,
                             properties: AsyncProperties,
                             data: MutableLiveData<Resource<T>>? = null,
                             function: suspend CoroutineScope.() -> T? ): T? {
    var rootView: View? = null
    if(properties.taskInvoker != null) {
        // A ZCFragment gives its own view and an activity gives its window decor view; any other
        // invoker is asked for getFragmentView.
        rootView = if (properties.taskInvoker is ZCFragment) {
            (properties.taskInvoker as ZCFragment).getFragmentView()
        } else if (properties.taskInvoker is AppCompatActivity) {
            (properties.taskInvoker as AppCompatActivity).window.decorView
        } else {
            properties.taskInvoker.getFragmentView()
        }
    }
    // An empty loaderText falls back to the localized loading label.
    if(properties.loaderText.isEmpty())
        ZCBaseUtil.loaderText = context.getString(R.string.ui_label_loading)
    else
        ZCBaseUtil.loaderText = properties.loaderText
    ZCBaseUtil.setLoaderType(properties.loaderType)
    ZCBaseUtil.showLoading = properties.showLoading
    // Without a root view, loading is reported as state, and a given data LiveData takes
    // precedence over the screen resource fallback.
    if (rootView == null) {
        if (data != null) {
            data.value = Resource.loading(properties)
        } else if (properties.fallbackToScreenResource) {
            properties.uiController?.screenResource?.value = Resource.loading(properties)
        }
    } else if (properties.showLoading) {
        if(properties.progressbarId > 0) {
            ZCBaseUtil.showProgressBar(context, rootView.findViewById(properties.progressbarId))
        }
    }
    try {
        // function runs on Dispatchers.IO while this coroutine suspends; the LiveData writes
        // around it stay on the caller's context, and setting LiveData.value needs the main
        // thread.
        var result : T? = withContext(Dispatchers.IO) { function() }
        // Success is posted only to the screen resource; a passed data LiveData is not updated
        // here and keeps its loading state.
        if (rootView == null && data == null && properties.fallbackToScreenResource) {
            properties.uiController?.screenResource?.value = Resource.success("", properties)
        }
        if(properties.taskCompleteListener != null){
            // The listener gets null on success and the caught exception on failure.
            properties.taskCompleteListener?.onTaskComplete(null)
        }
        return result
    } catch (zce: ZCException) {
        Log.e("Async", zce.message ?: "")
        if(properties.taskCompleteListener != null)
            properties.taskCompleteListener?.onTaskComplete(zce)
        // Without a root view the failure becomes a Resource; with one, the error is shown on
        // screen according to its type.
        if (rootView == null) {
            if (data != null) {
                data.value = Resource.failure(zce, properties)
            } else if (properties.fallbackToScreenResource) {
                properties.uiController?.screenResource?.value = Resource.failure(zce, properties)
            }
        } else {
            // type 10: the session token is no longer valid
            if (zce.type == 10) {
                // Under the UI SDK the callback helper can return true to stop the sign-out;
                // otherwise signOut runs.
                var shouldDisableSignOut = false
                if(ZOHOCreator.isUISDK){
                    if(ZCUISDKUtil.getZCCallbackHelper() != null){
                        shouldDisableSignOut = ZCUISDKUtil.getZCCallbackHelper()!!.onInvalidTokenErrorOccurred()
                    }
                }
                if(!shouldDisableSignOut)
                ZCBaseDelegate.getHelper(UIProjectHelper::class.java).signOut(context, true)
            } else if (zce.type == 5) {
                // Type 5 always uses the fixed message layout id, while other types show a reload
                // page only when a networkErrorId is set.
                ZCBaseUtil.showReloadPageForKotlinCoroutine(context,
                    rootView.findViewById(R.id.relativelayoutformessagedisplay),zce, properties)
            } else if (properties.networkErrorId > 0) {
                ZCBaseUtil.showReloadPageForKotlinCoroutine(
                    context,
                    rootView.findViewById(properties.networkErrorId),
                    zce,
                    properties
                )
            }
        }
    } finally {
        // This runs after success and after a caught or uncaught failure, so the progress bar is
        // hidden in every case unless dismissLoading is false.
        if (properties.showLoading && properties.progressbarId > 0 && properties.dismissLoading)
            rootView?.let { ZCBaseUtil.dismissProgressBar(it.findViewById(properties.progressbarId)) }
    }
    // Reached only after a ZCException was caught.
    return null
}
