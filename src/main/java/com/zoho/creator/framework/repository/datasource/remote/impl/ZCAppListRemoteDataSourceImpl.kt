/*
 * Requests the application list for an optional workspace over the V2 API, parses it, and returns
 * a NetworkResponse timed from before the request. Success requires a parsed AppListInfo with a
 * non-null appList. Otherwise a ZCException tagged "Fetch application list" is raised, and like
 * any ZCException from the request or the parser, it is returned as a failure.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.repository.datasource.remote.ZCAppListRemoteDataSource
import com.zoho.creator.framework.utils.APIVersion
import com.zoho.creator.framework.utils.CreatorNetworkUtil
import com.zoho.creator.framework.utils.NetworkResponse
import com.zoho.creator.framework.utils.NetworkResponseParserUtil
import com.zoho.creator.framework.utils.ZOHOCreator

class ZCAppListRemoteDataSourceImpl : ZCAppListRemoteDataSource {
    override suspend fun getAppListInfo(zcWorkSpace: ZCWorkSpace?): NetworkResponse<AppListInfo> {
        val apiVersion = APIVersion.V2
        val startTime = System.currentTimeMillis()
        try {
            val response = CreatorNetworkUtil.getApplicationListResponse(
                zcWorkSpace,
                apiVersion
            )

            val appListInfo = NetworkResponseParserUtil.parseApplicationListResponse(
                zcWorkSpace,
                response
            )

            // The ?. check rejects both a null parse result and a missing list, while an empty but
            // non-null list still counts as success.
            if (appListInfo?.appList != null) {
                return NetworkResponse.success(appListInfo, response,startTime)
            } else {
                throw ZCException(
                    message = ZOHOCreator.resourceString.getString("an_error_has_occured"),
                    type = 2,
                    logMessage = ""
                ).apply {
                    setApiDetails("Fetch application list", null)
                }
            }

        } catch (exception: ZCException) {
            // Failures carry the same start time as successes, so the timing stays comparable
            // either way.
            return NetworkResponse.failure(exception,startTime)
        }
    }
}
