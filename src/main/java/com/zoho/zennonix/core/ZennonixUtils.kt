/*
 * Gathers device and app facts for the analytics code: clock time, the service address from
 * resources, battery level, network state and type, operator name, orientation, storage and memory
 * totals, and counters from the preference file. Each function reads fresh system or preference
 * state on every call and caches nothing. The preference readers use the same "zennonix_prefs"
 * file as the shared setup object and the settings class, so the file name and keys must stay in
 * step across them.
 */
package com.zoho.zennonix.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import app.root.RootDetector
import app.session2.Orientation
import com.zoho.bookings.a.R

fun getCurrentTimeMillis(): Long = System.currentTimeMillis()

/**
 * The analytics service's address, from the zennonix_base_url setting.
 */
fun getBaseUrl(context: Context): String = context.getString(R.string.zennonix_base_url)

/**
 * The private preference file of one module.
 */
fun getSecurePreferences(context: Context, name: String): SharedPreferences =
    context.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * Battery charge in percent, or -1 when the system gives no battery state.
 */
fun Context.getBatteryLevel(): Int {
    // A null receiver only reads the sticky battery broadcast and registers nothing; when there is
    // no sticky intent yet, there is no reading and -1 is returned.
    val status = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
    val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // Integer division turns the level into a percent: level 80 of scale 100 gives 80, and 45 of
    // scale 50 gives 90. A missing extra (-1) or a zero scale gives -1 instead of dividing by
    // zero.
    return if (level < 0 || scale <= 0) -1 else level * 100 / scale
}

fun Context.isNetworkConnected(): Boolean {
    // Without the connectivity service the device counts as offline.
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
    @Suppress("DEPRECATION")
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * 1 while a network is connected, 0 otherwise.
 */
fun Context.getConnectionStatus(): Int = if (isNetworkConnected()) 1 else 0

/**
 * "wifi", "mobile", "other" or "none".
 */
fun Context.getNetworkType(): String {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return "none"
    // No service, or no capabilities for the active network, both report "none".
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
    return when {
        // Wi-Fi is tested first, so a network that carries both Wi-Fi and cellular transports
        // reports "wifi".
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
        else -> "other"
    }
}

/**
 * Gives an empty string when the telephony service or the operator name is absent.
 */
fun Context.getNetworkOperator(): String =
    (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName.orEmpty()

fun Context.getOrientation(): Orientation = Orientation.from(resources.configuration)

/**
 * The stored count of failed sync attempts.
 */
fun Context.getRetryCount(): Int =
    getSharedPreferences("zennonix_prefs", Context.MODE_PRIVATE).getInt("retry_count", 0)

/**
 * The stored sync interval in minutes, 0 when none was set.
 */
fun Context.getSyncInterval(): Int =
    getSharedPreferences("zennonix_prefs", Context.MODE_PRIVATE).getInt("sync_interval", 0)

/**
 * Total internal storage in bytes.
 */
fun getTotalStorage(): String {
    val stat = StatFs(Environment.getDataDirectory().path)
    // Block count times block size gives the bytes of the data partition, returned as a decimal
    // string rather than a number.
    return (stat.blockCountLong * stat.blockSizeLong).toString()
}

/**
 * Total RAM in megabytes.
 */
fun getTotalMemory(context: Context): String {
    val info = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
    // totalMem is in bytes and the division truncates: 3,900,000,000 bytes gives "3719".
    return (info.totalMem / (1024 * 1024)).toString()
}

/**
 * False on a rooted device.
 */
fun checkDevice(): Boolean = !RootDetector.isRooted
