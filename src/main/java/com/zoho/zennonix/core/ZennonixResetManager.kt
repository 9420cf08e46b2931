/*
 * Clears stored state in two ways. reset() empties three tables in one transaction.
 * resetIfDcSwitched() wipes this preferences file and every module's file, restores the two saved
 * identifiers, records getAppKey under base_dc, then clears all tables. Both run on the IO
 * dispatcher and send database work through runWithRetry.
 */
package com.zoho.zennonix.core

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import app.storage.ZennonixDBWrapper
import app.storage.ZennonixResetter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppticsLogger

class ZennonixResetManager(private val context: Context, private val dbWrapper: ZennonixDBWrapper, private val preferences: SharedPreferences) : ZennonixResetter {
	override suspend fun reset() {
		withContext(Dispatchers.IO) {
			runWithRetry(dbWrapper) {
				// The three deletes share one transaction, so the tables are emptied together or
				// not at all.
				it.withTransaction {
					it.deviceInfoDao.deleteAll()
					it.pnStatsDao.deleteAll()
					it.engagementStatsDao.deleteAll()
				}
			}
			AppticsLogger.log("ResetZennonix: Reset completed")
		}
	}

	override suspend fun resetIfDcSwitched() {
		AppticsLogger.log("ResetZennonix: resetIfDCSwitched called")
		withContext(Dispatchers.IO) {
			AppticsLogger.log("ResetZennonix: Call to reset")
			// The device identifiers survive the reset and are written back after clearing.
			val randomId = preferences.getString("randomId", null)
			val key = preferences.getString("key", null)
			// This must follow the two reads above, because it clears the same preferences file.
			clearPreferences()
			val editor = preferences.edit()
			randomId?.let{
				editor.putString("randomId", it)
			}
			key?.let{
				editor.putString("key", it)
			}
			editor.putString("base_dc", getAppKey(context))
			// apply updates the in-memory values at once and writes to disk in the background.
			editor.apply()
			runWithRetry(dbWrapper) {
				it.clearAllTables()
			}
			AppticsLogger.log("ResetZennonix: Reset done")
		}
	}

	suspend fun clearPreferences() {
		withContext(Dispatchers.IO) {
			val editor = preferences.edit()
			editor.clear()
			editor.apply()
			// Each module's own preferences file is cleared too, not only the one passed to this
			// class.
			ZennonixModule.ZennonixSettings.modules.forEach {
				val editor = it.sharedPreferences.edit()
				editor.clear()
				editor.apply()
			}
		}
	}
}
