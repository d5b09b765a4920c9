/*
 * Loads a JKS trust store from disk, using a password read from a properties file, and keeps an
 * in-memory set of the certificates it holds. The constructor does all the reading in a fixed
 * order: it loads the properties, picks the password, loads the keystore, then fills the
 * certificate cache. Each call to add updates both the keystore and the cache, then rewrites the
 * whole store file with the same password. Membership is checked against the cache only.
 */
package com.garterel.vropscertificatechecker

import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.security.Crypt
import com.vmware.reprlib.Repr
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Path
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.util.Properties

private const val TRUSTSTORE_TYPE = "JKS"
private const val TRUSTSTORE_PASSWORD_KEY = "ssltruststorePassword"
private const val ENCRYPTED_TRUSTSTORE_PASSWORD_KEY = "ssltruststorePassword.encrypted"

class VropsGlobalTrustStore(trustStoreMetadata: TrustStoreMetadata, loggerFactory: AdapterLoggerFactory) {
    private val storeFile: Path = trustStoreMetadata.storeFile
    private val logger: Logger = loggerFactory.getLogger(javaClass)
    private val password: CharArray
    private val keyStore: KeyStore
    /**
     * Certificates are compared by equality, so one certificate stored under two aliases appears
     * once here.
     */
    private val certificates: MutableSet<Certificate>

    init {
        logger.debug("Reading trust store password properties file ${trustStoreMetadata.passwordPropertiesFile.repr()}")
        val passwordProps = Properties()
        try {
            FileInputStream(trustStoreMetadata.passwordPropertiesFile.toFile()).use { passwordProps.load(it) }
        } catch (e: IOException) {
            throw Exception("Could not obtain trust store password", e)
        }

        logger.debug(
            "Reading trust store password from property with key " +
                    "${Repr.repr(TRUSTSTORE_PASSWORD_KEY)} or ${Repr.repr(ENCRYPTED_TRUSTSTORE_PASSWORD_KEY)}"
        )
        // Both keys are read up front, but the encrypted value is decrypted only when no plaintext
        // key exists. With neither key present, construction fails.
        val encryptedPassword = passwordProps.getProperty(ENCRYPTED_TRUSTSTORE_PASSWORD_KEY)
        val plainTextPassword = passwordProps.getProperty(TRUSTSTORE_PASSWORD_KEY)
        // A plaintext password takes precedence over the encrypted one
        password = when {
            plainTextPassword != null -> {
                logger.debug("Using trust store password with key ${Repr.repr(TRUSTSTORE_PASSWORD_KEY)}")
                plainTextPassword.toCharArray()
            }
            encryptedPassword != null -> {
                val decrypted = Crypt.getDefaultCrypt().decrypt(encryptedPassword)
                logger.debug("Using trust store password with key ${Repr.repr(ENCRYPTED_TRUSTSTORE_PASSWORD_KEY)}")
                decrypted.toCharArray()
            }
            else -> throw Exception(
                "Trust store password keys ${Repr.repr(TRUSTSTORE_PASSWORD_KEY)} and ${Repr.repr(ENCRYPTED_TRUSTSTORE_PASSWORD_KEY)} " +
                        "were not present in the properties file"
            )
        }

        logger.debug("Reading trust store file as type ${Repr.repr(TRUSTSTORE_TYPE)}")
        // Declaring keyStore as the value of the try makes an unsupported type end construction
        // with a wrapped exception.
        keyStore = try {
            KeyStore.getInstance(TRUSTSTORE_TYPE)
        } catch (e: KeyStoreException) {
            throw Exception(
                "Could not obtain KeyStore instance of type ${Repr.repr(TRUSTSTORE_TYPE)}", e
            )
        }
        // Each catch calls a helper returning Nothing, so every read failure ends construction
        // with the same wrapped message.
        try {
            FileInputStream(storeFile.toFile()).use { keyStore.load(it, password) }
        } catch (e: IOException) {
            failReadingStore(e)
        } catch (e: NoSuchAlgorithmException) {
            failReadingStore(e)
        } catch (e: CertificateException) {
            failReadingStore(e)
        }

        certificates = try {
            // Every alias in the loaded file contributes its certificate, and the HashSet
            // collapses duplicates.
            keyStore.aliases().toList().map { alias -> keyStore.getCertificate(alias) }.toHashSet()
        } catch (e: KeyStoreException) {
            throw Exception("Error fetching trust store aliases", e)
        }
    }

    /**
     * This never returns normally. It always throws, wrapping the cause.
     */
    private fun failReadingStore(e: Exception): Nothing {
        throw Exception("Failed to read trust store", e)
    }

    fun add(targetSpecificCertificates: List<TargetSpecificCertificate>) {
        targetSpecificCertificates.forEach {
            logger.debug("Adding $it to trust store")
            // If one entry fails, processing stops and the file is not rewritten. Entries added
            // before it stay in memory only.
            try {
                keyStore.setCertificateEntry(it.trustStoreAlias, it.certificate)
            } catch (e: KeyStoreException) {
                throw Exception("Failed to add $it to trust store", e)
            }

            logger.debug("Adding $it to cached list of certificates")
            // The cache is updated only after the keystore accepts the entry, so the two stay in
            // step entry by entry.
            certificates.add(it.certificate)
        }

        logger.debug("Writing trust store")
        try {
            // The file is written once per call, after all entries. Opening the FileOutputStream
            // truncates the existing file before store writes it.
            FileOutputStream(storeFile.toFile()).use { keyStore.store(it, password) }
        } catch (e: IOException) {
            failWritingStore(e)
        } catch (e: NoSuchAlgorithmException) {
            failWritingStore(e)
        } catch (e: CertificateException) {
            failWritingStore(e)
        } catch (e: KeyStoreException) {
            failWritingStore(e)
        }
    }

    private fun failWritingStore(e: Exception): Nothing {
        throw Exception("Error writing trust store", e)
    }

    /**
     * The alias is ignored. For example, a certificate already trusted under alias "a" is reported
     * as contained even if its TargetSpecificCertificate names alias "b".
     */
    operator fun contains(targetSpecificCertificate: TargetSpecificCertificate): Boolean {
        return certificates.contains(targetSpecificCertificate.certificate)
    }
}
