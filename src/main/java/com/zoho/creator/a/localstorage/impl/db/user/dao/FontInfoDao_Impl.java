/*
 * Caches font metadata and per-style download links in two tables through Room. The fonts table
 * holds a version and a custom-font flag per name. The font_styles table holds a download URL per
 * font name and style. Four adapters built in the constructor handle writes, and each is wrapped
 * by a public method in its own transaction. The read methods each run one bound query and map the
 * cursor by hand. Cached styles count as present only while the matching fonts row has the
 * expected version, which ties the two tables together.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zoho.creator.a.localstorage.impl.db.user.entities.FontStylesTable;
import com.zoho.creator.a.localstorage.impl.db.user.entities.FontsTable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FontInfoDao_Impl extends FontInfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FontsTable> __insertionAdapterOfFontsTable;

  private final EntityInsertionAdapter<FontStylesTable> __insertionAdapterOfFontStylesTable;

  private final EntityDeletionOrUpdateAdapter<FontsTable> __updateAdapterOfFontsTable;

  private final EntityDeletionOrUpdateAdapter<FontStylesTable> __updateAdapterOfFontStylesTable;

  public FontInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFontsTable = new EntityInsertionAdapter<FontsTable>(__db) {
      @Override
      public String createQuery() {
        // When the name clashes with an existing row, OR IGNORE keeps the old version and flag. A
        // new version for a known font therefore only lands through update.
        return "INSERT OR IGNORE INTO `fonts` (`font_name`,`font_version`,`is_custom_font`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FontsTable value) {
        if (value.getFontName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFontName());
        }
        if (value.getFontVersion() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFontVersion());
        }
        final int _tmp;
        // SQLite has no boolean column type, so the flag is stored as 1 or 0 and read back as
        // nonzero-means-true in getFontConfigInfo.
        _tmp = value.isCustomFont() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__insertionAdapterOfFontStylesTable = new EntityInsertionAdapter<FontStylesTable>(__db) {
      @Override
      public String createQuery() {
        // Unlike fonts, styles use OR REPLACE: inserting a duplicate font_name plus style replaces
        // the existing row instead of being skipped.
        return "INSERT OR REPLACE INTO `font_styles` (`font_name`,`style`,`download_url`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FontStylesTable value) {
        if (value.getFontName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFontName());
        }
        if (value.getStyle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStyle());
        }
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDownloadUrl());
        }
      }
    };
    this.__updateAdapterOfFontsTable = new EntityDeletionOrUpdateAdapter<FontsTable>(__db) {
      @Override
      public String createQuery() {
        // Font name is bound both as SET value and WHERE key from the same object. An update
        // therefore rewrites version and flag but never renames the font, and an unknown name
        // changes nothing.
        return "UPDATE OR ABORT `fonts` SET `font_name` = ?,`font_version` = ?,`is_custom_font` = ? WHERE `font_name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FontsTable value) {
        if (value.getFontName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFontName());
        }
        if (value.getFontVersion() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFontVersion());
        }
        final int _tmp;
        _tmp = value.isCustomFont() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getFontName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFontName());
        }
      }
    };
    this.__updateAdapterOfFontStylesTable = new EntityDeletionOrUpdateAdapter<FontStylesTable>(__db) {
      @Override
      public String createQuery() {
        // Because font name and style in WHERE come from the same object as the SET values, only
        // download_url can actually change.
        return "UPDATE OR ABORT `font_styles` SET `font_name` = ?,`style` = ?,`download_url` = ? WHERE `font_name` = ? AND `style` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FontStylesTable value) {
        if (value.getFontName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFontName());
        }
        if (value.getStyle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStyle());
        }
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDownloadUrl());
        }
        // Parameters 4 and 5 repeat the key columns in the order the WHERE clause lists them.
        if (value.getFontName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFontName());
        }
        if (value.getStyle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStyle());
        }
      }
    };
  }

  @Override
  public long insert(final FontsTable fontTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns -1 when OR IGNORE skipped the row, otherwise the new row id.
      final long _result = __insertionAdapterOfFontsTable.insertAndReturnId(fontTable);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertFontStyles(final FontStylesTable fontStylesTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR REPLACE, SQLite deletes the clashing row and inserts a new one, so the returned id
      // is that of the replacing row.
      final long _result = __insertionAdapterOfFontStylesTable.insertAndReturnId(fontStylesTable);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final FontsTable fontTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // No row with this font name means zero rows change, without any error.
      __updateAdapterOfFontsTable.handle(fontTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFontStyles(final FontStylesTable fontStylesTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFontStylesTable.handle(fontStylesTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final List<? extends FontsTable> list) {
    __db.beginTransaction();
    try {
      // The inherited logic runs inside this transaction, so every statement it issues for the
      // list commits or rolls back together.
      super.insertOrUpdate(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final FontsTable row) {
    __db.beginTransaction();
    try {
      super.insertOrUpdate(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public boolean isFontStylesAvailableInCache(final String fontName, final String fontVersion) {
    // The count(...) > 0 expression yields 1 or 0. Being an aggregate, it returns one row even
    // when nothing matches, so the else branch below is only a fallback. The join also requires
    // the fonts row to carry the given version: with styles cached for font A at version 2, asking
    // for version 3 gives false. A null name or version binds NULL, never compares equal, and also
    // gives false.
    final String _sql = "SELECT count(font_styles.font_name) > 0 as isExists FROM font_styles INNER JOIN fonts ON fonts.font_name=font_styles.font_name  WHERE fonts.font_name=? AND fonts.font_version=?  limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fontName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fontName);
    }
    _argIndex = 2;
    if (fontVersion == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fontVersion);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        // Column 0 is the isExists value, and any nonzero value counts as true.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FontsTable getFontConfigInfo(final String fontName) {
    // An unknown or null name yields no row, and the method returns null.
    final String _sql = "SELECT * FROM fonts WHERE font_name=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fontName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fontName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFontName = CursorUtil.getColumnIndexOrThrow(_cursor, "font_name");
      final int _cursorIndexOfFontVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "font_version");
      final int _cursorIndexOfIsCustomFont = CursorUtil.getColumnIndexOrThrow(_cursor, "is_custom_font");
      final FontsTable _result;
      // Only the first row is mapped. The stored 1 or 0 flag becomes a boolean below.
      if (_cursor.moveToFirst()) {
        final String _tmpFontName;
        if (_cursor.isNull(_cursorIndexOfFontName)) {
          _tmpFontName = null;
        } else {
          _tmpFontName = _cursor.getString(_cursorIndexOfFontName);
        }
        final String _tmpFontVersion;
        if (_cursor.isNull(_cursorIndexOfFontVersion)) {
          _tmpFontVersion = null;
        } else {
          _tmpFontVersion = _cursor.getString(_cursorIndexOfFontVersion);
        }
        final boolean _tmpIsCustomFont;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCustomFont);
        _tmpIsCustomFont = _tmp != 0;
        _result = new FontsTable(_tmpFontName,_tmpFontVersion,_tmpIsCustomFont);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even on error. The released query object goes back to Room's pool and must not be
      // reused here.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getFontStyleDownloadUrl(final String fontName, final String style) {
    // A missing row and a row whose download_url is NULL both return null, so callers cannot tell
    // these cases apart.
    final String _sql = "SELECT download_url FROM font_styles WHERE font_name=? AND style=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fontName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fontName);
    }
    _argIndex = 2;
    if (style == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, style);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Map<String, String> getFontStyleDownloadUrl(final String fontName) {
    // Maps every style of the font to its URL. An unknown or null name yields an empty map, never
    // null.
    final String _sql = "SELECT style, download_url FROM font_styles WHERE font_name=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fontName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fontName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "style");
      final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
      // LinkedHashMap keeps the cursor's row order for iteration. A NULL style becomes a null key,
      // which this map accepts.
      final Map<String, String> _result = new LinkedHashMap<String, String>();
      while(_cursor.moveToNext()) {
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfStyle)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfStyle);
        }
        // A NULL URL is put unconditionally, overwriting any earlier URL for that style, while a
        // non-null URL is kept only if the style is not yet present. For rows (bold, u1) then
        // (bold, NULL), bold maps to null. For rows (bold, NULL) then (bold, u2), bold stays null
        // because the key already exists.
        if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
          _result.put(_tmpKey, null);
          continue;
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfDownloadUrl);
        }
        if (!_result.containsKey(_tmpKey)) {
          _result.put(_tmpKey, _tmpValue);
        }
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
