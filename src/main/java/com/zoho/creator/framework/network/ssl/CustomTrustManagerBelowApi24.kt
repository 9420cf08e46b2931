/*
 * Does the same as the API 24 manager for older platforms, where the host name is given at
 * construction instead of being read from the socket. A failure in the base check falls back to
 * the local, user-trusted manager when a host is set. If that also fails, the original exception
 * is wrapped with the host and chain.
 */
package com.zoho.creator.framework.network.ssl

import android.net.http.X509TrustManagerExtensions
import android.os.Build

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class CustomTrustManagerBelowApi24 internal constructor(private val baseTrustManager: X509TrustManager, private val localTrustManager: X509TrustManager, private var hostName:String?):
    X509TrustManager {
    /**
     * X509TrustManagerExtensions exists from API 17 (JELLY_BEAN_MR1) on and gives a host-aware
     * check; below that both fields are null and the plain two-argument check is used.
     */
    private val x509Extension: X509TrustManagerExtensions? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        X509TrustManagerExtensions(baseTrustManager)
    } else {
        null
    }
    private val localTrustManagerX509Extension: X509TrustManagerExtensions? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        X509TrustManagerExtensions(localTrustManager)
    } else {
        null
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        baseTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(certificateChain: Array<X509Certificate>?, authType: String?) {
        try {
            if (x509Extension != null) {
                x509Extension.checkServerTrusted(certificateChain, authType, hostName)
            } else {
                baseTrustManager.checkServerTrusted(certificateChain, authType)
            }
        } catch (exception: Throwable) {
            // A local copy of the mutable property, so the null and empty checks hold for the
            // calls below.
            val hostName = hostName
            if (hostName == null || hostName.isEmpty()) {
                throw exception
            }
            try {
                if (localTrustManagerX509Extension != null) {
                    localTrustManagerX509Extension.checkServerTrusted(
                        certificateChain,
                        authType,
                        hostName
                    )
                } else {
                    localTrustManager.checkServerTrusted(certificateChain, authType)
                }
            } catch (other: Exception) {
                // Wraps the base manager's failure, not the local one's, so the user sees why the
                // default trust check rejected the server.
                TrustManagerUtil.wrapExceptionAndThrowIt(
                    hostName,
                    certificateChain,
                    exception
                )
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?> {
        return baseTrustManager.acceptedIssuers
    }

}
