/*
 * Gathers the app's storage work in one place. It exposes the public and private external storage
 * helpers, copies streams into files or descriptors, and passes activity results to the public
 * storage helper. It also launches coroutines on the main thread and runs blocking calls on the IO
 * dispatcher. A caller can start work with runInMainCoroutine and, inside it, await runAsync so
 * that file copies run off the main thread.
 */
package com.zoho.creator.ui.base.storage

import android.content.Intent
import android.os.ParcelFileDescriptor

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.ui.base.ZCBaseActivity

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object StorageManager {

    private val externalPublicStorageHelper = ExternalPublicStorageHelper
    private val externalPrivateStorageHelper = ExternalPrivateStorageHelper

    val externalPublicStorage: ExternalPublicStorageHelper
        get() = externalPublicStorageHelper
    val externalPrivateStorage: ExternalPrivateStorageHelper
        get() = externalPrivateStorageHelper

    @Throws(IOException::class)
    fun writeInputStreamToFile(inputStream: InputStream, fileDescriptor: ParcelFileDescriptor) {
        writeInputStreamToOutputStream(inputStream, FileOutputStream(fileDescriptor.fileDescriptor))
    }

    @Throws(IOException::class)
    fun writeInputStreamToOutputStream(inputStream: InputStream, outputStream: OutputStream) {

        // Copies in 8 KiB chunks and stops once read returns zero or -1 at end of stream.
        val buffer = ByteArray(8 * 1024)
        var bufferLength  = inputStream.read(buffer)

        while (bufferLength > 0) {
            outputStream.write(buffer, 0, bufferLength)
            bufferLength = inputStream.read(buffer)
        }

        // Both streams are closed after a completed copy, so neither can be reused afterwards.
        inputStream.close()
        outputStream.close()

    }


    fun handleActionResult(
        activity: AppCompatActivity,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        savedInputStateForResult: ZCBaseActivity.SavedInputStateForResult?
    ): Boolean {
        // Only the public storage helper is asked; true means it consumed the result.
        if (externalPublicStorageHelper.handleActionResult(activity, requestCode, resultCode, intent, savedInputStateForResult)) {
            return true
        }

        return false
    }

    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    fun runInMainCoroutine(lamda: suspend () -> Unit) {
        coroutineScope.launch {
            lamda()
        }
    }

    /**
     * Suspends the caller while function runs on Dispatchers.IO, then resumes with its return
     * value.
     */
    suspend fun <T>runAsync(function: () -> T): T {
        return withContext(Dispatchers.IO) {
            function()
        }
    }



}
