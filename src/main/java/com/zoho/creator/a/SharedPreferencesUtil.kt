/*
 * Opens private SharedPreferences by name, and gives the names in USER_PREF_LIST a separate file
 * per user once userZuid is set.
 */
package com.zoho.creator.a

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesUtil {

    /**
     * Read once, when the object is first used.
     */
    private val context = ZCreatorApplication.delegate

    /**
     * While this is null, every name maps to its unsuffixed shared file.
     */
    private var userZuid: String? = null

    private val USER_PREF_LIST = arrayListOf(
        "LoginPreferences", "FileDownloadService", "TranslationPrefs", "Translation"
    )

    private fun isUserBasedSharedPreference(prefName: String): Boolean {
        return if (userZuid != null) {
            USER_PREF_LIST.contains(prefName)
        } else {
            false
        }
    }

    fun getSharedPreferencesObj(sharedPrefName: String): SharedPreferences {
        var fileName = sharedPrefName
        if (isUserBasedSharedPreference(sharedPrefName)) {
            // For example, "LoginPreferences" with userZuid "42" opens the file
            // "LoginPreferences__42".
            fileName = "${sharedPrefName}__$userZuid"
        }
        return context.getSharedPreferences(
            fileName, Context.MODE_PRIVATE
        )
    }
}
