/*
 * Holds shared Coil settings: all three cache policies resolve to ENABLED, and circularImage makes
 * a new circle-crop transformation on each read.
 */
package com.zoho.accounts.zohoutil

import coil.request.CachePolicy
import coil.transform.CircleCropTransformation

class ImageUtilConfig {

    companion object {
        val instance = ImageUtilConfig()
    }

    val memoryCachePolicy = CachePolicy.ENABLED

    val diskCachePolicy
        get() = memoryCachePolicy

    val networkCachePolicy
        get() = memoryCachePolicy

    val circularImage
        get() = CircleCropTransformation()

}
