/*
 * A fun interface, so Kotlin callers can pass a lambda that checks the exception for null.
 */
package com.zoho.creator.ui.base

import com.zoho.creator.framework.exception.ZCException

/**
 * Told when coroutine work run by executeAsync ends: with null on success, else its exception.
 */
fun interface TaskCompleteListener {

    fun onTaskComplete(exception: ZCException?)
}
