/*
 * Fetches, by suspending, a map of download URLs for one font family.
 */
package com.zoho.creator.framework.repository.datasource.remote

interface FontsInfoRemoteDataSource {
    suspend fun getFontDownloadUrls(fontFamily:String):HashMap<String,String>
}
