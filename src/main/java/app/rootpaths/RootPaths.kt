/*
 * Two fixed path lists for a root check: directories that may hold tool binaries, and mount points
 * expected to be read-only.
 */
package app.rootpaths

/**
 * Where root tools are usually installed, and the mount points that are read-only on a device
 * that was not modified.
 */
object RootPaths {

    /**
     * A fresh list each call, so callers may add the PATH directories to it.
     */
    fun binaryPaths(): MutableList<String> = mutableListOf(
        "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
        "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
        "/system/usr/we-need-root/", "/system/xbin/", "/cache/", "/data/", "/dev/"
    )

    /**
     * A read-only list whose entries, unlike those of binaryPaths, carry no trailing slash.
     */
    fun protectedMountPoints(): List<String> = listOf(
        "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"
    )
}
