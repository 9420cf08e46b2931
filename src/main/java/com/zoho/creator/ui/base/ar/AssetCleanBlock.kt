/*
 * A suspend call: the caller waits until the folder and everything under it has been removed on
 * the IO dispatcher.
 */
package com.zoho.creator.ui.base.ar

import com.zoho.creator.ui.base.StorageUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the AR cache folder (models and markers) off the main thread.
 */
class AssetCleanBlock(private val arCacheDir: File) {

    suspend operator fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            StorageUtil.deleteFileOrDirectoryIfExists(arCacheDir)
        }
    }
}
