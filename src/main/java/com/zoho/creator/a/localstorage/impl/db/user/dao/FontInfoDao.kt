/*
 * Caches font records and their per-style download URLs. Fonts rows go through the inherited
 * BaseDao operations and a lookup by name; font_styles rows go through insertFontStyles and
 * updateFontStyles. The GenericDaoOperation hooks route FontStylesTable objects to those two
 * methods and ignore any other type.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.zoho.creator.a.localstorage.impl.db.user.entities.FontStylesTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.FontsTable
import com.zoho.creator.a.localstorage.impl.db.utils.BaseDao
import com.zoho.creator.a.localstorage.impl.db.utils.GenericDaoOperation

@Dao
abstract class FontInfoDao : BaseDao<FontsTable>(), GenericDaoOperation {

    @Query("SELECT * FROM fonts Where font_name = :fontName")
    abstract fun getFontConfigInfo(fontName: String): FontsTable?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertFontStyles(fontStyles: FontStylesTable): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateFontStyles(fontStyles: FontStylesTable)

    /**
     * Returns null when no style row matches both fontName and fontStyle.
     */
    @Query("Select style_download_url from font_styles Where font_name = :fontName AND style_name = :fontStyle")
    abstract fun getFontStyleDownloadUrl(fontName: String, fontStyle: String): String?

    @Query("SELECT style_name, style_download_url from font_styles Where font_name = :fontName")
    abstract fun getFontStyleDownloadUrl(fontName: String): Map<String, String>

    @Query("SELECT style_name from font_styles Where font_name = :fontName AND style_name = :fontStyle")
    abstract fun isFontStylesAvailableInCache(fontName: String, fontStyle: String): Boolean

    override fun <TG> insertOrUpdateGeneric(list: List<TG>) {
        super.insertOrUpdateGeneric(list)
    }

    /**
     * Returns -1 without writing anything for an object that is not a FontStylesTable; otherwise
     * it returns the row id from the REPLACE insert.
     */
    override fun <TG> insertGeneric(o: TG): Long {
        if (o is FontStylesTable) {
            return insertFontStyles(o)
        }
        return -1
    }

    /**
     * Objects of any other type are dropped silently, whereas WorkSpaceDao throws for them.
     */
    override fun <TG> updateGeneric(o: TG) {
        if (o is FontStylesTable) {
            updateFontStyles(o)
        }
    }
}
