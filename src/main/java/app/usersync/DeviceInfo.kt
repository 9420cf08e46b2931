package app.usersync

import android.os.Build

/**
 * The device as the debug endpoints name it.
 */
object DeviceInfo {
    /**
     * Maker and model, for example "Google Pixel 7", or null when the build reports neither.
     */
    fun getDeviceName(): String? =
        listOfNotNull(Build.MANUFACTURER, Build.MODEL).joinToString(" ").takeIf { it.isNotBlank() }
}
