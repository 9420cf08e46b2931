/*
 * Room-backed cache for font metadata and per-style download URLs. Reads go straight to the fonts
 * DAO, and table rows are mapped back to ZCFontConfig. A save writes the font row first and then
 * its style rows.
 */
package com.zoho.creator.a.localstorage.impl

import com.zoho.creator.a.localstorage.impl.db.ZCDatabase
import com.zoho.creator.a.localstorage.impl.db.user.entities.FontsTable
import com.zoho.creator.a.localstorage.impl.db.utils.mapper.FontsTableMapper
import com.zoho.creator.framework.model.ZCFontConfig
import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource

class FontInfoLocalDataSourceImpl(private val database: ZCDatabase) : FontsInfoLocalDataSource {
    private val fontInfoDao = database.getFontsInfoDao()

    /**
     * The cache check matches on both the font name and the version, so a version change counts as
     * a cache miss.
     */
    override fun isFontStylesAvailableInCache(fontConfig: ZCFontConfig): Boolean {
        return fontInfoDao.isFontStylesAvailableInCache(
            fontConfig.fontName,
            fontConfig.fontVersion
        )
    }

    override fun getFontConfigFromCache(fontName: String): ZCFontConfig? {
        // A missing row gives null, and the mapper is not called.
        return fontInfoDao.getFontConfigInfo(fontName)?.let {
            FontsTableMapper.convertFontsTableInfo(it)
        }
    }

    override fun getFontDownloadUrl(fontName: String, style: String): String? {
        return fontInfoDao.getFontStyleDownloadUrl(fontName, style)
    }

    /**
     * Returns a map of style to URL for every cached style of the font.
     */
    override fun getFontDownloadUrls(fontName: String): Map<String, String>? {
        return fontInfoDao.getFontStyleDownloadUrl(fontName)
    }

    override fun saveFontDownloadUrls(fontConfig: ZCFontConfig, downloadUrls: HashMap<String, String>) {
        val fontsTableInfo: FontsTable = FontsTableMapper.convertFontsConfig(fontConfig)
        val fontStylesTableList = FontsTableMapper.convertFontStyleInfo(
            fontConfig, HashMap<String, String?>(downloadUrls)
        )
        // The font row is written before the style rows that belong to it.
        fontInfoDao.insertOrUpdate(fontsTableInfo)
        fontInfoDao.insertOrUpdateGeneric(fontStylesTableList)
    }
}
