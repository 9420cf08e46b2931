/*
 * Extends the application dashboard view model with a setup-completed flag that is set from the
 * section-list fetch hook.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData

/**
 * The section list of a work app, which shows its sections only once the admin has finished the
 * app's setup.
 */
class WorkAppDashboardViewModel(application: Application) : ApplicationDashboardViewModel(application) {

    val workAppSetupCompleted = MutableLiveData<Boolean>()

    /**
     * postValue is used rather than the setter because it works from whatever thread this suspend
     * hook runs on.
     */
    override suspend fun interceptSectionListFetch(): Boolean {
        workAppSetupCompleted.postValue(true)
        return false
    }
}
