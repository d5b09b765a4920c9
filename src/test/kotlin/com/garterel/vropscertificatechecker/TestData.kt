/*
 * Shared fixtures: classpath resources by name, targets built from PEM resources with the
 * description "<alias> server", and writeStore, which writes store.jks plus a password file keyed
 * ssltruststorePassword.
 */
package com.garterel.vropscertificatechecker

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore

internal const val PASSWORD = "store-password"

/**
 * Fails with a NullPointerException if the resource is missing.
 */
internal fun resource(name: String): ByteArray = TrustStoreMetadata::class.java.getResourceAsStream("/$name")!!.readBytes()

internal fun target(alias: String, pemName: String) = TargetSpecificCertificate(resource(pemName), alias, "$alias server")

/** A JKS store in dir holding the certificates under aliases of its own, and its password file. */
internal fun writeStore(dir: Path, vararg certificates: TargetSpecificCertificate): TrustStoreMetadata {
    val store = KeyStore.getInstance("JKS").apply { load(null, null) }
    // Aliases "stored-0", "stored-1" and so on differ from the targets' own aliases.
    certificates.forEachIndexed { index, it -> store.setCertificateEntry("stored-$index", it.certificate) }
    val storeFile = dir.resolve("store.jks")
    Files.newOutputStream(storeFile).use { store.store(it, PASSWORD.toCharArray()) }
    return TrustStoreMetadata(storeFile, Files.writeString(dir.resolve("password.properties"), "ssltruststorePassword=$PASSWORD\n"))
}
