package com.zoho.creator.framework.network.ssl

import java.security.cert.X509Certificate

/**
 * The host and the certificate chain it presented, kept while the user is asked whether to trust it.
 */
class SSLCertificateHolder(val hostName: String, val certificates: Array<X509Certificate>)
