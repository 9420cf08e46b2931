/*
 * Stand-in for the optional file preview library (not served by any registry here): its audio and
 * video players are the app's built-in ones, and a spreadsheet opens in whichever installed app
 * views that file type.
 */
package com.zoho.creator.filepreviewsupportlibrary

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.zoho.creator.customviews.filepreview.media.AudioPlayerHelper
import com.zoho.creator.customviews.filepreview.media.VideoPlayerHelper
import com.zoho.creator.customviews.filepreview.media.impl.DefaultAudioPreviewImpl
import com.zoho.creator.customviews.filepreview.media.impl.DefaultVideoPreviewImpl
import java.io.File

object ExternalLibraryPreviewUtil {

    @JvmStatic
    fun getAudioPlayerImpl(context: Context, userAgent: String?): AudioPlayerHelper = DefaultAudioPreviewImpl(context)

    @JvmStatic
    fun getVideoPlayerImpl(context: Context, userAgent: String?): VideoPlayerHelper = DefaultVideoPreviewImpl(context)

    @JvmStatic
    fun openSheetPreviewActivityFromFile(activity: Activity, filePath: String) {
        val file = File(filePath)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            android.widget.Toast.makeText(activity, file.name, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
