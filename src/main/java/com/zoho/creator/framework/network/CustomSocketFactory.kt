/*
 * Wraps a delegate SSLSocketFactory and passes each socket it creates through a step that limits
 * SSL sockets to a single TLS version. That version is chosen the first time an SSL socket is
 * configured and is cached in a companion field. The constructor picks the delegate. When the
 * build configuration allows bypassing SSL errors with consent, it installs a wrapping hostname
 * verifier process-wide and builds a TLS context from TrustManagerUtil's trust managers for the
 * URL. Otherwise it uses a TLS context with platform defaults. The companion helpers launch
 * SSLSecurityConsentActivity for a stored domain certificate or for a certificate exception.
 */
package com.zoho.creator.framework.network

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.network.ssl.CustomHostNameVerifier
import com.zoho.creator.framework.network.ssl.SSLCertificateHolder
import com.zoho.creator.framework.network.ssl.SSLUtil
import com.zoho.creator.framework.network.ssl.TrustManagerUtil
import com.zoho.creator.framework.network.ssl.ZCCertificateException
import com.zoho.creator.framework.network.ssl.activities.SSLSecurityConsentActivity
import com.zoho.creator.framework.utils.ZOHOCreator
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class CustomSocketFactory : SSLSocketFactory {
    /**
     * This is the delegate that actually creates sockets; it is a var because
     * reInitalizeDefaultSSLSocketFactory replaces it.
     */
    private var internalSSLSocketFactory: SSLSocketFactory

    @Throws(NoSuchAlgorithmException::class, KeyManagementException::class)
    constructor(url: String?) {

        val buildConfiguration = ZOHOCreator.buildConfiguration

        // In consent mode the current default hostname verifier is handed to
        // CustomHostNameVerifier, and the wrapper then becomes the HttpsURLConnection default for
        // the whole process.
        if (buildConfiguration.bypassSSLErrorWithConsent) {
            //For Showing Consent Screen
            val defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            HttpsURLConnection.setDefaultHostnameVerifier(CustomHostNameVerifier(defaultHostnameVerifier))
            internalSSLSocketFactory = getSSLSocketFactory(url)
        } else {
            val context = SSLContext.getInstance("TLS")
            // Null key managers, trust managers and random source make SSLContext use the
            // platform's installed defaults.
            context.init(null, null, null)
            internalSSLSocketFactory = context.socketFactory
        }

    }

    /**
     * The no-argument form passes a null URL, and only the consent branch forwards that URL to
     * TrustManagerUtil.
     */
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    constructor() : this(null)

    override fun getDefaultCipherSuites(): Array<String> {
        return internalSSLSocketFactory.getDefaultCipherSuites()
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return internalSSLSocketFactory.getSupportedCipherSuites()
    }

    /**
     * The socket is still unconnected here, so the protocols set by enableTLSOnSocket are in place
     * before any handshake.
     */
    @Throws(IOException::class)
    override fun createSocket(): Socket {
        val socket = internalSSLSocketFactory.createSocket()
        enableTLSOnSocket(socket)
        return socket
    }

    /**
     * This layered form wraps an existing connected socket; autoClose decides whether closing the
     * SSL socket also closes the underlying one.
     */
    @Throws(IOException::class)
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val createdSocket = internalSSLSocketFactory.createSocket(socket, host, port, autoClose)
        enableTLSOnSocket(createdSocket)
        return createdSocket
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int): Socket {
        val socket = internalSSLSocketFactory.createSocket(host, port)
        enableTLSOnSocket(socket)
        return socket
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int, inetAddress: InetAddress, localPort: Int): Socket {
        val socket = internalSSLSocketFactory.createSocket(host, port, inetAddress, localPort)
        enableTLSOnSocket(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(inetAddress: InetAddress, port: Int): Socket {
        val socket = internalSSLSocketFactory.createSocket(inetAddress, port)
        enableTLSOnSocket(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(inetAddress: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = internalSSLSocketFactory.createSocket(inetAddress, port, localAddress, localPort)
        enableTLSOnSocket(socket)
        return socket
    }

    /**
     * Null and non-SSL sockets are returned untouched. On first use, the supported protocols are
     * scanned and only the highest of TLSv1.2, TLSv1.1 and TLSv1 is kept. For example, supported
     * [SSLv3, TLSv1, TLSv1.1] gives [TLSv1.1]. That choice is then cached for later sockets from
     * any instance.
     */
    private fun enableTLSOnSocket(socket: Socket?): Socket? {
        if (socket != null && socket is SSLSocket) {

            socket?.let { sslSocket ->


                val supportedProtocols = sslSocket.getSupportedProtocols()

                var finalEnabledProtocols = enabledProtocols
                if (finalEnabledProtocols == null) {
                    var isTLSV11Supported = false
                    var isTLSV12Supported = false
                    var isTLSV1Supported = false
                    val protocolList = ArrayList<String>(3)
                    for (protocol in supportedProtocols) {
                        if (protocol != null) {
                            when (protocol) {
                                "TLSv1.1" -> isTLSV11Supported = true
                                "TLSv1.2" -> isTLSV12Supported = true
                                "TLSv1" -> isTLSV1Supported = true
                            }
                        }
                    }
                    // Exactly one version is enabled, never a range, and if none of the three is
                    // supported the list stays empty.
                    if (isTLSV12Supported) {
                        protocolList.add("TLSv1.2")
                    } else if (isTLSV11Supported) {
                        protocolList.add("TLSv1.1")
                    } else if (isTLSV1Supported) {
                        protocolList.add("TLSv1")
                    }

                    // Without TLSv1.2, the full supported list goes to
                    // addNonFatelExceptionOnlyOnceForSSLVersion; with it,
                    // changePreferenceIfSSLVersionUpgraded gets true. Neither call happens when
                    // mobileInterface is null.
                    if (!isTLSV12Supported) {
                        ZOHOCreator.mobileInterface?.addNonFatelExceptionOnlyOnceForSSLVersion(supportedProtocols)
                    } else {
                        ZOHOCreator.mobileInterface?.changePreferenceIfSSLVersionUpgraded(isTLSV12Supported)
                    }

                    finalEnabledProtocols = protocolList.toTypedArray()


                    // The result is cached even when empty, so later sockets reuse this choice
                    // even if their own supported protocols differ.
                    enabledProtocols = finalEnabledProtocols
                }

                // An empty list is not applied, so the socket keeps its default protocols in that
                // case.
                if ((enabledProtocols?.size ?: 0 != 0)) {
                    sslSocket.setEnabledProtocols(enabledProtocols)
                }

            }

        }
        return socket
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    internal fun reInitalizeDefaultSSLSocketFactory() {
        internalSSLSocketFactory = getSSLSocketFactory(null)
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    private fun getSSLSocketFactory(url: String?): SSLSocketFactory {
        // If this returns null, SSLContext.init falls back to the platform's default trust
        // managers.
        val trustManagers = TrustManagerUtil.getTrustManagers(url)
        if (trustManagers != null) {
            val trustManager = trustManagers[0]
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagers, null)
        return sslContext.socketFactory
    }


    companion object {
        /**
         * This value is shared by all instances and starts as null; once the first SSL socket sets
         * it, it stays fixed for the life of the process.
         */
        private var enabledProtocols: Array<out String>? = null

        /**
         * for showing Consent.
         */
        @Throws(KeyStoreException::class)
        fun showConsentForInvalidSSLCertificateForDomain(activity: AppCompatActivity, fragment: Fragment?, hostName: String, requestCode: Int): Boolean {
            // Returns true only when a consent screen was actually launched for the host; the host
            // name doubles as the key for the certificate lookup and the shown-flag map.
            hostName.let { url ->

                val certificateForDomain = TrustManagerUtil.getServerCertificateForDomain(url)
                certificateForDomain?.let {

                    // The consent screen opens only if it is not already marked shown for this
                    // host and the mobile interface does not refuse; a null interface gives null,
                    // which passes the != false test.
                    if (SSLUtil.isConsentScreenShown[url] != true && ZOHOCreator.mobileInterface?.isConsentShouldShownToUserForSSLError(activity) != false) {
                        val intentForCertificateHolder = SSLSecurityConsentActivity.getIntentForCertificateHolder(activity, SSLCertificateHolder(url, arrayOf(it)))
                        // Launching through the fragment sends the result to the fragment's
                        // onActivityResult instead of the activity's.
                        if (fragment != null) {
                            fragment.startActivityForResult(intentForCertificateHolder, requestCode)
                        } else {
                            activity.startActivityForResult(intentForCertificateHolder, requestCode)
                        }
                        return true
                    }

                }
            }
            // The result is false when no certificate is stored for the host or when consent was
            // suppressed.
            return false
        }

        /**
         * for showing Consent for InvalidSSLCertificate.
         */
        fun showConsentForInvalidSSLCertificateIfRequired(activity: AppCompatActivity, exception: ZCException, requestCode: Int) {
            // The certificate exception may be one or two causes deep, and the deeper cause is
            // checked first; if neither is a ZCCertificateException, nothing is launched.
            val certificateException = ((exception.cause?.cause as? ZCCertificateException) ?: (exception.cause as? ZCCertificateException))
            certificateException?.let {
                activity.startActivityForResult(SSLSecurityConsentActivity.getIntentForException(activity, it), requestCode)
            }
        }


        /**
         * The host name is passed straight through to TrustManagerUtil.isCertificateTrustedByUser.
         */
        fun isDomainHaveUnTrustedSSLCertificate(hostName: String): Boolean {
            return TrustManagerUtil.isCertificateTrustedByUser(hostName)
        }
    }


}
