/*
 * Holds the application, its loaded section list and a live data event for the splash screen. A
 * caller sets zcApp and then calls fetchRequiredInfo. That runs the loading in viewModelScope
 * through executeAsync, stores the sections, starts the theme font download when a font config
 * exists, and posts the outcome to requiredInfoFetchLiveData.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.sectionlist.FontDownloadManager
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.launch

public class ApplicationSplashViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Must be assigned before fetchRequiredInfo runs, because the async block reads it.
     */
    public lateinit var zcApp: ZCApplication

    /**
     * Stays null until a fetch reaches the assignment below, and each such fetch overwrites it.
     */
    public var sectionList: List<ZCSection>? = null

    public var isOfflineSectionListLoaded: Boolean = false
        private set

    public val requiredInfoFetchLiveData: MutableLiveData<ViewModelEvent<Boolean>> = MutableLiveData<ViewModelEvent<Boolean>>()

    // Loads the app's section list and posts whether it succeeded.
    public fun fetchRequiredInfo(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            val application = getApplication<Application>()
            val result = application.executeAsync(asyncProperties, null) {
                // The current network state is passed in at call time. An exception here skips the
                // font step and the true result.
                sectionList = ApplicationDashboardUtil.getSectionListForUser(
                    getApplication<Application>(),
                    zcApp,
                    ZCBaseUtil.isNetworkAvailable(getApplication<Application>())
                )
                // The theme's font is fetched once for its version, before the application's
                // screens show their texts; without it they keep the default font.
                zcApp.themeConfig?.fontConfig?.let {
                    try {
                        FontDownloadManager(application, it).startIfRequired()
                    } catch (e: ZCException) {
                        Log.e("Application Splash", "Exception in fetching the font ::: " + e.message)
                    }
                }
                true
            }
            // A null result from executeAsync is posted as false. postValue is used because it may
            // be called from a background thread.
            requiredInfoFetchLiveData.postValue(ViewModelEvent(result ?: false))
        }
    }
}
