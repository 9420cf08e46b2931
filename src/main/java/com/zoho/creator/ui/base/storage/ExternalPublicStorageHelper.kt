/*
 * Copies a file or stream into shared public storage: the Downloads collection, the image, audio
 * and video MediaStore collections, or the public Downloads folder below Android Q. Every save
 * first picks a name that does not clash, by appending " (n)" before the extension. Below Q, the
 * public methods except the Downloads-on-Q branch first check storage permission; if a request is
 * needed, the call returns early and a retry lambda re-invokes the same method once the grant
 * comes back. Byte copying runs inside StorageManager.runAsync within
 * StorageManager.runInMainCoroutine, and the steps placed after it run in the outer block.
 * handleActionResult writes a SaveToDeviceState's file to a Uri returned for request code 9342.
 */
package com.zoho.creator.ui.base.storage

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.databases.closeSmoothly
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object ExternalPublicStorageHelper {

    /**
     * Carries the source file across an activity-result round trip so handleActionResult can copy
     * it once the user has picked a destination.
     */
    class SaveToDeviceState() : ZCBaseActivity.SavedInputStateForResult() {
        /**
         * Must be assigned before the state is handed over; reading it unassigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var inputFile: File
    }

    /**
     * Returns true only when the caller must stop and wait for a permission result; on Q and above
     * it returns false without checking.
     */
    private fun isStoragePermissionRequired(
        activity: AppCompatActivity,
        retryBlock: () -> Unit,
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false
        }
        // The result is negated, so a false from checkAppPermission means a request is pending.
        // The callback then calls retryBlock only when the status equals 1.
        return !AppPermissionsUtil.checkAppPermission(
            activity,
            null,
            103,
            9341,
            true,
            false,
            null,
            PermissionCallbackHandler { permissionGrantStatus, _ ->
                if (permissionGrantStatus == 1) {
                    retryBlock.invoke()
                }
            }
        )
    }

    fun addToDownloadsMediaStore(
        activity: ZCBaseActivity,
        fragment: ZCFragment?,
        fileName: String,
        inputFile: File,
    ) {
        // On Q and above the file goes through the MediaStore Downloads collection with no
        // permission check; below Q it is copied straight into the public Downloads directory.
        val resolver = activity.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val contentValues = ContentValues().also {
                // The unique name is computed by querying the same collection the row is inserted
                // into, so "report.pdf" becomes "report (1).pdf" when a row with that name exists.
                it.put(MediaStore.Downloads.DISPLAY_NAME, getNewDisplayName(resolver, collection, fileName))
                // IS_PENDING = 1 keeps the new item hidden from other apps until the flag is
                // cleared after the write.
                it.put(MediaStore.Downloads.IS_PENDING, 1)
            }
            // A null insert result throws here, before any coroutine starts, so the caller sees
            // the failure directly.
            val downloadsUri = resolver.insert(collection, contentValues) ?: throw IllegalStateException("Uri object is null")
            StorageManager.runInMainCoroutine {
                StorageManager.runAsync {
                    val pfd = resolver.openFileDescriptor(downloadsUri, "w")!!
                    StorageManager.writeInputStreamToFile(FileInputStream(inputFile), pfd)
                    pfd.close()
                }
                // Clearing the values first means the update changes only IS_PENDING and does not
                // rewrite the display name.
                contentValues.clear()
                contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(downloadsUri, contentValues, null, null)
                Toast.makeText(activity, activity.getString(R.string.ui_message_file_saved_successfully_downloads_folder), Toast.LENGTH_SHORT).show()
            }
        } else {
            // The retry lambda repeats the whole call, so the name is recomputed when permission
            // is finally granted.
            if (isStoragePermissionRequired(activity) { addToDownloadsMediaStore(activity, fragment, fileName, inputFile) }) {
                return
            }
            val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Uniqueness here is checked with File.exists in the folder, not with a MediaStore
            // query.
            val newDisplayName = getNewDisplayName(downloadsFolder, fileName)
            val destinationFile = File(downloadsFolder, newDisplayName)
            StorageManager.runInMainCoroutine {
                try {
                    // copyTo does not overwrite an existing target, which is why the name from
                    // getNewDisplayName matters. A failure lands in the catch, and the success
                    // toast is skipped.
                    StorageManager.runAsync { inputFile.copyTo(destinationFile) }
                    Toast.makeText(activity, activity.getString(R.string.ui_message_file_saved_successfully_downloads_folder), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun addToImageMediaStore(
        activity: AppCompatActivity,
        fileName: String,
        file: File,
    ): Uri? {
        // The FileInputStream is opened here, before the permission check in the overload it
        // delegates to.
        return addToImageMediaStore(activity, fileName, FileInputStream(file))
    }

    fun addToImageMediaStore(
        activity: AppCompatActivity,
        fileName: String,
        inputStream: InputStream,
    ): Uri? {
        // Returns null when a permission request was started; the Uri from the later retry is not
        // passed back to this caller.
        if (isStoragePermissionRequired(activity) { addToImageMediaStore(activity, fileName, inputStream) }) {
            return null
        }
        val resolver = activity.contentResolver
        // Q and above address the primary external volume explicitly; older releases use the
        // legacy external content Uri.
        val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val newProposedName = getNewDisplayName(resolver, collection, fileName)
        val contentValues = ContentValues().also {
            it.put(MediaStore.Images.Media.DISPLAY_NAME, newProposedName)
            it.put(MediaStore.Images.Media.MIME_TYPE, ZCBaseUtilKt.getMimeType(fileName))
            // On Q and above the row is hidden until written. Below Q, DATA holds an explicit path
            // in the public Pictures directory, built from the same unique name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //scoped storage
                it.put(MediaStore.Images.Media.IS_PENDING, 1)
            } else {
                // For devices below scoped storage
                it.put(MediaStore.Images.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + File.separator + newProposedName)
            }
        }
        // The Uri is returned straight away, while the bytes are still being copied in the
        // coroutine launched below.
        val uri = resolver.insert(collection, contentValues) ?: throw IllegalStateException("Uri object is null")

        StorageManager.runInMainCoroutine {
            try {
                StorageManager.runAsync {
                    val pfd = resolver.openFileDescriptor(uri, "w")!!
                    StorageManager.writeInputStreamToFile(inputStream, pfd)
                    pfd.close()
                }
                // Only Q and above set IS_PENDING on insert, so only they need it reset to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                }
                Toast.makeText(activity, activity.getString(R.string.ui_message_file_saved_successfully), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return uri
    }

    /**
     * Same sequence as addToImageMediaStore, but targets the Audio collection, with the Music
     * directory as the pre-Q DATA location.
     */
    fun addToAudioMediaStore(activity: AppCompatActivity, fileName: String, inputStream: InputStream,): Uri? {
        if (isStoragePermissionRequired(activity) { addToAudioMediaStore(activity, fileName, inputStream) }) {
            return null
        }
        val resolver = activity.contentResolver
        val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        val newProposedName = getNewDisplayName(resolver, collection, fileName)
        val contentValues = ContentValues().also {
            it.put(MediaStore.Audio.Media.DISPLAY_NAME, newProposedName)
            it.put(MediaStore.Audio.Media.MIME_TYPE, ZCBaseUtilKt.getMimeType(fileName))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //scoped storage
                it.put(MediaStore.Audio.Media.IS_PENDING, 1)
            } else {
                // For devices below scoped storage
                it.put(MediaStore.Audio.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath + File.separator + newProposedName)
            }
        }
        val uri = resolver.insert(collection, contentValues) ?: throw IllegalStateException("Uri object is null")

        StorageManager.runInMainCoroutine {
            try {
                StorageManager.runAsync {
                    val pfd = resolver.openFileDescriptor(uri, "w")!!
                    StorageManager.writeInputStreamToFile(inputStream, pfd)
                    pfd.close()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                }
                Toast.makeText(activity, activity.getString(R.string.ui_message_file_saved_successfully), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return uri
    }

    /**
     * Same sequence as addToImageMediaStore, but targets the Video collection, with the Movies
     * directory as the pre-Q DATA location.
     */
    fun addToVideoMediaStore(activity: AppCompatActivity, fileName: String, inputStream: InputStream,): Uri? {
        if (isStoragePermissionRequired(activity) { addToVideoMediaStore(activity, fileName, inputStream) }) {
            return null
        }
        val resolver = activity.contentResolver
        val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val newProposedName = getNewDisplayName(resolver, collection, fileName)
        val contentValues = ContentValues().also {
            it.put(MediaStore.Video.Media.DISPLAY_NAME, newProposedName)
            it.put(MediaStore.Video.Media.MIME_TYPE, ZCBaseUtilKt.getMimeType(fileName))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //scoped storage
                it.put(MediaStore.Video.Media.IS_PENDING, 1)
            } else {
                // For devices below scoped storage
                it.put(MediaStore.Video.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath + File.separator + newProposedName)
            }
        }
        val uri = resolver.insert(collection, contentValues) ?: throw IllegalStateException("Uri object is null")

        StorageManager.runInMainCoroutine {
            try {
                StorageManager.runAsync {
                    val pfd = resolver.openFileDescriptor(uri, "w")!!
                    StorageManager.writeInputStreamToFile(inputStream, pfd)
                    pfd.close()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                }
                Toast.makeText(activity, activity.getString(R.string.ui_message_file_saved_successfully), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return uri
    }

    /**
     * Returns true when requestCode is 9342, whatever the result code or state, so the caller
     * treats that result as consumed; any other code returns false.
     */
    fun handleActionResult(
        activity: AppCompatActivity,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        resultState: ZCBaseActivity.SavedInputStateForResult?,
    ): Boolean {
        when (requestCode) {
            9342 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A state of another type, or a null one, is ignored without error, as is an
                    // intent with no data Uri.
                    val saveToDeviceState = resultState as? SaveToDeviceState
                    if (saveToDeviceState != null) {
                        intent?.data?.let { outputFileUri ->
                            StorageManager.runInMainCoroutine {
                                StorageManager.runAsync {
                                    // The file descriptor is opened in write mode on the Uri from
                                    // the result intent, and the saved input file is streamed into
                                    // it.
                                    val pfd = activity.contentResolver.openFileDescriptor(outputFileUri, "w")!!
                                    StorageManager.writeInputStreamToFile(FileInputStream(saveToDeviceState.inputFile), pfd)
                                }
                                // This toast uses a literal string, unlike the resource strings
                                // used by the other save paths.
                                Toast.makeText(activity, "File Saved", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                return true
            }

            else -> {}
        }
        return false
    }

    /**
     *  Returns a new proposed name for [fileName] in [folder] by appending the number in parantheses.
     */
    fun getNewDisplayName(
        folder: File,
        fileName: String,
    ): String {
        val dotIndex = fileName.lastIndexOf('.')
        // When fileName has no '.', the whole name is the base name and fileExt is empty.
        // Example: "report.pdf" gives displayName "report" and fileExt ".pdf".
        val displayName = if (dotIndex < 0) fileName else fileName.substring(0, dotIndex)
        val fileExt = if (dotIndex < 0) "" else fileName.substring(dotIndex)
        // The counter starts at 0 and is pre-incremented, so the first alternative tried is "name
        // (1).ext".
        var i = 0
        var newProposedName = fileName
        // Each check tests the full proposed name. With "a.txt" and "a (1).txt" both present, the
        // loop ends at "a (2).txt".
        while (File(folder, newProposedName).exists()) {
            newProposedName = "$displayName (${++i})$fileExt"
        }
        return newProposedName
    }

    /**
     *  Returns a new proposed name for the file in mediastore by appending the number in parantheses.
     */
    private fun getNewDisplayName(
        contentResolver:  ContentResolver,
        mediaStoreCollection: Uri,
        inputFileName: String,
    ): String {
        // Splits at the last dot, so the counter goes before the final extension only.
        val dotIndex = inputFileName.lastIndexOf('.')
        // Same split as the File overload: a name without a '.' keeps an empty extension, and only the last dot
        // counts, so "a.tar.gz" keeps "a.tar" as the base name.
        val displayName = if (dotIndex < 0) inputFileName else inputFileName.substring(0, dotIndex)
        val fileExt = if (dotIndex < 0) "" else inputFileName.substring(dotIndex)
        var i = 0
        var newProposedName = inputFileName

        // Only _ID is projected; the query exists solely to see whether any row has the proposed
        // display name.
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        // Each pass runs one query; the loop stops at the first name with no matching row, so n
        // existing clashes cost n + 1 queries.
        while (true) {
            var cursor: Cursor? = null

            try {
                cursor = contentResolver.query(
                    mediaStoreCollection,
                    projection,
                    "${MediaStore.MediaColumns.DISPLAY_NAME}=?",
                    arrayOf(newProposedName),
                    null
                )
                // A null cursor counts as no match and ends the loop with the current name.
                if (cursor?.moveToFirst() == true) {
                    newProposedName = "$displayName (${++i})$fileExt"
                } else {
                    break
                }
            } finally {
                // Runs on both exits, after a match and on break, so each pass's cursor is closed
                // before the next query.
                cursor.closeSmoothly()
            }
        }
        return newProposedName
    }
}
