/*
 * Downloads a file named by intent extras into a cache folder, then closes itself and opens the
 * file in a sheet preview from an external library. The URL pair, file name and cache path arrive
 * as the FD_URL, FD_FILENAME and FD_CACHE_DIR_PATH extras and go to FileDownloader unchanged. A
 * local object drives the progress bar and shows errors as a toast. The download listener calls it
 * on both completion and failure, and both paths finish the activity. The download starts after a
 * delay posted on a handler, with the spinner visible in the meantime.
 */
package com.zoho.creator.ui.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.filepreviewsupportlibrary.ExternalLibraryPreviewUtil
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.URLPair
import java.io.File

class SheetLoaderActivity:AppCompatActivity(){


    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sheet_loader)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // A light grey status bar is applied only on API 23 and above.
                val color = Color.rgb(223, 223, 223)
                window.statusBarColor = color
            }
        }
        val fdurl: URLPair? = intent.getParcelableExtra("FD_URL")
        val fileNameWithExtn = intent.getStringExtra("FD_FILENAME")
        val cacheDirPath = intent.getStringExtra("FD_CACHE_DIR_PATH")
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        // Shows the download progress and reports download failures
        val loaderUiCallback = object {
            fun showHideLoader(isShow: Boolean) {
                progressBar.visibility = if (isShow) View.VISIBLE else View.GONE
            }

            fun onError(exception: ZCException) {
                Toast.makeText(progressBar.context, exception.message, Toast.LENGTH_LONG).show()
            }
        }
        val fileDownloader = FileDownloader(fdurl, cacheDirPath, fileNameWithExtn)
        fileDownloader.setCreatorServiceDownload(true)
        fileDownloader.setFileDownloadStatusListener(object : FileDownloader.FileDownloadStatusListener {
            override fun onDownloadComplete() {
                loaderUiCallback.showHideLoader(false)
                finish()
                // The path is rebuilt from the same cache directory and file name given to the
                // downloader, so the preview opens the file that was just written.
                val downloadedFileName = File(cacheDirPath, fileNameWithExtn)
                ExternalLibraryPreviewUtil.openSheetPreviewActivityFromFile(this@SheetLoaderActivity, downloadedFileName.absolutePath)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                var errorMsg = resources.getString(R.string.commonerror_erroroccured)
                // The user-facing text is the generic error string; the downloader's own message
                // is passed alongside it into the exception.
                val zcException = ZCException(errorMsg, 2, errorMessage)
                this@SheetLoaderActivity.finish()
                loaderUiCallback.showHideLoader(false)
                loaderUiCallback.onError(zcException)
            }

        })
        loaderUiCallback.showHideLoader(true)
        // The spinner is shown before this delayed start, so loading is visible for at least two
        // seconds.
        Handler().postDelayed({
            fileDownloader.startDownload()
        },2000)
    }

}
