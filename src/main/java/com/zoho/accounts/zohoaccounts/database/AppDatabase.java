/*
 * Abstract Room database exposing one accessor each for the AppUserDao, TokenDao, MicsDao and
 * TokenRefreshDao data access objects.
 */
package com.zoho.accounts.zohoaccounts.database;

import androidx.room.RoomDatabase;

import app.user.db.AppUserDao;

public abstract class AppDatabase extends RoomDatabase {
	public abstract AppUserDao getUserDao();
	public abstract TokenDao getTokenDao();
	public abstract MicsDao getMicsDao();
	public abstract TokenRefreshDao getTokenRefreshDao();

}
