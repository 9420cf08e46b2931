/*
 * Moves downloaded audio, video and file attachments from folders under the shared external
 * storage root into the app-specific external files directory, then removes the old folders.
 * runScopedStorageMigrationAsync starts runMigrationForScopedStorage through StorageManager. The
 * migration calls moveFiles once per media type before it attempts the deletes.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.os.Environment
import com.zoho.creator.ui.base.storage.StorageManager
import java.io.File

object StorageMigration {

    private val DIGIT_REGEX = Regex("\\d+")

    fun runScopedStorageMigrationAsync(context: Context) {
        StorageManager.runInMainCoroutine {
            StorageManager.runAsync {
                runMigrationForScopedStorage(context)
            }
        }
    }

    internal fun runMigrationForScopedStorage(context: Context) {
        // packageName holds the app's label text, which names the legacy root folder and is also
        // formatted into each folder label.
        val packageName = context.getString(context.applicationInfo.labelRes)
        val audioFolderExt = File(Environment.getExternalStorageDirectory(),packageName+ File.separator+ context.resources.getString(R.string.filelocation_folder_label_audio,packageName))
        val videoFolderExt = File(Environment.getExternalStorageDirectory(),packageName+ File.separator+context.resources.getString(R.string.filelocation_folder_label_video,packageName))
        val fileFolderExt = File(Environment.getExternalStorageDirectory(),packageName+ File.separator+ context.resources.getString(R.string.filelocation_folder_label_file,packageName))

        // The photo folder is only deleted, never moved.
        val photoFolderExt = File(Environment.getExternalStorageDirectory(),packageName+ File.separator+ context.resources.getString(R.string.filelocation_folder_label_photo,packageName)+File.separator+"original")

        val appInternalPath = context.getExternalFilesDir(null)!!.absolutePath
        val audioFolderNew = File(appInternalPath+ ZCBaseUtil.getAudioFileDownloadLocation(context))
        val videoFolderNew = File(appInternalPath+ ZCBaseUtil.getVideoFieldDownloadLocation(context))
        val fileFolderNew = File(appInternalPath+ ZCBaseUtil.getFileDownloadLocation(context))

        moveFiles(audioFolderExt, audioFolderNew)
        moveFiles(videoFolderExt, videoFolderNew)
        moveFiles(fileFolderExt, fileFolderNew)

        // File.delete removes a directory only when it is empty, so any file that moveFiles leaves
        // behind keeps the folder in place.
        if (audioFolderExt.exists())
            audioFolderExt.delete()

        if (videoFolderExt.exists())
            videoFolderExt.delete()

        if (fileFolderExt.exists())
            fileFolderExt.delete()

        if (photoFolderExt.exists())
            photoFolderExt.delete()
    }

    private fun moveFiles(source: File, destination: File) {
        if (!source.exists())
            return

        val filesList = source.listFiles()
        if(!destination.exists())
            destination.mkdirs()

        if (filesList != null) {
            for (file in filesList) {
                // Only plain files whose name starts with digits and then an underscore are moved.
                // "1024_report.pdf" moves, while "a1_x.pdf", "report.pdf" and "_x.pdf" stay,
                // because the part before the first underscore must fully match one or more
                // digits.
                if( !file.isDirectory && file.name.indexOf("_")!= -1 && file.name.substring(0, file.name.indexOf("_")).matches(DIGIT_REGEX)) {
                    file.renameTo(File(destination, file.name))
                }
            }
        }
    }

}
