/*
 * In-memory state for the certificate consent flow. It holds a map of hosts, which
 * removeAllCertificateFromKeyStore clears. It also holds a cache that passes SSLCertificateHolder
 * objects by key.
 */
package com.zoho.creator.framework.network.ssl

object SSLUtil {
    val isConsentScreenShown = HashMap<String, Boolean>()

    private val cacheHashMap = HashMap<String,SSLCertificateHolder>()



    /**
     * Trusts the holder's chain for its host by writing it to the key store, which also rebuilds
     * the default socket factory.
     */
    fun allowThisCertificate(certificateHolder: SSLCertificateHolder) {
        TrustManagerUtil.addServerCertificateToKeyStore(
            certificateHolder.hostName,
            certificateHolder.certificates
        )


    }

    fun addToIntentCache(uniqueKey:String,sslCertificateHolder: SSLCertificateHolder){
        cacheHashMap[uniqueKey] = sslCertificateHolder
    }

    fun getIntentDataFromCache(uniqueKey:String):SSLCertificateHolder?{
        return cacheHashMap[uniqueKey]
    }
}
