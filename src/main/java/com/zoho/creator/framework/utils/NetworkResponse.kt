/*
 * Holds the outcome of a network call as either a value or a ZCException, together with the time
 * the call started. Callers must check isFailure before reading value or exception, because each
 * getter asserts non-null and throws on the wrong branch.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException

class NetworkResponse<T> private constructor(
    private val valueObj: T?,
    tag: String?,
    val networkInitiatedTime: Long,
    private val exceptionObj: ZCException? = null
) {

    /**
     * Failure depends only on whether an exception was stored, not on the value.
     */
    val isFailure: Boolean
        get() = exceptionObj != null


    val value: T
        get() = valueObj!!

    val exception: ZCException
        get() = exceptionObj!!

    companion object {
        fun <T> success(value: T, tag: String?, networkInitiatedTime: Long): NetworkResponse<T> {
            return NetworkResponse(value, tag, networkInitiatedTime)
        }

        fun <T> failure(exception: ZCException, networkInitiatedTime: Long): NetworkResponse<T> {
            return NetworkResponse<T>(null, null, networkInitiatedTime, exception)
        }
    }
}
