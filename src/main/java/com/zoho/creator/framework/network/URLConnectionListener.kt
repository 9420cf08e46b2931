/*
 * Callback hook through which networking code hands the opened URLConnection to an interested
 * caller.
 */
package com.zoho.creator.framework.network

import java.net.URLConnection

/**
 * Called once the connection has answered and before its body is read, so the listener can look at
 * the response headers first.
 */
interface URLConnectionListener {
    fun onURLConnectionCreated(urlConnection: URLConnection)
}
