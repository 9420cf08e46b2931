package com.zoho.creator.framework.network.ssl

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

/**
 * Wraps the default host name verifier. When the default verifier rejects a
 * host, the host is still accepted if the user has explicitly trusted the
 * certificate presented for it (see TrustManagerUtil).
 */
class CustomHostNameVerifier internal constructor(private val defaultHostnameVerifier: HostnameVerifier) :
    HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession?): Boolean {
        // The host is accepted only if the default verifier passes or the user has trusted a
        // certificate for this exact host name.
        val verify = defaultHostnameVerifier.verify(hostname, session)
        return if (verify) {
            true
        } else {
            val isCertificateTrustedByUser =
                TrustManagerUtil.isCertificateTrustedByUser(hostname) &&
                        isPresentedCertificateStored(hostname, session)
            isCertificateTrustedByUser
        }
    }

    /**
     * Matches the leaf certificate the server presents against the stored one, so trusting a host
     * does not carry over to a different certificate.
     */
    private fun isPresentedCertificateStored(hostname: String, session: SSLSession?): Boolean {
        val storedCertificate = TrustManagerUtil.getServerCertificateForDomain(hostname) ?: return false
        // An unverified peer reads as "nothing presented" and rejects the host rather than
        // propagating the exception.
        val peerCertificates = try {
            session?.peerCertificates
        } catch (e: SSLPeerUnverifiedException) {
            null
        }
        if (peerCertificates == null || peerCertificates.isEmpty()) {
            return false
        }
        return peerCertificates[0] == storedCertificate
    }

}
