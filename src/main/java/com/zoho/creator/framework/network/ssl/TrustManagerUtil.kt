/*
 * Owns the keystore of user-trusted server certificates, loaded on first use from
 * ZCFileUtil.keyStoreFile and cached. It builds the custom trust manager that pairs the platform
 * default with a manager built from that keystore. Lookups return false or null until
 * getTrustManagers has loaded the keystore. Adding a certificate updates the in-memory keystore,
 * writes it to file in the background, and rebuilds the default socket factory so new connections
 * use the updated trust.
 */
package com.zoho.creator.framework.network.ssl

import android.os.Build
import android.util.Log

import com.zoho.creator.framework.network.CustomSocketFactory
import com.zoho.creator.framework.utils.ZCFileUtil

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TrustManagerUtil {
    private var keyStore: KeyStore? = null

    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    fun getTrustManagers(hostName: String?): Array<TrustManager?>? {
        // Loads the saved keystore, or an empty one, only on the first call; later calls reuse the
        // cached instance.
        var keyStore =
            if (this.keyStore == null) loadFromKeyStoreFile() else this.keyStore

        val tmFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialising with a null KeyStore yields the platform's default anchors; re-initialising
        // with the user keystore yields a manager that trusts only the stored certificates. The
        // first manager is taken each time.
        tmFactory.init(null as KeyStore?)
        val defaultTrustManager = tmFactory.trustManagers[0]
        tmFactory.init(keyStore)
        val localTrustManager = tmFactory.trustManagers[0]
        if (defaultTrustManager is X509TrustManager && localTrustManager is X509TrustManager) {
            // The extended variant needs API 24 (N) and an extended default manager; otherwise the
            // host name is fixed into the older variant.
            val customTrustManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && defaultTrustManager is X509ExtendedTrustManager) {
                CustomTrustManagerApi24(
                    defaultTrustManager,
                    localTrustManager as X509ExtendedTrustManager
                )
            } else {
                CustomTrustManagerBelowApi24(
                    defaultTrustManager,
                    localTrustManager,
                    hostName
                )
            }
            // The keystore is cached only when a custom manager was built.
            this.keyStore = keyStore
            return arrayOf<TrustManager?>(customTrustManager)
        }
        // Reached when the factory returns managers that are not X509TrustManager.
        return null
    }

    fun isCertificateTrustedByUser(hostName: String): Boolean {
        keyStore?.let {
            // Aliases are host names, so this is an exact host match; it is false while no
            // keystore is loaded.
            return it.containsAlias(hostName)
        }
        return false
    }

    fun addServerCertificateToKeyStore(
        hostName: String,
        certificateChain: Array<X509Certificate>
    ) {
        // Index 0 is the server's own certificate; only it is stored, under the host alias,
        // replacing any earlier entry for that host.
        val lastCertificate = certificateChain[0]
        keyStore?.let {
            it.setCertificateEntry(hostName, lastCertificate)
        }
        // Requires a loaded keystore. The file write is launched asynchronously, so this returns
        // before the data is on disk.
        storeKeystoreInFile(keyStore!!)
        // Requires that the default SSL socket factory is a CustomSocketFactory, so that it can
        // rebuild with the new trust.
        val defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        (defaultSSLSocketFactory as CustomSocketFactory).reInitalizeDefaultSSLSocketFactory()
    }

    fun removeAllCertificateFromKeyStore() {
        val savedKeyStoreFile = ZCFileUtil.keyStoreFile
        if (savedKeyStoreFile.exists()) {
            // Consent flags are cleared only when a saved file existed.
            SSLUtil.isConsentScreenShown.clear()
            savedKeyStoreFile.delete()
        }
        // Also empties the cached keystore, so the trust managers built next do not keep the
        // removed hosts.
        val hostNames = keyStore?.aliases()
        hostNames?.let {
            while (it.hasMoreElements()) {
                val hostName = it.nextElement()
                keyStore?.let { keyStore ->
                    keyStore.deleteEntry(hostName)
                }
            }
        }
    }

    fun getServerCertificateForDomain(hostName: String): X509Certificate? {
        val certificate = keyStore?.getCertificate(hostName)
        // A missing alias, or a non-X509 entry, gives null.
        return if (certificate is X509Certificate) certificate else null
    }

    fun wrapExceptionAndThrowIt(
        hostName: String,
        certificates: Array<X509Certificate>?,
        exception: Throwable
    ) {
        // With no certificates there is nothing to show the user, so the original failure is
        // rethrown.
        if (certificates == null || certificates.isEmpty()) {
            throw exception
        }
        throw ZCCertificateException(SSLCertificateHolder(hostName, certificates), exception)
    }

    private fun loadFromKeyStoreFile(): KeyStore {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        val savedKeyStoreFile = ZCFileUtil.keyStoreFile
        // With no saved file, load(null, null) creates an empty keystore.
        if (savedKeyStoreFile.exists()) {
            val trustStore: InputStream = FileInputStream(savedKeyStoreFile)
            val password = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray()
            keyStore.load(trustStore, password)
        } else {
            keyStore.load(null, null)
        }

        return keyStore
    }

    private fun storeKeystoreInFile(keyStore: KeyStore) {
        // Launched on Main and then switched to IO for the file write; failures are only logged.
        coroutineScope.launch {
            withContext(Dispatchers.IO){
                try {
                    val savedKeyStoreFile = ZCFileUtil.keyStoreFile
                    val fos =
                        FileOutputStream(savedKeyStoreFile)
                    val password = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray()
                    keyStore.store(fos, password)
                    fos.close()
                } catch (e:Exception){
                    Log.e("Trust Manager Util",e.message?:"")
                }
            }
        }
    }
}
