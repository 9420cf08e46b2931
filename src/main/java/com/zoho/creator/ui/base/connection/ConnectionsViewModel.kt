/*
 * Loads a connection's components, its existing authorizations or its service auth parameters, and
 * reuses an authorization. Each runs in viewModelScope through executeAsync against zcApplication.
 * Results reach the UI only through the four LiveData events, each wrapped in a ViewModelEvent.
 * Fetches that get a null result post nothing, except the authorizations fetch, which still posts
 * a pair with null. Component loading instead writes its result and a fetch state onto the
 * ZCConnection itself.
 */
package com.zoho.creator.ui.base.connection

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizationData
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizations
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.utils.ZCDataFetchState
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.executeAsync
import kotlinx.coroutines.launch

class ConnectionsViewModel(private val applicationInstance: Application):ConnectionsBaseViewModel(applicationInstance) {

    /**
     * Carries the connection with its existing authorizations; the second value is null when the
     * fetch yields no ZCConnectionAuthorizations.
     */
    val authorizedAccountFetchEvent: MutableLiveData<ViewModelEvent<Pair<ZCConnection,ZCConnectionAuthorizations?>>> = MutableLiveData()

    /**
     * Shared by the direct auth-param fetch and the fallback in
     * fetchExistingAuthorizationsForConnection.
     */
    val authParamsFetchEvent: MutableLiveData<ViewModelEvent<Pair<ZCConnection,ZCConnectionForm?>>> = MutableLiveData()

    /**
     * Created on first access; carries the reuse call's Boolean and is posted only when that
     * result is non-null.
     */
    val reuseAuthorizationEvent: MutableLiveData<ViewModelEvent<Boolean?>> by lazy {
        MutableLiveData()
    }

    val authorizationSuccessEvent: MutableLiveData<ViewModelEvent<ZCConnection?>> by lazy {
        MutableLiveData()
    }

    fun fetchComponentsForConnection(zcConnection: ZCConnection, asyncProperties: AsyncProperties){
        viewModelScope.launch {
            // Marked IN_PROGRESS before the call, so observers of componentsDataFetchState can
            // tell that a load is running.
            zcConnection.componentsDataFetchState= ZCDataFetchState.IN_PROGRESS
            executeAsync(applicationInstance, asyncProperties) {
                val components = ZOHOCreator.getComponentsForConnection(zcApplication, zcConnection)
                zcConnection.components = components as ArrayList<String>
                zcConnection.componentsDataFetchState = ZCDataFetchState.DATA_FETCHED
            }
            // If the block did not reach its last line, the state would stay IN_PROGRESS;
            // resetting it to NOT_FETCHED lets a later call try again.
            if(zcConnection.componentsDataFetchState!=ZCDataFetchState.DATA_FETCHED){
                zcConnection.componentsDataFetchState=ZCDataFetchState.NOT_FETCHED
            }
        }
    }

    fun fetchExistingAuthorizationsForConnection(zcConnection: ZCConnection, asyncProperties: AsyncProperties, fetchAuthParamsIfAccountsNotExists: Boolean){
        viewModelScope.launch {
            // Falls back to the service auth params when no existing authorizations are available
            var result = executeAsync(applicationInstance, asyncProperties) {
                var existingAuthorizations = ZOHOCreator.getExistingAuthorizationsForConnection(zcApplication, zcConnection)
                // For example, with the flag false the authorizations are returned even when none
                // exist; with it true and none available, the service auth params form is fetched
                // instead.
                if(!fetchAuthParamsIfAccountsNotExists || existingAuthorizations.isExistingAuthorizationsAvailable()){
                    existingAuthorizations
                }else{
                    var serviceAuthParamsForConnectionAuthorization = ZOHOCreator.
                    getServiceAuthParamsForConnectionAuthorization(zcApplication, zcConnection)
                    serviceAuthParamsForConnectionAuthorization
                }
            }

            // The result type picks the event: a form goes to authParamsFetchEvent, and anything
            // else, null included, goes to authorizedAccountFetchEvent, where as? turns a
            // non-authorizations value into null.
            if(result is ZCConnectionForm){
                authParamsFetchEvent.postValue(ViewModelEvent((Pair(zcConnection,result))))
            }else{
                authorizedAccountFetchEvent.postValue(ViewModelEvent(Pair(zcConnection,result as? ZCConnectionAuthorizations)))
            }
        }
    }

    fun fetchServiceAuthParamsForConnectionAuthorization(zcConnection: ZCConnection, asyncProperties: AsyncProperties){
        viewModelScope.launch {
            val connectionForm = executeAsync(applicationInstance, asyncProperties) {
                ZOHOCreator.getServiceAuthParamsForConnectionAuthorization(zcApplication, zcConnection)
            }
            if(connectionForm!=null)
            authParamsFetchEvent.postValue(ViewModelEvent((Pair(zcConnection,connectionForm))))
        }
    }

    fun reuseExistingAuthorizationForConnection(zcConnection: ZCConnection,
                                                authorizationData: ZCConnectionAuthorizationData,
                                                authNameForConnection: String?,
                                                asyncProperties: AsyncProperties){
        // A CONNECTION-type reuse needs a name; null, empty or whitespace such as "  " returns
        // without a request or an event.
        if(authorizationData.type==ZCConnectionAuthorizationData.Type.CONNECTION
            && (authNameForConnection==null || authNameForConnection.isBlank())){
            return
        }
        viewModelScope.launch {
            var isAuthorizationReused =executeAsync(applicationInstance, asyncProperties) {
                ZOHOCreator.reuseAuthorizationForConnection(
                    zcApplication,
                    zcConnection,
                    authorizationData,
                    authNameForConnection
                )
            }
            if(isAuthorizationReused!=null){
                reuseAuthorizationEvent.postValue(ViewModelEvent(isAuthorizationReused))
            }
        }
    }

    fun updateAuthorizationSuccessToConnectionAndPostEvent(zcConnection: ZCConnection) {
        // The flag is set on the calling thread before posting, so the observer receives a
        // connection already marked connected.
        zcConnection.isConnected = true
        authorizationSuccessEvent.postValue(ViewModelEvent(zcConnection))
    }
}
