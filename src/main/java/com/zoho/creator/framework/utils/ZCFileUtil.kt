/*
 * Names the per-user cache files the framework keeps, and deletes cached files by name pattern.
 * userPrivateDirectory must be set before any file getter is used, because each getter builds a
 * File under the lateinit userBaseDir and would otherwise throw
 * UninitializedPropertyAccessException. deleteStoredFiles scans context.filesDir instead, deleting
 * known file names and files that match the naming patterns the getters produce.
 */
package com.zoho.creator.framework.utils

import android.content.Context
import com.zoho.creator.framework.network.ssl.TrustManagerUtil
import java.io.File
import java.security.KeyStoreException

object ZCFileUtil {

    private lateinit var userBaseDir: File

    var userPrivateDirectory: File
        get() = userBaseDir
        set(userDir) {
            userBaseDir = userDir
        }

    ////////////////////////////////////       User Info File         //////////////////////
    val userInfoFile: File
        get() = File(userBaseDir, "userInfo.xml")

    val userInfoJSONFile: File
        get() = File(userBaseDir, "userInfo.json")

    ////////////////////////////////////        Trust Store            //////////////////////

    internal val keyStoreFile: File
        get() = File(userBaseDir, "certificate_trust_store.keystore")

    //////////////////////////////////////////  All Apps Navigation Meta  ///////////////////////////

    val applicationListFile: File
        get() = File(userBaseDir, "allAppsList.json")

    ////////////////////////////////////  Section List Meta  //////////////////////
    fun getSectionListMetaFile(appOwner: String, appLinkName: String): File {
        // For example, appOwner "owner" and appLinkName "app" give "sections_owner_appList.xml",
        // which matches the sections_…List.xml pattern in deleteStoredFiles.
        val fileName = "sections_" + appOwner + "_" + appLinkName + "List.xml"
        return File(userBaseDir, fileName)
    }

    fun getSectionListMetaJSONFile(appOwner: String, appLinkName: String): File {
        val fileName = "sections_" + appOwner + "_" + appLinkName + "List.json"
        return File(userBaseDir, fileName)
    }

    //////////////////////////////////////////  Page Inline Cache  ///////////////////////////
    fun getPageCacheMetaFile(
        appOwnerName: String,
        appLinkName: String,
        componentLinkName: String
    ): File {
        val fileName = "${appOwnerName}_${appLinkName}_${componentLinkName}_pagezml.xml"
        // The file sits in the page-cache subdirectory, which deleteStoredFiles removes
        // recursively; this code only builds the path and creates no directory.
        val filePath = "page-cache${File.separator}$fileName"
        return File(userBaseDir, filePath)
    }

    fun deleteStoredFiles(context: Context) {

        // If listFiles returns null, nothing is deleted. Only the top level of filesDir is
        // scanned, and page-cache is the only directory it descends into.
        val files = context.filesDir.listFiles() ?: return

        for (file in files) {
            when (file.name) {
                "notificationList.json" -> file.delete()
                "allAppsList.json" -> file.delete()
                "userInfo.json" -> file.delete()
                "userInfo.xml" -> file.delete()
                "personalAppList.json" -> file.delete()
                "bookingsappdetails.json" -> file.delete()
                "navList.xml" -> file.delete()
                else ->
                    if (file.name.startsWith("sections_") && file.name.endsWith("List.xml")) {
                        file.delete()
                    } else if (file.name.startsWith("sections_") && file.name.endsWith("List.json")) {
                        file.delete()
                    } else if (file.name.endsWith("_meta.json")) {
                        file.delete()
                    } else if ((file.name.startsWith("zcViewOffline_") || file.name.startsWith("zcViewCache_")) && file.name.endsWith(
                            ".json"
                        )
                    ) {
                        file.delete()
                    } else if (file.name == "page-cache") {
                        deleteFileOrDirectoryIfExists(file)
                    } else {
                        // Files whose name ends with "_" followed by a number
                        val extension = file.name.substringAfterLast("_", "")
                        if (extension.isNotEmpty() && !extension.contains(".")) {
                            try {
                                extension.toLong()
                                file.delete()
                            } catch (e: NumberFormatException) {

                            }
                        }
                    }
            }
        }
    }

    /**
     * The recursion is depth-first, so each directory is emptied before its own delete runs;
     * File.delete does not remove a non-empty directory.
     */
    private fun deleteFileOrDirectoryIfExists(fileOrDirectory: File?) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return

        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach {
                deleteFileOrDirectoryIfExists(it)
            }
        }

        fileOrDirectory.delete()
    }

    //// Bookings

    val bookingsAppDetailsFile: File
        get() = File(userBaseDir, "bookingsappdetails.json")

    @Throws(KeyStoreException::class)
    fun clearCacheBeforeLogin() {
        // This delegates to TrustManagerUtil and may throw KeyStoreException; it deletes none of
        // the files above.
        TrustManagerUtil.removeAllCertificateFromKeyStore()
    }
}
