/*
 * On success the archive is unpacked and then deleted before the listener hears of the parent
 * folder. On failure the archive is deleted and the error is passed on unchanged.
 */
package com.zoho.creator.ui.base.ar

import android.content.Context
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.StorageUtil
import com.zoho.creator.ui.base.ar.interfaces.ARAssetLoadListener
import java.io.File

/**
 * Unpacks a downloaded marker archive into the markers cache folder, which then holds
 * <set name>/<model name>/<marker file key>, and reports that folder.
 */
class MarkerAssetDownloadListener(
    private val listener: ARAssetLoadListener,
    private val parentDirectory: File,
    private val urlPair: URLPair,
    context: Context,
    private val cacheFile: File
) : FileDownloader.FileDownloadStatusListener {

    override fun onDownloadComplete() {
        ARAssetManager.coroutineScope {
            ARAssetManager.runAsync {
                // The listener call comes after runAsync returns, so the folder is complete when
                // it is reported.
                StorageUtil.unzip(cacheFile, parentDirectory)
                cacheFile.delete()
            }
            // 2: asset downloaded just now
            listener.onAssetAvailable(parentDirectory, urlPair, 2)
        }
    }

    override fun onError(errorCode: Int, errorDescription: String) {
        // Deleting first leaves no partial archive behind.
        cacheFile.delete()
        listener.onError(errorCode, errorDescription)
    }
}
