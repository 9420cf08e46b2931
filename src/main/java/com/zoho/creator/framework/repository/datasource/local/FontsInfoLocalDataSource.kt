/*
 * Declares the local font cache: a font config is found by family, and per-style download URLs are
 * saved per config and read back as a map or one style at a time.
 */
package com.zoho.creator.framework.repository.datasource.local

import com.zoho.creator.framework.model.ZCFontConfig

interface FontsInfoLocalDataSource {

    fun getFontConfigFromCache(fontFamily: String): ZCFontConfig?

    fun isFontStylesAvailableInCache(fontConfig: ZCFontConfig): Boolean

    fun getFontDownloadUrls(fontFamily: String): Map<String, String>?

    fun saveFontDownloadUrls(fontConfig: ZCFontConfig, fontDownloadUrls: HashMap<String, String>)

    fun getFontDownloadUrl(fontFamily: String, fontStyle: String): String?
}
