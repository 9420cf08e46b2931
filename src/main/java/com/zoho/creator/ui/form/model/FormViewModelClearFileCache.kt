package com.zoho.creator.ui.form.model

import java.io.File

/**
 * Builds the cached app list file handles; no file is deleted
 */
internal fun FormViewModel.clearSavedFiles(): Boolean {
    val fileDirectory = filesDirectoryFilePath
    // These only build File handles, and nothing on disk changes.
    File(fileDirectory + "/personalAppList.json")
    File(fileDirectory + "/navList.xml")
    return true
}
