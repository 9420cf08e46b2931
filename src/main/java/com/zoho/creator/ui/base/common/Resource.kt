/*
 * An immutable result wrapper that pairs a status with data or an exception, plus async
 * properties; the private constructor limits creation to three factories.
 */
package com.zoho.creator.ui.base.common

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.ui.base.AsyncProperties

class Resource<out T> private constructor(val status: ResourceStatus, val data : T?, val zcException: ZCException?,val asyncProperties: AsyncProperties){

    companion object{

        /**
         * Data may be null even on success.
         */
        fun <T> success(data : T?,asyncProperties: AsyncProperties) : Resource<T> = Resource(ResourceStatus.SUCCESS, data, null,asyncProperties)

        fun <T> failure(zcException: ZCException,asyncProperties: AsyncProperties) : Resource<T> = Resource(ResourceStatus.ERROR, null, zcException,asyncProperties)

        /**
         * Carries neither data nor an exception.
         */
        fun <T> loading(asyncProperties: AsyncProperties) : Resource<T> = Resource(ResourceStatus.LOADING, null, null,asyncProperties)
    }
}
