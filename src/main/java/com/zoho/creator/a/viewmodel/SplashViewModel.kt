/*
 * Runs the splash screen's startup work: it checks sign-in, enhances the OAuth token scope if
 * needed, then loads the user, the current application's sections and the work-app list in a
 * main-thread coroutine. doInitialProcess is the entry point. The sign-in callback from
 * getOAuthTokenCallback and the scope-enhancement callback in enhanceToken both lead into
 * executeDoInBackCodeAndLaunchNextScreen. Results reach the screen through LiveData
 * (screenResource, oAuthErrorCode, zohoUser, initialRequiredDataFetchStatusBeforeLogin) and
 * through flag properties. The flags are assigned before zohoUser is posted, so a zohoUser
 * observer reads their values for that run.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.zoho.creator.a.AppAPIScopeEnhanceUtil
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.AutomationOAuthProvider
import com.zoho.creator.a.CreatorOAuthProvider
import com.zoho.creator.a.CreatorOAuthProvider.OAuthErrorCode
import com.zoho.creator.a.CreatorOAuthUtil
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.MobileUtilNew
import com.zoho.creator.a.ZCreatorApplication
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SplashViewModel(private val applicationInstance: Application) : BaseViewModel(applicationInstance) {

    /**
     * This scope is not tied to the ViewModel lifecycle on its own, so onCleared cancels it to
     * stop a pending load.
     */
    private val mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)

    val initialRequiredDataFetchStatusBeforeLogin : MutableLiveData<ViewModelEvent<Boolean>> = MutableLiveData()
    val oAuthErrorCode = MutableLiveData<OAuthErrorCode>()
    val zohoUser = MutableLiveData<ViewModelEvent<ZOHOUser?>>()
    /**
     * Defaults to true and becomes false only when the work-app list holds more than one
     * application.
     */
    var isSingleCreatorWorkAppFlow : Boolean = true
        private set

    /**
     * Has a public setter. Each work-app check resets it to false before counting apps.
     */
    var isNoCreatorWorkAppInstalled : Boolean = false
    var isBookingsAccountErrorOccurred : Boolean = false
        private set
    var isBookingsAppLoadedFromCache : Boolean = false
        private set
    /**
     * Cleared at the start of every load run. Only exception types 2 and 11 set it.
     */
    var exceptionToHandle : ZCException? = null
        private set
    /**
     * Set only for individual or code-signed apps when the exception type is 5.
     */
    var errorMessageForIndividualApp : String? = null
        private set

    /**
     * A signed-in user whose token needs more scope goes through enhanceToken first, with errors
     * shown as an alert dialog. Everyone else, including signed-out users, goes straight to
     * loading.
     */
    fun doInitialProcess(asyncProperties: AsyncProperties){
        if(CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(applicationInstance)) {
            if (AppAPIScopeEnhanceUtil.isEnhancementRequired(applicationInstance)){
                asyncProperties.isShowAlertDialogForErrorOccurredCase = true
                enhanceToken(asyncProperties)
            }
            else{
                executeDoInBackCodeAndLaunchNextScreen(asyncProperties)
            }
        }
        else{
            executeDoInBackCodeAndLaunchNextScreen(asyncProperties)
        }
    }

    /**
     * Builds the callback for the sign-in token flow. Loading state, success and failure are all
     * reported through screenResource and the other LiveData fields.
     */
    fun getOAuthTokenCallback(asyncProperties: AsyncProperties) : CreatorOAuthProvider.OAuthTokenCallback {
        return object : CreatorOAuthProvider.OAuthTokenCallback{
            override fun onTokenFetchInitiated() {
                screenResource.postValue(Resource.loading(asyncProperties))
            }

            override fun onTokenFetchComplete(bundle: Bundle?) {
                // If a plain auth token still exists after OAuth succeeds, it is removed before
                // the user is built from the OAuth user data.
                if (ZOHOUser.getAuthTokenForOAuth() != null){
                    MobileUtilNew.removeAuthTokenDuringMigration(applicationInstance)
                }
                CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(applicationInstance)
                executeDoInBackCodeAndLaunchNextScreen(asyncProperties)
            }

            override fun onTokenFetchFailed(errorCode: OAuthErrorCode) {
                // The migration-failure handler runs only when an auth token still exists and the
                // error is neither user cancellation nor a network error. In every other case the
                // error code is posted, and a success resource clears the loading state.
                if (OAuthErrorCode.USER_CANCELLED != errorCode && ZOHOUser.getAuthTokenForOAuth() != null && OAuthErrorCode.NETWORK_ERROR != errorCode)
                    MobileUtilNew.handleAuthToOAuthMigrationFailure(applicationInstance, errorCode) {
                        initialRequiredDataFetchStatusBeforeLogin.postValue(ViewModelEvent(true))
                    }
                else{
                    oAuthErrorCode.postValue(errorCode)
                    screenResource.postValue(Resource.success("", asyncProperties))
                }
            }
        }
    }

    private fun executeDoInBackCodeAndLaunchNextScreen(properties: AsyncProperties){
        mainThreadCoroutineScope.launch {
            // Reset so an exception stored by an earlier run does not leak into this one.
            exceptionToHandle = null
            var tempZohoUser : ZOHOUser? = null
            MobileUtil.initializeAndStartOfflineSyncingServiceIfRequired(applicationInstance)
            // Exceptions rethrown from the catch below propagate out of this block into
            // executeAsync.
            executeAsync(applicationInstance, properties) {
                try {
                    tempZohoUser = getZohoUserIfRequired()
                    if (!MobileUtil.isBookingsService()) {

                        if (ZCreatorApplication.isCodeSignedApp){
                            // Code-signed apps load sections for the current application. They
                            // read from cache only when no network is available.
                            getSectionList(ZOHOCreator.currentApplication!!, !ZCBaseUtil.isNetworkAvailable(applicationInstance))
                        }

                    } else {
                        ZOHOCreator.currentApplication = ZOHOCreator.getAppDetailsForBookingsService(true)
                        // For the bookings service, the cache check decides whether sections are
                        // read from cache or fetched again.
                        isBookingsAppLoadedFromCache = MobileUtil.isBookingsAppSectionsCached(ZOHOCreator.currentApplication)
                        getSectionList(ZOHOCreator.currentApplication!!, isBookingsAppLoadedFromCache)
                    }

                    doInitialWorkAfterLogin()

                    if (MobileUtil.isWorkApp()) {
                        isNoCreatorWorkAppInstalled = false
                        // Example: with 0 apps the flags end as single-flow true and
                        // none-installed true. With 1 app it becomes current and its sections are
                        // fetched from the network. With 2 or more apps single-flow becomes false.
                        val appList = ZOHOCreator.getApplicationList(false).filterNotNull()
                        if (appList.size > 1) {
                            isSingleCreatorWorkAppFlow = false
                        } else {
                            isSingleCreatorWorkAppFlow = true
                            if (appList.size == 1) {
                                ZOHOCreator.currentApplication = appList[0]
                                getSectionList(appList[0], false)
                            } else {
                                isNoCreatorWorkAppInstalled = true
                            }
                        }
                    }

                } catch (exception: ZCException) {
                    if (MobileUtil.isBookingsService()) {
                        // Gives bookings a current application even after a failure, so later
                        // screens still have one to read.
                        val bookingsApplication = ZCApplication("", "", "", true, null)
                        bookingsApplication.themeColor = 10
                        ZOHOCreator.currentApplication = bookingsApplication
                    }
                    // Type 2 is stored and type 10 is swallowed. Type 11 is stored and also sets
                    // the bookings flag. Type 5 in an individual or code-signed app records the
                    // message and empties the section list. All other types are rethrown.
                    if (exception.type == 2) {
                        exceptionToHandle = exception
                    } else if (exception.type == 10) {
                        // this error type is ignored
                    } else if (exception.type == 11) {
                        exceptionToHandle = exception
                        isBookingsAccountErrorOccurred = true
                    } else if (ZCBaseUtil.isIndividualMobileCreatorApp(applicationInstance) || ZCreatorApplication.isCodeSignedApp) {
                        if (exception.type == 5) {
                            errorMessageForIndividualApp = exception.message
                            ZOHOCreator.currentSectionList = ArrayList<ZCSection>()
                        } else {
                            throw exception
                        }
                    } else {
                        throw exception
                    }
                }
            }
            // Runs after executeAsync returns. The login notification is skipped when the screen
            // resource ended in ERROR.
            screenResource.value?.let {
                if (it.status != ResourceStatus.ERROR){
                    MobileUtilNew.notifyChineseUserLoginInCreator(applicationInstance, tempZohoUser)
                }
            }
            // Posted last so observers see the flags already set above.
            zohoUser.postValue(ViewModelEvent(tempZohoUser))
        }
    }

    private fun doInitialWorkAfterLogin() {
        MobileUtil.doInitialWorkAfterLogin(applicationInstance)
        // Passes the user from the last posted zohoUser event, which is null on the first run, not
        // the user fetched in the current run.
        MobileUtilNew.checkAndCleanInvalidTicketReLogin(applicationInstance,zohoUser.value?.peekContent())
    }

    /**
     * Clears the stored credentials when OAuth is disabled. For the automation provider it fills
     * the user from stored data before any network lookup.
     */
    private suspend fun getZohoUserIfRequired(): ZOHOUser? {
        if(!ZOHOCreator.oAuthImplementationEnabled) {
            ZOHOUser.setUserCredentialNull()
        }
        if(CreatorOAuthUtil.getOAuthProvider() is AutomationOAuthProvider)
        {
            CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(applicationInstance)
        }
        return MobileUtilNew.getZohoUserObjectFromNetworkIfRequired(applicationInstance, ZOHOCreator.oAuthImplementationEnabled)
    }


    /**
     * isFromCache is inverted into the network flag, so true means sections are not fetched from
     * the server.
     */
    private suspend fun getSectionList(application: ZCApplication, isFromCache: Boolean) = ApplicationDashboardUtil.getSectionListForUser(getApplication(), application, !isFromCache)

    private fun enhanceToken(asyncProperties: AsyncProperties) {
        CreatorOAuthUtil.getOAuthProvider().enhanceToken(applicationInstance,object : CreatorOAuthProvider.OAuthTokenCallback{
            override fun onTokenFetchInitiated() {
                screenResource.postValue(Resource.loading(asyncProperties))
            }

            override fun onTokenFetchComplete(bundle: Bundle?) {
                screenResource.postValue(Resource.success("", asyncProperties))
                executeDoInBackCodeAndLaunchNextScreen(asyncProperties)
            }

            override fun onTokenFetchFailed(errorCode: OAuthErrorCode) {
                // An already-enhanced scope counts as success and continues into loading.
                if (errorCode == OAuthErrorCode.SCOPE_ALREADY_ENHANCED){
                    onTokenFetchComplete(null)
                }
                else {
                    // Other failures clear the loading state with a success resource, then post
                    // the error code for the screen to handle.
                    screenResource.postValue(Resource.success("", asyncProperties))
                    oAuthErrorCode.postValue(errorCode)
                }
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        mainThreadCoroutineScope.cancel()
    }

}
