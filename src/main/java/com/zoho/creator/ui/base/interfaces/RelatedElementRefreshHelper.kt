/*
 * Declares one hook that refreshes related page elements for a component fragment and returns a
 * Boolean result.
 */
package com.zoho.creator.ui.base.interfaces

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCComponentBaseFragment

interface RelatedElementRefreshHelper {
    fun refreshRelatedElementsIfAvailableInPage(fragment: ZCComponentBaseFragment<*>, component: ZCComponent):Boolean
}
