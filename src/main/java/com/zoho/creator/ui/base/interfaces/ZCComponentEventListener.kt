/*
 * Callbacks for component loading: onComponentLoaded must be implemented, while
 * onComponentLoadFailed has an empty default, so only listeners that react to failures override
 * it.
 */
package com.zoho.creator.ui.base.interfaces

import android.content.Context
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent

interface ZCComponentEventListener {
    fun onComponentLoaded(context: Context, component: ZCComponent, isOnlyViewMode: Boolean)
    fun onComponentLoadFailed(context: Context, zcException: ZCException, isOnlyViewMode: Boolean) {
        //This method should override by only failed listener objects
    }
}
