/*
 * LiveData observation helpers: one-shot event delivery, an observer for a single value, and an
 * observer that detaches once a resource stops loading.
 */
package com.zoho.creator.ui.base.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.zoho.creator.ui.base.ViewModelEvent

fun <T> LiveData<ViewModelEvent<T>>.observerEvent(owner : LifecycleOwner, action : (T)->Unit){
    observe(owner){ event->
        event.getContentIfNotHandled()?.let {
            action(it)
        }
    }
}

/**
 * liveData.observerEvent(owner, action), for callers that name the live data first.
 */
@JvmName("observerEventOf")
fun <T> observerEvent(liveData: LiveData<ViewModelEvent<T>>, owner: LifecycleOwner, action: (T) -> Unit) {
    liveData.observerEvent(owner, action)
}

fun <T> LiveData<T>.observerOnce(owner: LifecycleOwner, lambda: (T) -> Unit) {

    // LiveData replays its current value on attach, so this can fire at once with a value that
    // already existed.
    observe(owner, object : Observer<T> {

        override fun onChanged(value: T) {
            lambda(value)
            removeObserver(this)
        }
    })
}

fun <T> LiveData<Resource<T>>.observeUntilComplete(owner: LifecycleOwner, lambda: (Resource<T>) -> Unit) {

    observe(owner, object : Observer<Resource<T>> {

        override fun onChanged(value: Resource<T>) {
            lambda(value)
            // The observer stays attached through LOADING and detaches after the first SUCCESS or
            // ERROR, which the lambda still receives.
            if(value.status != ResourceStatus.LOADING){
                removeObserver(this)
            }
        }
    })
}
