/*
 * Tests that VropsGlobalTrustStore opens the store with the plain password key, with the encrypted
 * key decrypted through Crypt, and with the plain key when both are present. The key-file system
 * property is cleared after each test so it does not leak into others.
 */
package com.garterel.vropscertificatechecker

import com.integrien.alive.common.security.Crypt
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VropsGlobalTrustStoreTest {
    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun clearKeySetting() {
        System.clearProperty(Crypt.KEY_FILE_PROPERTY)
    }

    @Test
    fun `opens with the plain or the encrypted password, the plain one first`() {
        val a = target("a", "a.pem")
        val metadata = writeStore(dir, a)
        fun assertOpens(passwordProperties: String) {
            Files.writeString(metadata.passwordPropertiesFile, passwordProperties)
            assertTrue(a in VropsGlobalTrustStore(metadata, AdapterLoggerFactory()))
        }
        assertOpens("ssltruststorePassword=$PASSWORD")
        // Sixteen bytes 0 through 15, Base64 encoded, give an AES-128 key in the form Crypt reads
        // from the key file.
        val keyFile = Files.writeString(dir.resolve("key"), Base64.getEncoder().encodeToString(ByteArray(16) { it.toByte() }))
        System.setProperty(Crypt.KEY_FILE_PROPERTY, keyFile.toString())
        assertOpens("ssltruststorePassword.encrypted=${Crypt.getDefaultCrypt().encrypt(PASSWORD)}")
        // The encrypted value cannot be decrypted, so a successful open shows the plain password
        // is used.
        assertOpens("ssltruststorePassword=$PASSWORD\nssltruststorePassword.encrypted=not-this-one")
    }
}
