/*
 * Wraps a value so getContentIfNotHandled yields it once, then null, while peekContent always
 * returns it.
 */
package com.zoho.creator.ui.base

class ViewModelEvent<out T>(private val content: T) {

    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    fun peekContent(): T = content

}
