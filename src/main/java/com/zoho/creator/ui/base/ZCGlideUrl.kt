/*
 * Extends Glide's URL model so the disk cache key also carries an extra string. This lets the same
 * URL be cached separately for each value. The key bytes are computed once and reused on later
 * digests.
 */
package com.zoho.creator.ui.base

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers

import java.security.MessageDigest

class ZCGlideUrl(url: String, headers: Headers, private val headersValueKeyForRequestCache: String?) : GlideUrl(url, headers)
{
    @Volatile
    private lateinit var cacheKeyBytes: ByteArray

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(getCacheKeyBytes())
    }

    private fun getCacheKeyBytes(): ByteArray {
        if (!this::cacheKeyBytes.isInitialized) {
            // A null value is concatenated as the text "null". For example, cache key "u" with
            // value "a" gives "u_a".
            this.cacheKeyBytes = (cacheKey + "_" + headersValueKeyForRequestCache).toByteArray(Key.CHARSET)
        }
        return this.cacheKeyBytes
    }
}
