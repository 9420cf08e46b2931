/*
 * Implementers must return an interceptor, because the return type does not allow null.
 */
package com.zoho.creator.ui.base.openurl

/**
 * A fragment or activity with its own open-URL interceptor, asked before the default one.
 */
interface OpenUrlInterceptorProvider {

    fun getOpenUrlInterceptor(): OpenUrlInterceptor
}
