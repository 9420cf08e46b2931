/*
 * Static helpers for the accounts code: error codes from server strings or exceptions, the
 * device-id header, version lookups, preference access and launch-sync bookkeeping, where
 * setLaunchSyncStatus writes the status that isLaunchSyncNeeded reads back together with the
 * per-user stored app version.
 */
package com.zoho.accounts.zohoaccounts

import android.content.Context
import android.os.Looper
import android.os.NetworkOnMainThreadException
import java.io.IOException

/**
 * Error mapping, request headers, app version and the library's stored preferences.
 */
object Util {

    @JvmStatic
    fun getNoUserErrorCode(reason: String): IAMErrorCodes {
        val errorCode = IAMErrorCodes.no_user
        // The reason travels as a Throwable on the returned code's trace.
        errorCode.trace = Throwable(reason)
        return errorCode
    }

    /**
     * Maps a server "error" value to its code; an unknown value is a general_error.
     */
    @JvmStatic
    fun getErrorCode(error: String?): IAMErrorCodes {
        // Matching is exact on getName, so a null or differently cased value gives general_error.
        return IAMErrorCodes.values().firstOrNull { it.getName() == error } ?: IAMErrorCodes.general_error
    }

    @JvmStatic
    fun getErrorCode(e: Exception): IAMErrorCodes {
        val errorCode = when (e) {
            is NetworkOnMainThreadException -> IAMErrorCodes.main_thread_exception
            is IOException -> IAMErrorCodes.NETWORK_ERROR
            else -> IAMErrorCodes.general_error
        }
        // The exception itself becomes the trace, so its cause stays with the code.
        errorCode.trace = e
        return errorCode
    }

    /**
     * Headers sent with every accounts request: the device id once the server has given one.
     */
    @JvmStatic
    fun getHeaderParam(context: Context): HashMap<String, String> {
        val headers = HashMap<String, String>()
        // Without a stored device id the map is empty, not null.
        DeviceIDHelper.getDeviceId(context)?.let { headers["X-Device-Id"] = it }
        return headers
    }

    @JvmStatic
    fun getAppVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            // Any failure, such as the package lookup failing, yields 0.
            0
        }
    }

    /**
     * A missing key reads as an empty string.
     */
    @JvmStatic
    fun getFromStoredPref(context: Context, key: String): String = PreferenceStore.getString(context, key) ?: ""

    @JvmStatic
    fun removeFromStoredPref(context: Context, key: String) {
        // The key is cleared from both the plain preferences and SecureStore, whichever held it.
        PreferenceStore.removeKey(context, key)
        SecureStore(context).remove(key)
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun getAppVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * A launch sync is due when the last one failed or ran under another app version.
     */
    @JvmStatic
    fun isLaunchSyncNeeded(context: Context?, zuid: String): Boolean =
        PreferenceStore.getInt(context, "launch_sync_status") != 0 ||
                PreferenceStore.getString(context, zuid + "_app_version") != getAppVersion(context!!)

    /**
     * The token is not used; status 0 is what isLaunchSyncNeeded treats as done, and any other
     * value makes the next check ask for a sync.
     */
    @JvmStatic
    fun setLaunchSyncStatus(context: Context, token: AuthResult, status: Int) =
        PreferenceStore.putInt(context, "launch_sync_status", status)

    /**
     * A day since the launch sync window started; -1 means no window is open.
     */
    @JvmStatic
    fun hasLaunchSyncIntervalPassed(startTime: Long): Boolean =
        startTime != -1L && System.currentTimeMillis() - startTime >= 24 * 60 * 60 * 1000L
}
