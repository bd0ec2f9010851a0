/*
 * Shared paging and retry constants, plus a helper that builds an SSL socket factory from a given
 * trust manager. The helper also installs that factory and a hostname verifier as process-wide
 * defaults for HttpsURLConnection.
 */
package com.taltarex.uniplugin.https

import java.security.SecureRandom

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

interface BaseApi {
    companion object {
        const val FIRST_PAGE_INDEX = 1
        const val DEFAULT_PAGE_SIZE = 20
        const val FAILURE_RETRY_TIMES = 1
        fun createSSLSocketFactory(trust: X509TrustManager, hostnameVerifier: HostnameVerifier): SSLSocketFactory? {
            var sSLSocketFactory: SSLSocketFactory? = null
            try {
                val sc: SSLContext = SSLContext.getInstance("SSL")
                sc.init(null, arrayOf<TrustManager?>(trust), SecureRandom())
                sSLSocketFactory = sc.getSocketFactory()
                // These two setters affect every later HttpsURLConnection in the process, not just
                // one client.
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier)
                HttpsURLConnection.setDefaultSSLSocketFactory(sSLSocketFactory)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return sSLSocketFactory
        }
    }
}
