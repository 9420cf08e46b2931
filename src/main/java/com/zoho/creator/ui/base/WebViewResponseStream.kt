/*
 * Wraps the file stream and counts the bytes that both read methods hand out, so available()
 * reports the declared length minus what has been read.
 */
package com.zoho.creator.ui.base

import java.io.FilterInputStream
import java.io.InputStream

/**
 * The body of a cached audio or video file served to a web view; it reports the bytes left, so
 * the web view can play it by ranges.
 */
class WebViewResponseStream(inputStream: InputStream, private val length: Int) : FilterInputStream(inputStream) {

    private var bytesRead = 0

    /**
     * A length of 1000 after 600 bytes read gives 400; reading beyond the length gives 0, never a
     * negative.
     */
    override fun available(): Int = (length - bytesRead).coerceAtLeast(0)

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) {
            bytesRead++
        }
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val count = super.read(b, off, len)
        // A result of -1 at end of stream, or a read of 0 bytes, leaves the count alone.
        if (count > 0) {
            bytesRead += count
        }
        return count
    }
}
