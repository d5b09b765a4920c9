/*
 * Tests CertificateChecker.check against JKS stores written by writeStore: success when every
 * target is present, UNKNOWN_CERTIFICATE naming the first missing target without touching the
 * store file, accepted entries moving from the instance's trusted list and the certificate map
 * into the store, and FAILURE messages for bad input. The check helper builds a new checker for
 * each call, but the instance and certificateMap fields persist across calls within one test;
 * JUnit's default per-method lifecycle gives each test fresh ones.
 */
package com.garterel.vropscertificatechecker

import com.integrien.alive.common.adapter3.CheckCertificateResult
import com.integrien.alive.common.adapter3.CheckCertificateResult.CheckCertificateResultState.FAILURE
import com.integrien.alive.common.adapter3.CheckCertificateResult.CheckCertificateResultState.SUCCESS
import com.integrien.alive.common.adapter3.CheckCertificateResult.CheckCertificateResultState.UNKNOWN_CERTIFICATE
import com.integrien.alive.common.adapter3.config.AdapterConfig
import com.integrien.alive.common.adapter3.config.CertificateConfig
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CertificateCheckerTest {
    @TempDir
    lateinit var dir: Path
    private val a = target("a", "a.pem")
    private val b = target("b", "b.pem")
    private val instance = ResourceConfig("instance")
    private val certificateMap = HashMap<String, CertificateConfig>()

    /**
     * Wraps the shared instance in a new AdapterConfig each call, so changes the checker makes to
     * its trusted list stay visible to the test.
     */
    private fun check(metadata: TrustStoreMetadata, vararg targets: TargetSpecificCertificate): CheckCertificateResult =
        CertificateChecker(targets.asList(), metadata, AdapterLoggerFactory()).check(AdapterConfig(instance), certificateMap)

    private fun config(thumbprint: String) = CertificateConfig().also { it.thumbprint = thumbprint }

    @Test
    fun `succeeds when every certificate is in the store under any alias`() {
        // The store holds the certificates under "stored-0" and "stored-1", not "a" and "b", so
        // success here shows matching is by certificate, not by alias.
        val result = check(writeStore(dir, a, b), a, b)
        assertEquals(SUCCESS, result.state)
        assertTrue(result.isPassesHostnameVerification)
    }

    @Test
    fun `reports the first missing untrusted certificate and leaves the store file alone`() {
        val metadata = writeStore(dir)
        val before = Files.readAllBytes(metadata.storeFile)
        val result = check(metadata, a, b)
        assertEquals(UNKNOWN_CERTIFICATE, result.state)
        // Both a and b are missing, yet only a is reported: the first missing target in the order
        // given.
        assertArrayEquals(arrayOf(a.certificate), result.certificateChain)
        assertTrue(result.localizedMessage.text.startsWith("a server TLS certificate missing"))
        // Comparing the raw bytes shows that reporting an unknown certificate writes nothing to
        // the store.
        assertArrayEquals(before, Files.readAllBytes(metadata.storeFile))
    }

    @Test
    fun `moves accepted certificates from the trusted list into the store`() {
        val other = config("other")
        // The thumbprint "other" matches no target, so it must survive in both the list and the
        // map.
        instance.trustedCertificates = listOf(config(a.thumbprint), other, config(b.thumbprint))
        // Fills the map keyed by thumbprint, mirroring the trusted list as the server would.
        instance.trustedCertificates.associateByTo(certificateMap) { it.thumbprint }
        val metadata = writeStore(dir)
        // The store starts empty, so SUCCESS can only come from moving the two accepted
        // certificates into it.
        assertEquals(SUCCESS, check(metadata, a, b).state)
        assertEquals(listOf(other), instance.trustedCertificates)
        assertEquals(setOf("other"), certificateMap.keys)
        // Reopening the store from its file shows the moves were written to disk.
        val store = VropsGlobalTrustStore(metadata, AdapterLoggerFactory())
        assertTrue(a in store && b in store)
    }

    @Test
    fun `fails with the message of what went wrong`() {
        val metadata = writeStore(dir, a)
        fun assertFailure(expected: String, metadata: TrustStoreMetadata, vararg targets: TargetSpecificCertificate) {
            val result = check(metadata, *targets)
            assertEquals(FAILURE, result.state)
            assertTrue(result.message.startsWith(expected), result.message)
        }
        assertFailure("Must provide at least one target-specific certificate", metadata)
        // The same PEM under a second alias counts as a duplicate certificate.
        assertFailure("Found existing certificate", metadata, a, target("a-again", "a.pem"))
        // The password file does not exist.
        assertFailure("Could not obtain trust store password", TrustStoreMetadata(metadata.storeFile, dir.resolve("missing")), a)
        // The key is right but the password is wrong, so the store cannot be opened.
        Files.writeString(metadata.passwordPropertiesFile, "ssltruststorePassword=wrong")
        assertFailure("Failed to read trust store", metadata, a)
        // The password is right but sits under an unrecognised key.
        Files.writeString(metadata.passwordPropertiesFile, "password=$PASSWORD")
        assertFailure("Trust store password keys", metadata, a)
    }
}
