/*
 * A trust manager for API 24 and later. Every client check, and the server check that has no
 * socket or engine, goes straight to the platform default manager. For the socket and engine
 * server checks, a rejection by the default manager leads to a second check against the local
 * manager, which holds only certificates the user has trusted. That second check happens only when
 * the handshake host is known. If it also fails, the default manager's exception is rethrown as a
 * ZCCertificateException, so the caller gets the host and chain to show the user.
 */
package com.zoho.creator.framework.network.ssl

import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedTrustManager

class CustomTrustManagerApi24 internal constructor(
    private val baseTrustManager: X509ExtendedTrustManager,
    private val localTrustManager: X509ExtendedTrustManager
) : X509ExtendedTrustManager() {

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {
        baseTrustManager.checkClientTrusted(chain, authType, socket)
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {
        baseTrustManager.checkClientTrusted(chain, authType, engine)
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        baseTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(
        certificateChain: Array<X509Certificate>?,
        authType: String?,
        socket: Socket?
    ) {
        // Read from the in-progress handshake session before validation; for a socket that is not
        // an SSLSocket it stays null, so a failure is rethrown unchanged.
        var hostName: String? = null
        if (socket is SSLSocket) {
            hostName = socket.handshakeSession.peerHost
        }
        try {
            baseTrustManager.checkServerTrusted(certificateChain, authType, socket)
        } catch (exception: Throwable) {
            // User-trusted certificates are stored under the host name, so without a host there is
            // nothing to fall back to and the original failure propagates.
            if (hostName == null || hostName.isEmpty()) {
                throw exception
            }
            try {
                localTrustManager.checkServerTrusted(certificateChain, authType, socket)
            } catch (other: Exception) {
                // The base manager's exception is passed on, not the local one's. If the chain is
                // null or empty it is rethrown as is.
                TrustManagerUtil.wrapExceptionAndThrowIt(hostName, certificateChain, exception)
            }
        }
    }

    override fun checkServerTrusted(
        certificateChain: Array<X509Certificate>?,
        authType: String?,
        engine: SSLEngine?
    ) {
        var hostName: String? = null
        // The engine, or its handshake session, may be null; then hostName stays null and no
        // fallback is tried.
        val handshakeSession = engine?.handshakeSession
        if (handshakeSession != null) {
            hostName = handshakeSession.peerHost
        }
        try {
            baseTrustManager.checkServerTrusted(certificateChain, authType, engine)
        } catch (exception: Throwable) {
            if (hostName == null || hostName.isEmpty()) {
                throw exception
            }
            try {
                localTrustManager.checkServerTrusted(certificateChain, authType, engine)
            } catch (other: Exception) {
                TrustManagerUtil.wrapExceptionAndThrowIt(hostName, certificateChain, exception)
            }
        }
    }

    /**
     * No host is available here, so only the default manager decides.
     */
    @Throws(CertificateException::class)
    override fun checkServerTrusted(certificateChain: Array<X509Certificate>?, authType: String?) {
        baseTrustManager.checkServerTrusted(certificateChain, authType)
    }

    /**
     * Only the default manager's issuers are reported; certificates trusted by the user are not
     * listed.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate?> {
        return baseTrustManager.acceptedIssuers
    }

}
