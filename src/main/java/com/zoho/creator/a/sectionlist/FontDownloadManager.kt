/*
 * Keeps a locally stored font family in step with the version in its ZCFontConfig. startIfRequired
 * reads a version file in the font's folder and returns early on a match; otherwise start fetches
 * a map of style keys to URLs and downloads every entry at the same time on the IO dispatcher. The
 * configured version is written only after every download has completed. If any download fails,
 * its ZCException comes out of await, the version file stays unchanged, and the next call tries
 * again.
 */
package com.zoho.creator.a.sectionlist

import android.content.Context
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCFontConfig
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.ZCBaseUtilKt
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class FontDownloadManager(context: Context, private val fontConfig: ZCFontConfig) {
    private val downloadDir: File = ZCBaseUtilKt.getFontFamilyBaseFolder(context, fontConfig.fontName)

    // Downloads the font files only when the stored version differs from the configured one
    suspend fun startIfRequired() {
        val file = ZCBaseUtilKt.getFontVersionFile(downloadDir)
        if (file.exists()) {
            val fontVersion = ZOHOCreator.readResponseFromFile(file)
            if (fontConfig.fontVersion == fontVersion?.trim()) {
                return
            }
        }
        start()
    }

    private suspend fun start() {
        withContext(Dispatchers.IO) {
            // A null result counts as an empty map.
            val urlMap = ZOHOCreator.getFontDownloadUrls(fontConfig) ?: emptyMap()
            val defferedTaskList = urlMap.entries.map {
                async { fetchAndStoreUrl(it) }
            }
            // Waits for every download; the first failure is rethrown here, so writeVersionToFile
            // is skipped.
            defferedTaskList.forEach { it.await() }

            // With no URLs nothing was stored, so no version is recorded and the next check
            // downloads again.
            if (urlMap.isEmpty().not()) {
                writeVersionToFile()
            }
        }
    }

    suspend fun fetchAndStoreUrl(entry: Map.Entry<String, String>) {
        // Suspends until the downloader's listener calls back; the Boolean is only a resume value
        // and is discarded.
        suspendCoroutine<Boolean> {
            // For example, font name "Lato" and key "Bold" give "Lato-Bold.ttf" inside
            // downloadDir.
            val fileName: String = fontConfig.fontName + "-" + entry.key + ".ttf"
            val fileDownloader = FileDownloader(URLPair(entry.value, null, null), downloadDir.absolutePath, fileName)
            fileDownloader.setFileDownloadStatusListener(object : FileDownloader.FileDownloadStatusListener {
                override fun onDownloadComplete() {
                    it.resume(true)
                }

                override fun onError(errorCode: Int, msg: String) {
                    it.resumeWithException(ZCException(msg, 2))
                }
            })
            fileDownloader.setCreatorServiceDownload(false)
            fileDownloader.startDownload()
        }
    }

    private suspend fun writeVersionToFile() {
        withContext(Dispatchers.IO) {
            // If the folder is absent the version is not recorded, so the next startIfRequired
            // downloads again.
            if (downloadDir.exists()) {
                val creatorFile = ZCBaseUtilKt.getFontVersionFile(downloadDir)
                ZOHOCreator.writeResponseToFile(fontConfig.fontVersion, creatorFile)
            }
        }
    }
}
