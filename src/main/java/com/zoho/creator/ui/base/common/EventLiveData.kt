/*
 * A MutableLiveData that hands each observer only the values set after it subscribed. Each
 * observer is wrapped, and a map from the original observer to its wrapper lets removal accept
 * either one. setValue raises a shared version number that every wrapper compares against.
 */
package com.zoho.creator.ui.base.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class EventLiveData<T> : MutableLiveData<T> {

    private var mVersion : Int = START_VERSION
    private val observerMap = LinkedHashMap<Observer<in T>, EventObserverWrapper<T>>()

    constructor() : super(){
        mVersion = 0
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Registering the same observer again is ignored, so it keeps a single wrapper.
        if(observerMap.containsKey(observer)) return

        val eventObserverWrapper = EventObserverWrapper(this, observer)
        observerMap[observer] = eventObserverWrapper
        super.observe(owner, eventObserverWrapper)
    }

    override fun observeForever(observer: Observer<in T>) {
        if(observerMap.containsKey(observer)) return

        val eventObserverWrapper = EventObserverWrapper(this, observer)
        observerMap[observer] = eventObserverWrapper
        super.observeForever(eventObserverWrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // When LiveData detaches the observer of a destroyed owner, it passes the wrapper itself,
        // so the map entry holding that wrapper is dropped too.
        if (observer is EventObserverWrapper<*>) {
            observerMap.values.removeAll { it === observer }
            super.removeObserver(observer)
            return
        }
        val eventObserverWrapper = observerMap.remove(observer) ?: return
        super.removeObserver(eventObserverWrapper)
    }

    override fun setValue(value: T?) {
        // The version is raised before the super call so wrappers already see the new number
        // during dispatch; postValue also ends up here.
        mVersion++
        super.setValue(value)
    }

    // Forwards only values set after the observer was registered
    private class EventObserverWrapper<T>(private val liveData : EventLiveData<*>,
                                    private val observer : Observer<in T>) : Observer<T>{

        private var mVersion = liveData.mVersion

        override fun onChanged(t: T) {
            // Example: a wrapper created at version 2 skips the replay of the current value on
            // attach, but a later setValue that raises the version to 3 is forwarded.
            if(mVersion == liveData.mVersion) return
            mVersion = liveData.mVersion
            observer.onChanged(t)
        }
    }

    companion object{
        private const val START_VERSION = -1
    }
}
