/*
 * Builds File objects inside the app-specific external files directory.
 */
package com.zoho.creator.ui.base.storage

import android.content.Context

import java.io.File

object ExternalPrivateStorageHelper {

    fun getExternalPrivateDir(
        context: Context,
        path: String,
        fileName: String = ""
    ): File {
        val targetDir = context.getExternalFilesDir(null)
        // Path and name are joined without a separator, so path must end with its own slash.
        return File(targetDir, path + fileName)
    }

    private object Folder
}
