/*
 * Uploads stored analytics rows as a WorkManager job. doWork runs syncNow, which returns at once
 * when every table is empty, gets one bearer token for the whole run, then for each table sends up
 * to fifty of its oldest rows in one request. Events go to the engagement endpoint, and crashes
 * and non-fatals to the exception endpoint as fatal or nonfatal. Accepted rows are deleted, while
 * refused ones stay and have their failure counter and attempt times updated.
 */
package com.zoho.zennonix.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import network.ApiRequestFactory
import network.ApiResponse
import org.json.JSONArray
import org.json.JSONObject
import zennonix.Zennonix

/**
 * Sends the stored events, non-fatals and crashes to the analytics service and deletes what it
 * accepted. A failed send keeps the rows and asks WorkManager to retry.
 */
class StatsSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * retry lets WorkManager run the worker again later, and the rows still stored are sent then.
     */
    override suspend fun doWork(): Result = if (syncNow()) Result.success() else Result.retry()

    companion object {

        /**
         * Returns true when nothing is left unsent.
         */
        internal suspend fun syncNow(): Boolean {
            val db = Zennonix.storageProvider
            val settings = Zennonix.settingsProvider
            val service = Zennonix.services
            // With an empty store no token is asked for, nothing goes over the network, and the
            // work counts as done.
            if (ZennonixDB.Table.values().all { db.count(it) == 0 }) return true

            // Without a token nothing is sent and the rows stay untouched, with no failed attempt
            // counted.
            val auth = "Bearer " + (requestServiceToken() ?: return false)

            var allSent = true
            for (table in ZennonixDB.Table.values()) {
                // Takes the table's default batch of up to 50 rows, oldest first.
                val rows = db.rows(table)
                if (rows.isEmpty()) continue
                // Each row's stored JSON is parsed back, and the rows are sent together as one
                // array.
                val details = JSONArray().apply { rows.forEach { put(JSONObject(it.json)) } }
                val request = if (table == ZennonixDB.Table.ENGAGEMENT) {
                    ApiRequestFactory.buildEngagementAddRequest(
                        authToken = auth, mapid = settings.mapId, apid = settings.apiKey,
                        anonDeviceId = settings.uuid,
                        requestBody = JSONObject().put("events", details).toString(),
                        portalId = settings.portalId, projectID = settings.projectId,
                        frameworkId = settings.frameworkId, appVersionId = settings.appVersionId
                    )
                } else {
                    ApiRequestFactory.buildExceptionRequest(
                        exceptionType = if (table == ZennonixDB.Table.CRASH) "fatal" else "nonfatal",
                        authToken = auth, mapid = settings.mapId, apid = settings.apiKey,
                        identifier = settings.uuid, anonDeviceId = settings.uuid,
                        requestBody = JSONObject().put("exceptiondetails", details).toString(),
                        portalId = settings.portalId, projectID = settings.projectId,
                        frameworkId = settings.frameworkId, appVersionId = settings.appVersionId
                    )
                }
                // A failure in one table doesn't stop the others; allSent carries it into the
                // result.
                val response: ApiResponse = service.send(false, request)
                val ids = rows.map { it.rowId }
                if (response.success) {
                    // Only the ids that were read are deleted, so rows added while the request was
                    // in flight stay for the next run.
                    db.delete(table, ids)
                } else {
                    db.markSyncFailed(table, ids, getCurrentTimeMillis())
                    allSent = false
                }
            }
            return allSent
        }
    }
}
