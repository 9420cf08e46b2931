/*
 * Accumulates text: each invocation appends its argument to the StringBuilder given at
 * construction.
 */
package com.zoho.creator.framework.network

import kotlin.jvm.internal.Lambda

internal class UploadFileBufferAppender(private val responseBuffer: java.lang.StringBuilder) : Lambda<Unit>(1),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        responseBuffer.append(p1)
    }
}
