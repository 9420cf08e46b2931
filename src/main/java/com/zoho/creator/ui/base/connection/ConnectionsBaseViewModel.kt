/*
 * Keeps the chosen application and, when asked, loads its connection references in a coroutine,
 * then publishes the list through LiveData for observers.
 */
package com.zoho.creator.ui.base.connection

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.launch

open class ConnectionsBaseViewModel(private val applicationInstance: Application): BaseViewModel(applicationInstance) {
    /**
     * Must be set through setApplication before fetchConnectionReferencesForApp runs, because
     * reading an unset lateinit property throws.
     */
    lateinit var zcApplication: ZCApplication
    val conncectionsFetchEvent = MutableLiveData<ViewModelEvent<ArrayList<ZCConnection>>>()
    /**
     * Only setApplication turns this on, so callers can check it before fetching.
     */
    var isInitialized: Boolean = false
        private set

    fun setApplication(zcApplication : ZCApplication){
        this.zcApplication = zcApplication
        this.isInitialized = true
    }

    fun fetchConnectionReferencesForApp(asyncProperties: AsyncProperties) {
        viewModelScope.launch {

            // The fetch runs through executeAsync with the caller's asyncProperties, and the
            // result is cast to a connection list.
            val result = applicationInstance.executeAsync(asyncProperties){
                ZOHOCreator.getConnectionReferencesForApp(zcApplication)
            } as ArrayList<ZCConnection>

            // postValue works from any thread, and each fetch posts a new event.
            conncectionsFetchEvent.postValue(ViewModelEvent(result))
        }
    }
}
