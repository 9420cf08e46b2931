/*
 * Sends the install's identifiers, with its uuid in the body, to get a token;
 * ZAnalyticsUpdates.fetch and StatsSyncWorker.syncNow request a fresh one each time, since none is
 * kept.
 */
package com.zoho.zennonix.core

import network.ApiRequestFactory
import org.json.JSONObject
import zennonix.Zennonix

/**
 * Asks the analytics service for a bearer token for this install; null when it refused or could
 * not be reached.
 */
internal suspend fun requestServiceToken(): String? {
    val settings = Zennonix.settingsProvider
    val response = Zennonix.services.send(
        false,
        ApiRequestFactory.buildBearerTokenRequest(
            settings.mapId, settings.apiKey, settings.uuid,
            JSONObject().put("uuid", settings.uuid).toString(),
            settings.portalId, settings.projectId, settings.frameworkId, settings.appVersionId
        )
    )
    // An absent or empty token field counts the same as a refused request.
    return if (response.success) response.data.optString("token").takeIf { it.isNotEmpty() } else null
}
