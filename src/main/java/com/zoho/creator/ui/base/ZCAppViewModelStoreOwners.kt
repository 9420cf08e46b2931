/*
 * Keeps one ViewModelStoreOwner per application key so that application-scoped view models are
 * shared across screens. of() builds a key from the app and the guest flag, then reuses the stored
 * owner or creates one. It returns a ViewModelProvider over that owner. The map lives as long as
 * the process, and only the admin replacement path ever removes an entry.
 */
package com.zoho.creator.ui.base

import android.app.Application
import android.content.Context

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.zoho.creator.framework.model.ZCApplication

import java.util.HashMap

object ZCAppViewModelStoreOwners {
    private val viewModelStoreMap = HashMap<String, ViewModelStoreOwner>()

    fun of(context: Context, zcApp: ZCApplication, isAdmin: Boolean = false): ViewModelProvider =
            of(context, zcApp, isAdmin, false)

    fun of(context: Context, zcApp: ZCApplication, isAdmin: Boolean, isPortalGuestUser: Boolean): ViewModelProvider {
        val key = getKey(zcApp, isPortalGuestUser)
        // The cast holds because every value put into the map is a ZCAppViewModelStoreOwner
        // created just below.
        var appViewModelStoreOwner = viewModelStoreMap.get(key) as ZCAppViewModelStoreOwner?
        if (isAdmin && appViewModelStoreOwner != null && zcApp != appViewModelStoreOwner.zcApp) {
            val viewModelStore = viewModelStoreMap.remove(key)
            viewModelStore?.viewModelStore?.clear()
            appViewModelStoreOwner = null
        }
        if (appViewModelStoreOwner == null) {
            appViewModelStoreOwner = ZCAppViewModelStoreOwner(context.applicationContext as Application, zcApp)
            viewModelStoreMap.put(key, appViewModelStoreOwner)
        }
        return ViewModelProvider(appViewModelStoreOwner)
    }

    private fun getKey(application: ZCApplication, isPortalGuestUser: Boolean = false): String {
        // Guest keys add the demo user id, or KEY_ADMIN when there is none. For example, owner o,
        // link app and environment E give o@zc_sep@app@zc_sep@E as the key.
        return if (isPortalGuestUser) "${application.appOwner}@zc_sep@${application.appLinkName}@zc_sep@${application.currentEnvironment.name}@zc_sep@${application.currentDemoUser?.id ?: "KEY_ADMIN"}"
        else "${application.appOwner}@zc_sep@${application.appLinkName}@zc_sep@${application.currentEnvironment.name}"
    }
}
