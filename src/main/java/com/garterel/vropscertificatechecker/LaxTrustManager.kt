/*
 * Accepts every certificate chain: both check methods return without throwing, so any client or
 * server chain passes.
 */
package com.garterel.vropscertificatechecker

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

// Trust all SSL certificates.
internal object LaxTrustManager : X509TrustManager {
    /**
     * Returning normally means acceptance; only a thrown CertificateException would reject a
     * chain.
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
    }
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
    }
    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return null
    }
}
