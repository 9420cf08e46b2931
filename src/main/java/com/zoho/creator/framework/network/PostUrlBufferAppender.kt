/*
 * Appends each string it is called with to whichever StringBuilder the shared Ref currently holds.
 */
package com.zoho.creator.framework.network

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class PostUrlBufferAppender(private val responseBuffer: Ref.ObjectRef<StringBuilder>) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(p1: String) {
        responseBuffer.element.append(p1) }
}
