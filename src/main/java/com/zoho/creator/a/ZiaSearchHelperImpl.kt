/*
 * Keeps one ZiaSearchHelper instance for the process, created with the companion and returned by a
 * static getter.
 */
package com.zoho.creator.a

import com.zoho.creator.ui.base.interfaces.ZiaSearchHelper

/**
 * The application's AI search helper, one for the process.
 */
class ZiaSearchHelperImpl private constructor() : ZiaSearchHelper {

    companion object {
        private val instance = ZiaSearchHelperImpl()

        @JvmStatic
        fun getInstance(): ZiaSearchHelper = instance
    }
}
