/*
 * Maps font settings between the ZCFontConfig model and database rows: one FontsTable row per
 * config, plus one FontStylesTable row for each recognised style key, each style row carrying the
 * font's name.
 */
package com.zoho.creator.a.localstorage.impl.db.utils.mapper

import com.zoho.creator.a.localstorage.impl.db.user.entities.FontStylesTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.FontsTable
import com.zoho.creator.framework.model.ZCFontConfig
import java.util.HashMap

internal object FontsTableMapper {

    /**
     * Only these style keys are written; matching is exact and case-sensitive, so a key such as
     * "bold" is skipped.
     */
    private val dbKeySupportedList = arrayOf(
        "Regular",
        "Light",
        "SemiBold",
        "Bold"
    )

    fun convertFontsTableInfo(fontsTable: FontsTable): ZCFontConfig {
        return ZCFontConfig(fontsTable.fontName, fontsTable.fontVersion, fontsTable.isCustomFont)
    }

    fun convertFontsConfig(fontConfig: ZCFontConfig): FontsTable {
        return FontsTable(fontConfig.fontName, fontConfig.fontVersion, fontConfig.isCustomFont)
    }

    fun convertFontStyleInfo(
        fontConfig: ZCFontConfig,
        styles: HashMap<String, String?>
    ): List<FontStylesTable> {
        val fontName = fontConfig.fontName;
        val stylesList = mutableListOf<FontStylesTable>()

        // Rows follow the HashMap's iteration order, and an entry whose value is null is still
        // stored.
        styles.entries.forEach { entry ->
            if (dbKeySupportedList.contains(entry.key)) {
                val fontStyleTable = FontStylesTable(fontName, entry.key, entry.value)
                stylesList.add(fontStyleTable)
            }
        }
        return stylesList
    }


}
