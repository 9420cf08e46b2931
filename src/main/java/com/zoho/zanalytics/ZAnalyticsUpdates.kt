/*
 * Asks the analytics service for the entries of two modules, in-app update and remote config.
 * fetch first gets a bearer token, then sends the device's API level, its language and the module
 * names along with the install's identifiers from the settings provider. ZRemoteConfig and
 * AppUpdateAlert each read their own module's entry from the result, and both call fetch from
 * coroutines on the IO dispatcher.
 */
package com.zoho.zanalytics

import android.os.Build
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.core.requestServiceToken
import network.ApiRequestFactory
import org.json.JSONObject
import zennonix.Zennonix
import java.util.Locale

/**
 * Fetches the module updates (app update, remote config) that the analytics service holds for
 * this app version.
 */
internal object ZAnalyticsUpdates {

    /**
     * The service's answer, keyed by module name, or null when it could not be fetched.
     */
    suspend fun fetch(): JSONObject? {
        if (!Zennonix.isInitialized()) return null
        // Without a token no request is made, and the caller gets the same null as for a failed
        // request.
        val token = requestServiceToken() ?: return null
        val settings = Zennonix.settingsProvider
        // languagecode uses the locale set on the module, else the device default, in
        // Locale.toString form such as en_US.
        val body = JSONObject()
            .put("apilevel", Build.VERSION.SDK_INT)
            .put("languagecode", (ZennonixModule.localeValue ?: Locale.getDefault()).toString())
            .put(
                "modules", org.json.JSONArray()
                    .put(ZennonixModule.ModuleType.IN_APP_UPDATE.moduleName)
                    .put(ZennonixModule.ModuleType.REMOTE_CONFIG.moduleName)
            )
        val response = Zennonix.services.send(
            false,
            ApiRequestFactory.buildGetUpdatesRequest(
                "Bearer $token", settings.mapId, settings.apiKey, settings.uuid, body.toString(),
                settings.portalId, settings.projectId, settings.frameworkId, settings.appVersionId, null
            )
        )
        return if (response.success) response.data else null
    }
}
