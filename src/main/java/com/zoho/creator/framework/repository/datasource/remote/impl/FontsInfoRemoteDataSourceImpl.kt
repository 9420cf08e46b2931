/*
 * Fetches the download URLs for one font family's styles from the V2 API and returns them as a
 * map; the same API version is passed to both the request and the parser.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl

import com.zoho.creator.framework.repository.datasource.remote.FontsInfoRemoteDataSource
import com.zoho.creator.framework.utils.APIVersion
import com.zoho.creator.framework.utils.CreatorNetworkUtil
import com.zoho.creator.framework.utils.NetworkResponseParserUtil
import java.util.HashMap

class FontsInfoRemoteDataSourceImpl : FontsInfoRemoteDataSource {
    override suspend fun getFontDownloadUrls(fontFamily: String): HashMap<String, String> {
        val apiVersion = APIVersion.V2
        val response = CreatorNetworkUtil.getFontStylesResponse(apiVersion, fontFamily)
        // A null parse result becomes an empty map, so callers never receive null.
        return NetworkResponseParserUtil.parseFontStylesDownloadUrls(apiVersion, response) ?: HashMap()
    }
}
