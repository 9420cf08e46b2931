/*
 * Downloads each workspace's company logo into a local folder and records the stored file name for
 * each workspace in the workspace repository. The public entry points launch on a main-thread
 * scope and switch to the IO dispatcher. They look up the logo URLs for a workspace name and pass
 * them to fetchAndStoreUrl, which turns the callback-based downloader into a suspend call. Once a
 * file name is known, the repository entry is updated and a different, previously stored file is
 * deleted. A single instance, built from the application context, holds the download folder that
 * every call uses.
 */
package com.zoho.creator.a

import android.content.Context
import android.util.Log

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.ZCBaseUtilKt

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanyLogoDownloadManager private constructor(context: Context) {

    /**
     * Logo files are saved under the response file name or the workspace name, and are checked and
     * deleted relative to this folder.
     */
    internal val downloadDir: File = ZCBaseUtilKt.getCompanyLogoDirectoryBaseFolder(context)
    private val deferredList: MutableList<Deferred<*>> = mutableListOf()
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Returns at once; only ZCException is caught and logged, so other exceptions reach the scope
     * uncaught.
     */
    fun startForAllOrg() {
        coroutineScope.launch {
            try {
                startForAllOrgInternal()
            } catch (e: ZCException) {
                Log.e("Logo Download Manager", "Exception in fetching company logo ::: ${e.message}")
            }
        }
    }

    private suspend fun startForAllOrgInternal() {
        withContext(Dispatchers.IO) {
            if (deferredList.isNotEmpty()) return@withContext
            val workSpaceInfoList = ZOHOCreator.getWorkSpaceRepository().getWorkSpaceInfoForFetchingCompanyLogo()
            // Each workspace gets its own async child, so the downloads run at the same time;
            // awaiting each one lets a failure reach the catch in startForAllOrg.
            val tasks = workSpaceInfoList.map {
                async { start(it.workSpaceId, it.name) }
            }
            tasks.forEach { it.await() }
            deferredList.clear()
        }
    }

    fun startAsync(workspaceId: String, workSpaceName: String) {
        coroutineScope.launch {
            try {
                start(workspaceId, workSpaceName)
            } catch (e: ZCException) {
                Log.e("Logo Download Manager", "Exception in getting company logo ::: ${e.message}")
            }
        }
    }

    suspend fun start(workspaceId: String, workSpaceName: String) {
        withContext(Dispatchers.IO) {
            val urlPair = ZOHOCreator.getCompanyLogoUrls(workSpaceName)
            // A null URL pair means there is no logo to fetch, so nothing is downloaded or stored.
            fetchAndStoreUrl(workspaceId, workSpaceName, urlPair ?: return@withContext)
        }
    }

    internal suspend fun fetchAndStoreUrl(
        workspaceId: String,
        workSpaceName: String,
        urlPair: URLPair
    ) {
        // The coroutine stays suspended until a listener callback resumes it; a null result
        // returns early and leaves the repository unchanged.
        val fileName = suspendCoroutine<String?> { continuation ->
            val downloader = FileDownloader(urlPair, downloadDir.absolutePath, workSpaceName)
            downloader.setFileDownloadStatusListener(object : FileDownloader.FileDownloadStatusListenerExtended {
                private var responseFileName: String? = null
                override fun onDownloadComplete() {
                    // If the response never named the file, the workspace name is used, matching
                    // the name the downloader was given.
                    continuation.resume(responseFileName ?: workSpaceName)
                }

                // Errors log and resume with no file name, so the caller skips storing the logo.
                override fun onError(code: Int, msg: String) {
                    Log.e("Logo Download Manager", "Exception in getting Company Logo type::: $code ::: $msg")
                    continuation.resume(null)
                }

                override fun onFileNameFromResponseObtained(fileName: String) {
                    responseFileName = fileName
                    // The logo is already stored locally, so the download is not needed
                    if (File(downloadDir, fileName).exists()) {
                        downloader.cancelRequest()
                        continuation.resume(responseFileName ?: workSpaceName)
                    }
                }
            })
            downloader.setCreatorServiceDownload(true)
            downloader.setStoreInResponseFileName(true)
            downloader.startDownload()
        } ?: return
        storeFileNameInCache(workspaceId, fileName)
    }

    private suspend fun storeFileNameInCache(workspaceId: String, fileName: String) {
        val repo = ZOHOCreator.getWorkSpaceRepository()
        val oldFileName = repo.getCompanyLogoFileName(workspaceId)
        // Example: if "a.png" was stored and the new name is "b.png", a.png is deleted; if both
        // names are "a.png", the file is kept because it is the one just stored.
        if (oldFileName != null && oldFileName != fileName) {
            deleteOldFile(oldFileName)
        }
        ZOHOCreator.getWorkSpaceRepository().saveCompanyLogo(workspaceId, fileName)
    }

    private fun deleteOldFile(fileName: String) {
        val oldFile = File(downloadDir, fileName)
        if (oldFile.exists()) {
            oldFile.delete()
        }
    }

    companion object {
        private var instance: CompanyLogoDownloadManager? = null

        fun getInstance(context: Context): CompanyLogoDownloadManager {
            // The lock is taken only while no instance exists, and the second check inside it
            // stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: CompanyLogoDownloadManager(
                    context.applicationContext
                ).also { instance = it }
            }
        }
    }
}
