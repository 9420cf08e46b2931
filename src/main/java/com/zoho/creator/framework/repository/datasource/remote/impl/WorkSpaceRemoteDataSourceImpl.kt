/*
 * Requests the workspace list from the URL pair built by ZCURLNew.getWorkSpaceListURLV2, parses
 * the JSON text into WorkSpaceInfo, and returns it as a NetworkResponse stamped with the start
 * time. An empty body and any ZCException are both returned as failures instead of being thrown.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.repository.datasource.remote.WorkSpaceRemoteDataSource
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.NetworkResponse
import com.zoho.creator.framework.utils.ZCURLNew
import com.zoho.creator.framework.utils.ZOHOCreator

class WorkSpaceRemoteDataSourceImpl : WorkSpaceRemoteDataSource {
    override suspend fun getWorkSpaceInfo(): NetworkResponse<WorkSpaceInfo> {
        val urlPair = ZCURLNew.getWorkSpaceListURLV2()
        val startTime = System.currentTimeMillis()
        try {
            val response = NetworkUtil.postURLUsingGETMethod(
                urlPair,
                ""
            )

            // This is checked before parsing, so an empty body becomes a failure with a log
            // message rather than reaching the JSON parser.
            if (response.isEmpty()) {
                throw ZCException(
                    message = ZOHOCreator.resourceString.getString("an_error_has_occured"),
                    type = 2,
                    logMessage = "Response is empty" // No I18N
                )
            }

            val workSpaceInfo = JSONParserNew.parseWorkSpaceListV2(response)
            // The raw response string is kept alongside the parsed model.
            return NetworkResponse.success(workSpaceInfo, response, startTime)
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }
}
