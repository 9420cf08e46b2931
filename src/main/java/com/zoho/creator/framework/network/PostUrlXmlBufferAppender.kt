/*
 * Callback that collects text by appending every string passed to it onto the supplied
 * StringBuilder.
 */
package com.zoho.creator.framework.network

import kotlin.jvm.internal.Lambda

internal class PostUrlXmlBufferAppender(private val responseBuffer: java.lang.StringBuilder) : Lambda<Unit>(1),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        responseBuffer.append(p1) }
}
