/*
 * The flag is passed on as given: true keeps the parent from intercepting touches, and false lets
 * it intercept again.
 */
package com.zoho.creator.ui.base.interfaces

/**
 * The screen that embeds a component; the component asks it to keep its own touch handling (for
 * example pull to refresh) away while a gesture of the component is going on.
 */
interface EmbeddableTouchActionHelper {

    fun requestParentToDisallowInterceptTouchEvent(disallowIntercept: Boolean)
}
