/*
 * Caches AR assets under the app cache directory: models at ar/models/<appOwner>/<key>/scene.glb
 * and markers at ar/markers/<appOwner>/<set name>/<model name>/<marker fileKey>. A model request
 * is answered from the cache at once through the listener; otherwise a zip is fetched with
 * FileDownloader, and a download status listener handles what follows. checkMarkerAssetsCache
 * decides which AR sets need a marker download, and downloadMarkerAssets fetches one. As a
 * lifecycle observer, the object clears the whole ar cache directory on ON_DESTROY and then
 * unregisters itself.
 */
package com.zoho.creator.ui.base.ar

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.StorageUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ar.interfaces.ARAssetLoadListener
import java.io.File
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ARAssetManager: LifecycleObserver {

    /**
     * Lives as long as this singleton and is never cancelled here; its coroutines start on the
     * main thread.
     */
    private val mainCoroutineScope = CoroutineScope(Dispatchers.Main)

    @Retention(AnnotationRetention.SOURCE)
    annotation class AssetLoadedFrom

    /**
     * The leading separator is harmless because File(parent, child) joins the path under the
     * parent directory.
     */
    private fun getModelCachePath(): String {
        return "${File.separator}ar${File.separator}models${File.separator}"
    }

    private fun getMarkersCachePath(): String {
        return "${File.separator}ar${File.separator}markers${File.separator}"
    }

    fun getCachedModelFile(context: Context, zcComponent: ZCComponent, urlPair: URLPair, modelFileKey: String): File? {
        // Example: key "abc" and app owner "owner" give cacheDir/ar/models/owner/abc/scene.glb.
        val cachedModelFile = File(getModelCacheDir(context, zcComponent), "${resolveModelCacheKey(urlPair, modelFileKey)}${File.separator}scene.glb")
        if (cachedModelFile.exists()) {
            return cachedModelFile
        }
        return null
    }

    fun loadModelAsset(context: Context, zcComponent: ZCComponent, urlPair: URLPair, listener: ARAssetLoadListener, modelFileKey: String) {
        val cachedModelFile = getCachedModelFile(context, zcComponent, urlPair, modelFileKey)
        if (cachedModelFile == null || !cachedModelFile.exists()) {
            val cacheKey = resolveModelCacheKey(urlPair, modelFileKey)
            val parentDirectory = getModelCacheDir(context, zcComponent)
            // The zip lands in the owner directory as "<key>_.zip"; the directory, name and key go
            // to ModelAssetDownloadListener, which receives the download status.
            val zipFileName = "${cacheKey}_.zip"
            val fileDownloader = FileDownloader(urlPair, parentDirectory.absolutePath, zipFileName)
            fileDownloader.setFileDownloadStatusListener(ModelAssetDownloadListener(listener, urlPair, context, parentDirectory, zipFileName, cacheKey))
            // The listener is told the download has started before the download itself begins.
            listener.onAssetDownloadStarted(urlPair)
            fileDownloader.startDownload()
        } else {
            // 1: asset loaded from cache
            listener.onAssetAvailable(cachedModelFile, urlPair, 1)
        }
    }

    /**
     * Returns the ids of the sets that need a download. A set counts as complete only when its
     * directory, every model directory and every marker file exist; models with null markers need
     * only their directory. An empty arSets gives an empty list.
     */
    fun checkMarkerAssetsCache(context: Context, zcComponent: ZCComponent, arSets: List<ARSet>, cleanInvalidAssets: Boolean): List<String> {
        val markersCacheDir = getMarkersCacheDir(context, zcComponent)
        val markersDownloadRequiredFor = mutableListOf<String>()
        nextARSet@for (singleARSet in arSets) {
            val setAssetDir = File(markersCacheDir, singleARSet.name)
            if (setAssetDir.exists()) {
                for (arModel in singleARSet.models) {
                    val modelAssetDir = File(setAssetDir, arModel.name)
                    if (modelAssetDir.exists()) {
                        val modelMarkers = arModel.markers
                        if (modelMarkers != null) {
                            for (singleMarker in modelMarkers) {
                                val markerAssetFile = File(modelAssetDir, singleMarker.fileKey)
                                if (!markerAssetFile.exists()) {
                                    // Deleting the whole set directory makes the later download
                                    // start from nothing rather than mixing old and new files.
                                    if (cleanInvalidAssets) {
                                        //If any one asset is missing within a marker set, we will delete entire assets and re-download
                                        StorageUtil.deleteFileOrDirectoryIfExists(setAssetDir)
                                    }
                                    markersDownloadRequiredFor.add(singleARSet.id)
                                    continue@nextARSet
                                }
                            }
                        }
                    } else {
                        if (cleanInvalidAssets) {
                            StorageUtil.deleteFileOrDirectoryIfExists(setAssetDir)
                        }
                        markersDownloadRequiredFor.add(singleARSet.id)
                        // Nothing follows the model loop, so this break moves on to the next set,
                        // just as the labelled continue does.
                        break
                    }
                }
            } else {
                markersDownloadRequiredFor.add(singleARSet.id)
            }
        }
        return markersDownloadRequiredFor
    }

    fun downloadMarkerAssets(context: Context, zcComponent: ZCComponent, urlPair: URLPair, listener: ARAssetLoadListener) {
        // A timestamp name gives each call a fresh zip file in the markers directory.
        val zipFileName = "${System.currentTimeMillis()}.zip"
        val parentDirectory = getMarkersCacheDir(context, zcComponent)
        val cacheFile = File(parentDirectory, zipFileName)
        val fileDownloader = FileDownloader(urlPair, parentDirectory.absolutePath, zipFileName)
        fileDownloader.setFileDownloadStatusListener(MarkerAssetDownloadListener(listener, parentDirectory, urlPair, context, cacheFile))
        listener.onAssetDownloadStarted(urlPair)
        fileDownloader.startDownload()
    }

    /**
     * Priority is the given key, then the "filepath" query value, then the current time. A
     * time-based key never matches an existing cache entry, and a filepath value is used as a path
     * segment exactly as it is.
     */
    private fun resolveModelCacheKey(assetUrlPair: URLPair, modelAssetInfoKey: String): String {
        return if (!modelAssetInfoKey.isNullOrBlank()) {
            modelAssetInfoKey
        } else {
            //This is calculated based on filepath.
            assetUrlPair.nvPair?.find { it.name == "filepath" }?.value ?: System.currentTimeMillis().toString()
        }
    }

    private fun getModelCacheDir(context: Context, creatorComponent: ZCComponent): File {
        val modelCachePath = context.cacheDir
        val appOwnerDirectory = File(modelCachePath, "${getModelCachePath()}${creatorComponent.appOwner}${File.separator}")
        // mkdirs also creates the missing parent directories; its return value is not checked.
        if (!appOwnerDirectory.exists()) {
            appOwnerDirectory.mkdirs()
        }
        return appOwnerDirectory
    }

    fun getMarkersCacheDir(context: Context, zcComponent: ZCComponent): File {
        val markersCachePath = context.cacheDir
        val appOwnerDirectory = File(markersCachePath, "${getMarkersCachePath()}${zcComponent.appOwner}${File.separator}")
        if (!appOwnerDirectory.exists()) {
            appOwnerDirectory.mkdirs()
        }
        return appOwnerDirectory
    }

    /**
     * Fire-and-forget: the suspend block runs on the main scope and the caller does not wait for
     * it.
     */
    fun coroutineScope(lamda: suspend () -> Unit) {
        mainCoroutineScope.launch {
            lamda()
        }
    }

    /**
     * Suspends the caller while the function runs on the IO dispatcher, then returns its value or
     * rethrows its exception.
     */
    suspend fun <T> runAsync(function: () -> T): T {
        return withContext(Dispatchers.IO) {
            function()
        }
    }

    /**
     * Runs only after getLifecycleObserverForAssetClean has been added to a lifecycle; removing
     * itself means each registration triggers one cleanup.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(source: LifecycleOwner) {
        // Without an application context the cleanup is skipped, but the observer is still
        // removed.
        if (ZCBaseUtil.getApplicationContext() != null) {
            cleanARAssetsIfRequired(ZCBaseUtil.getApplicationContext()!!)
        }
        source.lifecycle.removeObserver(this)
    }

    fun cleanARAssetsIfRequired(context: Context) {
        // The "ar" directory holds both the models and the markers trees.
        val arCacheDir = File(context.cacheDir, "ar")
        if (arCacheDir.exists()) {
            mainCoroutineScope.launch {
                AssetCleanBlock(arCacheDir).invoke(this)
            }
        }
    }

    /**
     * Returns this singleton, so repeated registrations add the same observer.
     */
    fun getLifecycleObserverForAssetClean(): LifecycleObserver {
        return this
    }
}
