/*
 * Loads user details over the V2 API, parses them into a ZOHOUser and wraps the outcome in a
 * NetworkResponse carrying the request start time. The user is parsed first, and only then is the
 * raw response turned into a string for the success result. A ZCException from the request or the
 * parser, or one raised here when no user is parsed, is returned as a failure rather than thrown.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.repository.datasource.remote.UserRemoteDataSource
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.APIVersion
import com.zoho.creator.framework.utils.CreatorNetworkUtil
import com.zoho.creator.framework.utils.NetworkResponse
import com.zoho.creator.framework.utils.NetworkResponseParserUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import org.w3c.dom.Document

class UserRemoteDataSourceImpl : UserRemoteDataSource {
    override suspend fun getZohoUser(): NetworkResponse<ZOHOUser> {
        val apiVersion = APIVersion.V2
        // This is taken before the request, so the timing covers both the network call and the
        // parsing.
        val startTime = System.currentTimeMillis()
        try {
            val response = CreatorNetworkUtil.getUserDetailsResponse(apiVersion)

            val zohoUser = NetworkResponseParserUtil.parseUserDetailsResponse(
                apiVersion,
                response,
                true
            )

            if (zohoUser != null) {
                // The string form can be null for an unrecognised response type or a Document
                // without a response/result pair, but success is still returned with that null
                // body.
                val stringResponse = validateResponseAndGetAsString(response)
                return NetworkResponse.success(zohoUser, stringResponse, startTime)
            } else {
                // A null parse result is turned into a failure by the catch below, tagged with API
                // details that name the call.
                throw ZCException(
                    message = ZOHOCreator.resourceString.getString("an_error_has_occured"),
                    type = 2,
                    logMessage = ""
                ).apply {
                    setApiDetails("Fetch Zoho User", null)
                }
            }
        } catch (exp: ZCException) {
            return NetworkResponse.failure(exp,startTime)
        }
    }

    /**
     * This only returns text for a String or a Document whose top-level response node has a direct
     * result child. Any other value, including null, yields null.
     */
    private fun validateResponseAndGetAsString(response: Any?): String? {
        return when (response) {
            is String -> {
                response
            }
            is Document -> {
                val nodeListLength =  response.childNodes.length
                var isValidDocResponse = false

                // Only direct children are checked, so a result nested deeper or outside a
                // response node does not count.
                main_loop@for (index in 0 until  nodeListLength) {
                    val item = response.childNodes.item(index)
                    if (item.nodeName == "response") {
                        val itemChildLength = item.childNodes.length
                        for (i in 0 until itemChildLength) {
                            val node = item.childNodes.item(i)
                            if (node.nodeName == "result") {
                               isValidDocResponse = true
                                // The labelled break exits both loops at the first match. For
                                // example, <response><result/></response> sets the flag while
                                // scanning the first child.
                                break@main_loop
                            }
                        }
                    }
                }

                if (isValidDocResponse) {
                    ZOHOCreator.convertDocumentToString(response)
                } else {
                    null
                }
            }
            else -> null
        }
    }
}
