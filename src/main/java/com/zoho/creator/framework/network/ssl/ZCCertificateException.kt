/*
 * A certificate failure that carries the rejected host and chain, so a caller can show the
 * certificate and offer to trust it.
 */
package com.zoho.creator.framework.network.ssl

import java.security.cert.CertificateException

class ZCCertificateException internal constructor(
    internal val certificateDetails: SSLCertificateHolder,
    exception: Throwable
) : CertificateException(exception.message) {


    init {
        initCause(exception)
    }

    /**
     * Skips capturing a stack; the cause set in init keeps the original trace.
     */
    override fun fillInStackTrace(): Throwable {
        return this
    }
}
