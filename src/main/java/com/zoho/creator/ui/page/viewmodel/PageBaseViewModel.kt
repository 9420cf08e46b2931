/*
 * Holds the state that page view models share: an event stream carrying an open-URL holder with
 * sections fetched from another app, the page's component and a flag for finished initial loading.
 */
package com.zoho.creator.ui.page.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.OpenUrlValueHolder
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

open class PageBaseViewModel(applicationInstance: Application) : BaseViewModel(applicationInstance) {
    val otherAppSectionFetchEvent = MutableLiveData<ViewModelEvent<Pair<OpenUrlValueHolder, List<ZCSection>>>>()

    lateinit var zcComponent: ZCComponent

    var isInitialLoadingDone = false

    /**
     * Check this before reading zcComponent, since reading an unset lateinit property throws.
     */
    fun isComponentAvailable(): Boolean {
        return ::zcComponent.isInitialized
    }
}
