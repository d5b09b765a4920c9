/*
 * Builds an X.509 certificate from raw bytes that come directly, from a file, or from the first
 * certificate a TLS server presents, and pairs it with a checked trust-store alias and a
 * description. Each secondary constructor only fetches the bytes through a companion helper and
 * hands them to the primary constructor. The primary constructor parses the bytes, derives a
 * thumbprint through AdapterBase, and stores the thumbprint and certificate text in a
 * CertificateConfig. Equality and hashing use only that thumbprint, so instances with different
 * aliases but the same certificate compare equal.
 */
package com.garterel.vropscertificatechecker

import com.integrien.alive.common.adapter3.AdapterBase
import com.integrien.alive.common.adapter3.config.CertificateConfig
import com.vmware.reprlib.Repr
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

/**
 * Represents a certificate for a specific location, i.e. a web server.
 */
class TargetSpecificCertificate {
    /**
     * Bytes exactly as supplied; they are parsed into the certificate and also kept as UTF-8 text
     * in the config.
     */
    private val pemFileBytes: ByteArray

    /** Alias of this certificate in the trust store.  */
    internal val trustStoreAlias: String
    internal val certificate: Certificate
    /**
     * Carries the thumbprint, the hostname-verification setting and the certificate text built in
     * the primary constructor.
     */
    private val certificateConfig: CertificateConfig

    /** Human-readable description of what this certificate is for.  */
    internal val description: String

    /**
     * Read from the config on every access, so equals and hashCode depend on the value set during
     * construction.
     */
    internal val thumbprint: String
        get() = certificateConfig.thumbprint

    constructor(pemFileBytes: ByteArray, trustStoreAlias: String, description: String) {
        this.pemFileBytes = pemFileBytes
        // The empty checks run before the regex, so an empty alias gets this message rather than
        // the pattern one.
        if (trustStoreAlias.isEmpty()) {
            throw Exception("Trust store certificate alias may not be empty")
        }
        if (description.isEmpty()) {
            throw Exception("Certificate description may not be empty")
        }
        this.trustStoreAlias = trustStoreAlias
        this.description = description
        // For example, "web-01" passes, while "Web_01" fails on both the capital letter and the
        // underscore.
        val certificateAliasRegex = Regex("^[-a-z0-9]+$")
        if (!certificateAliasRegex.matches(trustStoreAlias)) {
            throw Exception("Trust store certificate alias " + Repr.repr(trustStoreAlias) + " should only contain lowercase letters, digits, and hyphen")
        }
        val certificateFactory: CertificateFactory
        try {
            certificateFactory = CertificateFactory.getInstance("X.509")
        } catch (e: CertificateException) {
            throw Exception("Error getting certificate factory")
        }

        // The use block closes the stream whether or not parsing throws, and a parse error is
        // rethrown with its cause.
        this.certificate = ByteArrayInputStream(this.pemFileBytes).use { inputStream ->
            try {
                certificateFactory.generateCertificate(inputStream)
            } catch (e: CertificateException) {
                throw Exception("Error generating certificate", e)
            }
        }

        // Inside apply, this is the config, so the qualified this@TargetSpecificCertificate is
        // needed to reach the outer fields.
        certificateConfig = CertificateConfig().apply {
            try {
                thumbprint = AdapterBase.getThumbprint(this@TargetSpecificCertificate.certificate.encoded)
            } catch (e: CertificateEncodingException) {
                throw Exception("Error encoding certificate", e)
            }

            enforceHostnameVertification = false
            certificateString = String(this@TargetSpecificCertificate.pemFileBytes, Charset.forName("UTF-8"))
        }
    }

    /**
     * A read error reaches the caller wrapped with the path before any alias or description check
     * runs.
     */
    constructor(pemFilePath: Path, trustStoreAlias: String, description: String) : this(
        pemFileBytes = readPemFileBytes(pemFilePath),
        trustStoreAlias = trustStoreAlias,
        description = description
    )

    /**
     * The network fetch runs during construction, so creating an instance this way can block on
     * connect and handshake.
     */
    constructor(inetSocketAddress: InetSocketAddress, trustStoreAlias: String, description: String) : this(
        pemFileBytes = getCertificateBytesFromAddress(inetSocketAddress),
        trustStoreAlias = trustStoreAlias,
        description = description
    )

    override fun toString(): String {
        return "target-specific certificate with alias " + Repr.repr(trustStoreAlias)
    }

    override fun hashCode(): Int {
        return thumbprint.hashCode()
    }

    /**
     * Uses the same thumbprint as hashCode, which keeps equal instances hashing alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        return thumbprint == (other as TargetSpecificCertificate).thumbprint
    }

    companion object {
        private fun readPemFileBytes(pemFilePath: Path): ByteArray {
            return try {
                Files.readAllBytes(pemFilePath)
            } catch (e: IOException) {
                throw Exception("Error reading certificate file " + pemFilePath.repr(), e)
            }
        }

        /**
         * Returns the DER encoding of the first peer certificate, which the primary constructor
         * then parses.
         */
        private fun getCertificateBytesFromAddress(inetSocketAddress: InetSocketAddress): ByteArray {
            try {
                val sslContext = SSLContext.getInstance("TLSv1.2")
                // Accept whatever certificate the server presents, since the point is to fetch that certificate.
                val laxTrustManagers = arrayOf<TrustManager>(LaxTrustManager)
                sslContext.init(null, laxTrustManagers, null)

                // Connect a plain socket first and then layer TLS on top of it.
                val socketFactory = sslContext.socketFactory

                val sock = Socket()
                // An unresolved address is resolved only for the plain connect; the hostname is still
                // handed to the TLS layer below.
                val resolvedInetSocketAddress = if (inetSocketAddress.isUnresolved)
                    InetSocketAddress(inetSocketAddress.hostName, inetSocketAddress.port)
                else inetSocketAddress
                // The connect gives up after 15000 milliseconds.
                sock.connect(resolvedInetSocketAddress, 15000)

                // With autoClose set to true, closing the TLS socket also closes the plain socket
                // beneath it.
                val sslSocket = socketFactory.createSocket(
                    sock,
                    resolvedInetSocketAddress.hostName, // Hostname is needed here for TLS
                    resolvedInetSocketAddress.port,
                    true
                ) as SSLSocket
                sslSocket.use {
                    sslSocket.startHandshake()

                    // The peer chain is ordered with the server's own certificate first, and that
                    // is the one returned.
                    return sslSocket.session.peerCertificates.firstOrNull()?.encoded
                        ?: throw Exception("No certificates returned.")
                }
            } catch (e: Exception) {
                // Every failure, including the missing-certificate case above, is rethrown with
                // the original host and port.
                throw Exception("Failed to retrieve certificate from ${inetSocketAddress.hostName}:${inetSocketAddress.port}", e)
            }
        }
    }
}
