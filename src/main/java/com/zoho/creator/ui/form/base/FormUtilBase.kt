/*
 * Creates media files in the app's external private storage, makes video thumbnails, converts dp
 * to pixels and deletes files by path. Both file creators resolve a folder, create it if missing,
 * pick a name, and create the file only if it doesn't already exist.
 */
package com.zoho.creator.ui.form.base

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Build
import android.os.CancellationSignal
import android.util.Size

import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.storage.StorageManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object FormUtilBase {
    /**
     * Returns a new empty file, or null if the folder can't be made or the file already exists. A
     * default name has seconds precision, so a second call in the same second returns null.
     */
    fun getOutputImageFile(context: Context, fileName: String = ""): File? {
        val mediaStorageDir = StorageManager.externalPrivateStorage.getExternalPrivateDir(context, ZCBaseUtil.getInternalStorageImagePathForForm(context))
        if (mediaStorageDir == null || !mediaStorageDir.exists()) {
            // mkdirs runs only when the folder is missing, and a null folder also returns here, so
            // later lines can treat it as non-null.
            if (mediaStorageDir == null || !mediaStorageDir.mkdirs()) {
                return null
            }
        }
        val mediaFile: File
        // Create a media file name
        if (fileName.isEmpty()) {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val mImageName = "IMG_$timeStamp.jpg"
            mediaFile = File(mediaStorageDir.path, mImageName)
        } else {
            mediaFile = File(mediaStorageDir.path, fileName)
        }
        return if (mediaFile.createNewFile()) mediaFile else null
    }

    /**
     * Works like getOutputImageFile but uses the video folder, and an empty name becomes epoch
     * milliseconds plus .mp4.
     */
    fun getVideoOutputFile(context: Context, fileName: String): File? {
        val mediaStorageDir = StorageManager.externalPrivateStorage.getExternalPrivateDir(context, ZCBaseUtil.getInternalStorageVideoPathForForm(context))
        if (mediaStorageDir == null || !mediaStorageDir.exists()) {
            if (mediaStorageDir == null || !mediaStorageDir.mkdirs()) {
                return null
            }
        }

        val mediaFile: File
        // Create a media file name
        if (fileName.isEmpty()) {
            val mImageName = "${System.currentTimeMillis()}.mp4"
            mediaFile = File(mediaStorageDir.path, mImageName)
        } else {
            mediaFile = File(mediaStorageDir.path, fileName)
        }

        return if (mediaFile.createNewFile()) mediaFile else null
    }
    fun isSDK29andAbove(): Boolean {
        // P is API 28, so this is true from API 29 upward.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
    }

    fun isInternalStorage(filePath: String) :Boolean{
       // This is a plain substring test, so the name can match anywhere in the path.
       return filePath.contains("zc_media_files_cache")
    }

    fun createVideoThumbnail(filePath: String): Bitmap? {
        // Any exception in either branch gives null, including a missing width or height in
        // getThumbSize.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ThumbnailUtils.createVideoThumbnail(File(filePath), getThumbSize(filePath), CancellationSignal())
            } else {
                // 2 = full-screen thumbnail kind
                ThumbnailUtils.createVideoThumbnail(filePath, 2)
            }
        } catch (e: Exception) {
            null
        }
    }
    private fun getThumbSize(filePath: String) : Size{
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(filePath)
        // extractMetadata returns null for an absent key, so !! throws here.
        val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
        val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
        return Size(width.toInt(), height.toInt())
    }

    fun dpToPx(dp: Int):Float{
       // Uses the system density, so 10 dp at density 2.0 gives 20.0 px.
       return dp * Resources.getSystem().displayMetrics.density
    }
     fun deleteFileFromPath( path: String? ) {
         // A null path or a missing file does nothing.
         path?.let {
             val file = File(path)
             if(file.exists()){
                 file.delete()
             }
         }
    }
}
