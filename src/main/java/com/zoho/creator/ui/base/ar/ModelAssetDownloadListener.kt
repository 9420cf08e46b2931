/*
 * The archive named zipFileName in parentDirectory is unpacked into a folder named by cacheKey,
 * then deleted. The listener then gets scene.glb from that folder, or an error with code 5500 when
 * the archive holds none.
 */
package com.zoho.creator.ui.base.ar

import android.content.Context
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.StorageUtil
import com.zoho.creator.ui.base.ar.interfaces.ARAssetLoadListener
import java.io.File

/**
 * Unpacks a downloaded model archive into <parentDirectory>/<cacheKey>/, where
 * ARAssetManager.getCachedModelFile finds its scene.glb, and hands that file on.
 */
class ModelAssetDownloadListener(
    private val listener: ARAssetLoadListener,
    private val urlPair: URLPair,
    context: Context,
    private val parentDirectory: File,
    private val zipFileName: String,
    private val cacheKey: String
) : FileDownloader.FileDownloadStatusListener {

    override fun onDownloadComplete() {
        ARAssetManager.coroutineScope {
            val modelFile = ARAssetManager.runAsync {
                val zipFile = File(parentDirectory, zipFileName)
                val modelDirectory = File(parentDirectory, cacheKey)
                // Clearing the folder first keeps files from an earlier unpack under the same key
                // from mixing with the new ones.
                StorageUtil.deleteFileOrDirectoryIfExists(modelDirectory)
                StorageUtil.unzip(zipFile, modelDirectory)
                zipFile.delete()
                // Null when scene.glb is missing, which selects the error branch below.
                File(modelDirectory, "scene.glb").takeIf { it.exists() }
            }
            if (modelFile != null) {
                // 2: asset downloaded just now
                listener.onAssetAvailable(modelFile, urlPair, 2)
            } else {
                listener.onError(5500, "No scene.glb in the model archive")
            }
        }
    }

    override fun onError(errorCode: Int, errorDescription: String) {
        // Removes whatever part of the archive was written before the failure, then passes the
        // error on unchanged.
        File(parentDirectory, zipFileName).delete()
        listener.onError(errorCode, errorDescription)
    }
}
