package com.zoho.accounts.zohoaccounts.networking

import javax.net.ssl.SSLContext

/**
 * The TLS 1.2 socket factory over a fresh TLSv1.2 context, for Volley's HurlStack on old devices.
 */
class CustomSocketFactory : Tls12SocketFactory(SSLContext.getInstance("TLSv1.2").apply { init(null, null, null) }.socketFactory)
