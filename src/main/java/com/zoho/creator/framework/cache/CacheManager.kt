/*
 * Holds one CacheHelper, a FileCacheImpl created once when the object is first used, and gives
 * that same instance to every caller.
 */
package com.zoho.creator.framework.cache

import com.zoho.creator.framework.interfaces.CacheHelper

object CacheManager {

    private val fileCacheHelper: CacheHelper = FileCacheImpl()

    @JvmStatic
    fun getFileCacheHelper(): CacheHelper {
        return fileCacheHelper
    }
}
