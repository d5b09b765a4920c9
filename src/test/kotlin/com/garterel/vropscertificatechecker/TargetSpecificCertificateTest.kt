/*
 * Checks that TargetSpecificCertificate yields the same certificate and thumbprint whether read
 * from PEM bytes, a PEM file or a live TLS server. It also checks that each kind of bad input
 * makes the constructor throw with a message starting with a known prefix. The TLS cases run
 * against a local server on a daemon thread that serves a.p12 and completes a handshake for each
 * connection.
 */
package com.garterel.vropscertificatechecker

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class TargetSpecificCertificateTest {
    @TempDir
    lateinit var dir: Path

    /** A TLS server on the loopback address presenting the certificate of a.pem. */
    private fun tlsServer(): ServerSocket {
        // Both the PKCS12 file and its key entry use the password "changeit".
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(ByteArrayInputStream(resource("a.p12")), "changeit".toCharArray()) }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        // Null trust managers and a null random source select the defaults; the server only needs
        // its own key to present.
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagerFactory.keyManagers, null, null) }
        // Port 0 lets the system pick a free port, bound to loopback only, with a backlog of 2.
        val server = sslContext.serverSocketFactory.createServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // The thread is a daemon so it cannot keep the JVM alive. runCatching swallows failed
        // handshakes and the exception accept throws once the server is closed, after which
        // isClosed ends the loop.
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching { server.accept().use { (it as SSLSocket).startHandshake() } }
        }
        return server
    }

    @Test
    fun `reads the same certificate from PEM bytes, a PEM file and a TLS server`() {
        val fromBytes = target("a", "a.pem")
        val fromFile = TargetSpecificCertificate(Files.write(dir.resolve("a.pem"), resource("a.pem")), "a", "a server")
        assertEquals(fromBytes.certificate, fromFile.certificate)
        assertEquals(fromBytes.thumbprint, fromFile.thumbprint)
        tlsServer().use { server ->
            for (address in listOf(InetSocketAddress("127.0.0.1", server.localPort), InetSocketAddress.createUnresolved("127.0.0.1", server.localPort))) {
                assertEquals(fromBytes.certificate, TargetSpecificCertificate(address, "a", "a server").certificate)
            }
        }
    }

    @Test
    fun `refuses bad aliases, descriptions, bytes, files and ports`() {
        val pem = resource("a.pem")
        fun assertRefused(expected: String, create: () -> TargetSpecificCertificate) {
            // Any Exception subtype passes, and the message must be non-null.
            val message = assertThrows<Exception> { create() }.message!!
            assertTrue(message.startsWith(expected), message)
        }
        assertRefused("Trust store certificate alias may not be empty") { TargetSpecificCertificate(pem, "", "a server") }
        // Uppercase letters are outside the allowed alias characters.
        assertRefused("Trust store certificate alias 'A' should only contain") { TargetSpecificCertificate(pem, "A", "a server") }
        assertRefused("Certificate description may not be empty") { TargetSpecificCertificate(pem, "a", "") }
        // Bytes that are not a certificate.
        assertRefused("Error generating certificate") { TargetSpecificCertificate("no certificate".toByteArray(), "a", "a server") }
        assertRefused("Error reading certificate file") { TargetSpecificCertificate(dir.resolve("missing.pem"), "a", "a server") }
        // Binds a free port, then closes it, so a connection to it is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertRefused("Failed to retrieve certificate from ") { TargetSpecificCertificate(InetSocketAddress("127.0.0.1", closedPort), "a", "a server") }
    }
}
