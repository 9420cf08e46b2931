/*
 * As the download listeners use it, onAssetAvailable receives the unpacked marker folder or a
 * model's scene.glb file. onError receives the downloader's code and description, or a code and
 * message of the listeners' own.
 */
package com.zoho.creator.ui.base.ar.interfaces

import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.ar.ARAssetManager
import java.io.File

/**
 * Hears how an AR asset (model or marker images) is fetched. Callbacks may come from any thread.
 */
interface ARAssetLoadListener {

    fun onAssetDownloadStarted(url: URLPair)

    /**
     * loadedFrom: 1 when the asset came from the cache, 2 when it was just downloaded.
     */
    fun onAssetAvailable(file: File, url: URLPair, @ARAssetManager.AssetLoadedFrom loadedFrom: Int)

    fun onError(errorCode: Int, errorMessage: String)
}
