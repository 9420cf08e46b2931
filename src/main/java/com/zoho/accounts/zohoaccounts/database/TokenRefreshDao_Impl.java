/*
 * Keeps the Room database it is given for TokenRefreshDao; it defines no queries, and
 * getRequiredConverters returns an empty list.
 */
package com.zoho.accounts.zohoaccounts.database;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class TokenRefreshDao_Impl implements TokenRefreshDao {
  private final RoomDatabase __db;

  public TokenRefreshDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
