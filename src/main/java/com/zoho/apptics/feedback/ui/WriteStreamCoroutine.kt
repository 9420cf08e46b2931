/*
 * Copies an input stream into a file one caller-supplied buffer at a time, then closes both
 * streams; an existing file's contents are replaced.
 */
package com.zoho.apptics.feedback.ui

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope

class WriteStreamCoroutine (private val file : File, private val stream : InputStream, private val buffer : ByteArray):suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        val output = FileOutputStream(file)
        var read = stream.read(buffer)
        // The loop stops when read returns -1 at the end of the stream, and also on a read of 0.
        while (read > 0) {
            output.write(buffer, 0, read)
            read = stream.read(buffer)
        }

        stream.close()
        output.close()
    }


}
