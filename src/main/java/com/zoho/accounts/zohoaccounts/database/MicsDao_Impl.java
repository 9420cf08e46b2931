/*
 * Holds the given Room database for MicsDao; it runs no queries, and getRequiredConverters reports
 * none.
 */
package com.zoho.accounts.zohoaccounts.database;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class MicsDao_Impl implements MicsDao {
  private final RoomDatabase __db;

  public MicsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
