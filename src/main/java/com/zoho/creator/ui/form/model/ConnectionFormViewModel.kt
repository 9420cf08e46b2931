/*
 * Holds a connection form for a screen and submits its authorization parameters. initWithData sets
 * the form and marks the model initialized; submitAuthParamFields copies the loader and error-view
 * settings onto the AsyncProperties, then, in viewModelScope, builds the submit JSON from the form
 * and the optional OAuth result and creates the authorization. The result, null included, is
 * posted to authParamSubmitEvent. The remaining flags hold UI state for the screen.
 */
package com.zoho.creator.ui.form.model

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.connection.OAuthAuthorizationResult
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.launch

class ConnectionFormViewModel(val applicationInstance: Application) : BaseViewModel(applicationInstance) {

    val connectionForm: MutableLiveData<ZCConnectionForm> = MutableLiveData()
    var zcButton: ZCButton? = null
    var retainActionLoader: Boolean = false

    var authParamSubmitEvent: MutableLiveData<ZCActionResult> = MutableLiveData()
        private set

    var progressBarId : Int = 0
    var reloadPageId : Int = 0
    var isShowCrouton : Boolean = false
    var isRulesRunning : Boolean = false
    var isButtonClickDone : Boolean = false
    /**
     * The JvmName on the setter stops it from clashing on the JVM with the explicit
     * setExitFromForm(Boolean) function below.
     */
    @set:JvmName("setExitFromFormProp")
    var isExitFromForm : Boolean = false

    var isInitialized : Boolean = false
        private set

    fun initWithData(connectionForm: ZCConnectionForm) {
        this.connectionForm.value = connectionForm
        isInitialized = true
    }

    fun submitAuthParamFields(zcApplication: ZCApplication, zcConnection: ZCConnection,
                              asyncProperties: AsyncProperties, authResultInterface: OAuthAuthorizationResult?) {

        // A retained loader from an earlier action suppresses showing a new one, and the flag is
        // cleared so this applies to one submit only.
        if(retainActionLoader) {
            retainActionLoader = false
            asyncProperties.showLoading = false
        }
        asyncProperties.dismissLoading = false
        asyncProperties.progressbarId = progressBarId
        asyncProperties.networkErrorId = reloadPageId
        asyncProperties.isShowCrouton = isShowCrouton
        asyncProperties.loaderType = 997
        asyncProperties.loaderText = ZCBaseUtil.getLoaderText()

        viewModelScope.launch {
            val result = applicationInstance.executeAsync(asyncProperties) {
                // With no form set, the block returns null before any network call.
                val value = connectionForm.value ?: return@executeAsync  null
                val resultJsonString = authResultInterface?.getResultJsonString()
                val submitParams = value.getJsonStringForSubmit(resultJsonString)
                ZOHOCreator.createAuthorizationForConnection(zcApplication,
                    zcConnection, submitParams)
            }
            // postValue is used because this may not run on the main thread.
            authParamSubmitEvent.postValue(result)
        }
    }

    fun setExitFromForm(exitFromForm: Boolean) {
        isExitFromForm = exitFromForm
    }

}
