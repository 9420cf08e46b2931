/*
 * Resolves font download URLs by style, reading from the local cache when it holds the font's
 * style data and otherwise asking the remote source. localDataSource may be null, and then every
 * call goes to the remote source. The map lookup only reads the cache or the remote source. The
 * full-map lookup also saves remote results into the cache and returns the cached copy.
 */
package com.zoho.creator.framework.repository

import com.zoho.creator.framework.model.ZCFontConfig
import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource
import com.zoho.creator.framework.repository.datasource.remote.FontsInfoRemoteDataSource

class FontInfoRepository(
    private val remoteDataSource: FontsInfoRemoteDataSource,
    private val localDataSource: FontsInfoLocalDataSource?
) {
    suspend fun getFontDownloadUrlForStyle(fontName: String, fontStyle: String): String? {
        val fontConfig = localDataSource?.getFontConfigFromCache(fontName)
        // The cache is used only when the font config is cached and its styles are available.
        // Otherwise the remote map is indexed by style, which gives null for a style it lacks.
        if (fontConfig != null && localDataSource?.isFontStylesAvailableInCache(fontConfig) == true) {
            return localDataSource!!.getFontDownloadUrl(fontName, fontStyle)
        } else {
            val fontStylesUrlHolder =
                remoteDataSource.getFontDownloadUrls(fontName)
            return fontStylesUrlHolder[fontStyle]
        }
    }

    suspend fun getFontDownloadUrls(fontConfig: ZCFontConfig): Map<String, String>? {
        if (localDataSource?.isFontStylesAvailableInCache(fontConfig) == true) {
            return localDataSource!!.getFontDownloadUrls(fontConfig.fontName)
        } else {
            val fontStylesUrlHolder =
                remoteDataSource.getFontDownloadUrls(fontConfig.fontName)
            // When localDataSource is null, the elvis operator returns the remote map unchanged.
            // Otherwise the saved URLs are read back from the cache, so callers get the cached
            // form.
            localDataSource?.saveFontDownloadUrls(fontConfig, fontStylesUrlHolder) ?: return fontStylesUrlHolder
            return localDataSource!!.getFontDownloadUrls(fontConfig.fontName)
        }
    }
}
