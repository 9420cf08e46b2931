/*
 * Combines fragment state callbacks with component load events, and its load-failure override
 * passes the call unchanged to the inherited implementation.
 */
package com.zoho.creator.ui.base.interfaces

import android.content.Context
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.ui.base.FragmentStateListener

interface EmbeddableComponentStateListener : FragmentStateListener, ZCComponentEventListener {
    override fun onComponentLoadFailed(context: Context, zcException: ZCException, isOnlyViewMode: Boolean) {
        super.onComponentLoadFailed(context, zcException, isOnlyViewMode)
    }
}
